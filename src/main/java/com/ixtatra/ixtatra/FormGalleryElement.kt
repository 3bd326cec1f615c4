/*
 * Runs an Android screen for editing one gallery element: it draws the element in a DrawView and
 * lets the user pick a line, dimension or mark tool, undo, retitle, toggle snap mode and feed
 * values into the selected drawing. The element comes from the application and goes into
 * DrawView.initialize. DrawView reports back through three callbacks: one switches the bottom
 * button panel, one refreshes the tool icons, and one asks for a mark's text. Values come from the
 * measure dialog, from stored measurements or from the device listener, and every one of these
 * ends in setDimension on the UI thread. Photo and drawing bounds are set once the window first
 * gains focus, and saving stores the element and then the application's gallery.
 */
package com.ixtatra.ixtatra

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class FormGalleryElement : FormControl(false, false) {
    /**
     * The ordinal of each state is used directly as the ViewAnimator child index in setState, so
     * PHOTO_BUTTONS shows child 0, DRAW_BUTTONS child 1 and MEASURES child 2; reordering these
     * values changes which panel appears.
     */
    enum class State {
        PHOTO_BUTTONS, DRAW_BUTTONS, MEASURES
    }

    /**
     * Starts at -1, which matches no ordinal, so the first setState call always switches the
     * panel.
     */
    private var lastState = -1
    private var buttonsPanel: ViewAnimator? = null
    private var dimensions: CustomImage? = null
    /**
     * These flags cache which tool icon is currently shown as active, so updateControls replaces a
     * drawable only when its tool's state actually changes.
     */
    private var dimensionState = false
    private var line: CustomImage? = null
    private var lineState = false
    private var marks: CustomImage? = null
    private var markState = false
    /**
     * Base panel for the element type, set in onCreate; the draw callback returns to it when no
     * drawing is selected.
     */
    private var state: State? = null
    private var grid: ImageView? = null
    private var drawControl: DrawView? = null
    internal var tap: ImageView? = null
    /**
     * Makes the bounds setup in onWindowFocusChanged run only on the first focus change.
     */
    private var firstShow = true
    internal var element: GalleryElement? = null
    private var titleStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.form_gallery_element)

        val application = application as IxtatraApplication
        element = application.getCurrentElement()
        // A missing element or any type other than PHOTO_SKETCH starts with the drawing buttons.
        state = if (element == null) State.DRAW_BUTTONS else if (element!!.type === Gallery.Type.PHOTO_SKETCH) State.PHOTO_BUTTONS else State.DRAW_BUTTONS
        buttonsPanel = findViewById<ViewAnimator>(R.id.bottom_buttons)
        grid = findViewById<ImageView>(R.id.grid)
        val drawControl = findViewById<DrawView>(R.id.draw_control)
        this.drawControl = drawControl
        drawControl.initialize(element,
            { draw: GalleryDraw? ->
                val state = if (draw != null) State.MEASURES else this.state ?: State.MEASURES
                // Selecting a drawing shows the measure panel; clearing the selection goes back to
                // the base panel chosen above.
                setState(state)
            },
            {
                updateControls()
            },
            { draw: GalleryDraw ->
                DialogEnterValue(this).showDialog(draw.text, getString(R.string.enter_mark_title)) { value: String ->
                    runOnUiThread {
                        draw.text = value
                        drawControl.invalidate()
                    }
                }
            })
        drawControl.setScreenType(element?.type)
        val save = findViewById<CustomImage>(R.id.save)
        val saveDraw = findViewById<CustomImage>(R.id.save_draw)
        val saveClickListener = View.OnClickListener {
            // Without storage permission the click only requests it, and
            // onRequestPermissionsResult performs the save once the answer arrives.
            if (ContextCompat.checkSelfPermission(this@FormGalleryElement, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                save(true)
            } else {
                ActivityCompat.requestPermissions(this@FormGalleryElement, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), GALLERY_PERMISSION)
            }
        }
        save.setOnClickListener(saveClickListener)
        saveDraw.setOnClickListener(saveClickListener)
        val dimensions = findViewById<CustomImage>(R.id.dimensions)
        this.dimensions = dimensions
        dimensions?.setOnClickListener {
            val draw = drawControl.getCurrentDraw()
            // Each tool button toggles: if the current drawing is already a dimension it is
            // cleared, otherwise a new empty dimension placed off screen becomes current, e.g.
            // with a line selected this switches to a dimension; icons are then resynced.
            if (draw?.type === GalleryDraw.Type.DIMENSION) drawControl.setCurrentDraw(null) else drawControl.setCurrentDraw(
                GalleryDraw(DrawView.OUT_OF_SCREEN, DrawView.OUT_OF_SCREEN, GalleryDraw.Type.DIMENSION, ""))
            updateControls()
        }
        val marks = findViewById<CustomImage>(R.id.marks)
        this.marks = marks
        marks?.setOnClickListener {
            val draw = drawControl.getCurrentDraw()
            if (draw?.type === GalleryDraw.Type.MARK) drawControl.setCurrentDraw(null) else drawControl.setCurrentDraw(
                GalleryDraw(DrawView.OUT_OF_SCREEN, DrawView.OUT_OF_SCREEN, GalleryDraw.Type.MARK, ""))
            updateControls()
        }
        val line = findViewById<CustomImage>(R.id.line)
        this.line = line
        line?.setOnClickListener {
            val draw = drawControl.getCurrentDraw()
            if (draw?.type === GalleryDraw.Type.LINE) drawControl.setCurrentDraw(null) else drawControl.setCurrentDraw(
                GalleryDraw(DrawView.OUT_OF_SCREEN, DrawView.OUT_OF_SCREEN, GalleryDraw.Type.LINE, ""))
            updateControls()
        }
        val undo = findViewById<CustomImage>(R.id.undo)
        val undoDraw = findViewById<CustomImage>(R.id.undo_draw)
        val undoClickListener = View.OnClickListener {
            // Shared by the undo buttons of both panels; the view is redrawn so the removed step
            // disappears.
            element?.undo()
            drawControl.invalidate()
        }
        undo.setOnClickListener(undoClickListener)
        undoDraw.setOnClickListener(undoClickListener)
        tap = findViewById<ImageView>(R.id.tap)
        val tap_to_measure = findViewById<CustomImage>(R.id.tap_to_measure)
        tap_to_measure.setOnClickListener {
            tap?.visibility = View.VISIBLE
            // Each tap posts its own hide, so tapping at 0 ms and again at 2000 ms hides the hint
            // at 3000 ms, not 5000 ms.
            Handler(Looper.getMainLooper()).postDelayed(Runnable { tap?.visibility = View.GONE }, 3000)
            application.sendScan(true, true)
        }
        val enterValue = findViewById<CustomImage>(R.id.enter_value)
        enterValue.setOnClickListener {
            // The dialog opens with the current drawing's value and name, and its result goes
            // through setDimension like every other value source.
            DialogMeasure(this@FormGalleryElement,
                drawControl.getCurrentValue(), drawControl.getCurrentName(),
                { measure: Double, name: String, isNameChanged: Boolean ->
                    setDimension(measure, name, isNameChanged)
                }, null)
        }
        val loadFromMemory = findViewById<CustomImage>(R.id.load)
        loadFromMemory.setOnClickListener {
            // The mode and the listener are set before the measurements form opens, so a selection
            // made there comes back here; a null measurement is applied as 0.0.
            application.measurementsState = FormMeasurements.State.LOAD
            application.setOnLoadedMeasureSelectListener { measurement: Measurement? ->
                val v = measurement?.measure ?: 0.0
                runOnUiThread {
                    application.registerFrame(this@FormGalleryElement)
                    setDimension(v, "", false)
                }
            }
            OpenForms.openMeasurements(this)
        }
        val title = findViewById<TextView>(R.id.form_title)
        val tabArea = findViewById<View>(R.id.tap_area)
        tabArea.setOnClickListener {
            DialogEnterValue(this)
                .showDialog(
                element?.title,
                application.getString(R.string.enter_title_here)
                ) { inputText: String ->
                    title.text = inputText
                    // The title is changed in the view and in the element; with no element only
                    // the view changes.
                    element?.title = inputText
                }
        }

        titleStatus = findViewById<TextView>(R.id.form_title_status)
        titleStatus?.visibility = View.VISIBLE
        updateTitleStatus()

        titleStatus?.setOnClickListener {
            // Toggles snap in the drawing view, then refreshes the label to match.
            drawControl.switchSnapMode()
            updateTitleStatus()
        }

        // Shows the initial button panel.
        if (state != null) setState(state!!)
        activateBluetooth()
    }

    override fun onResume() {
        super.onResume()
        // The measure listener is set again on every resume, in addition to onCreate.
        activateBluetooth()
    }

    private fun updateTitleStatus() {
        titleStatus?.text = if (drawControl?.isSnapMode() == true) getString(R.string.snap_mode_snap) else getString(R.string.snap_mode_free)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // This is the request made by the save buttons. Once granted it leads to a save with
            // the confirmation dialog; from Android 10 the media store takes the picture without it.
            GALLERY_PERMISSION -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    save(true)
            }
        }
    }

    override fun onBack() {
        // Leaving saves without the confirmation dialog, then returns to the gallery of the same
        // type, or just finishes when there is no element.
        save(false)
        val type = element?.type
        if (type != null) OpenForms.openGallery(this, type) else finish()
    }

    /**
     * Does nothing when the drawing view is missing; the element is saved before the application
     * store, and the grid image is passed only for photo sketches.
     */
    private fun save(showDialog: Boolean) {
        if (drawControl != null) {
            element?.saveGallery(
                this,
                if (element?.type === Gallery.Type.PHOTO_SKETCH) grid else null,
                drawControl!!
            )
            (application as IxtatraApplication).saveGallery()
            if (showDialog) DialogSaved(this).showDialog()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (firstShow) {
            firstShow = false
            val drawControl = drawControl
            val grid = grid
            if (drawControl != null && grid != null) {
                // Views have no measured size during onCreate, so the photo is loaded and the
                // drawing bounds are set from the view's real width and height here.
                if (element?.type === Gallery.Type.PHOTO_SKETCH) element?.setPhoto(this, grid)
                drawControl.setBounds(
                    this,
                    0, drawControl.width, 0, drawControl.height,
                    grid
                )
            }
        }
    }

    private fun updateControls() {
        // Stops early when there is no drawing view or no current draw type.
        val type = drawControl?.getDrawType() ?: return

        // A type equals at most one of these, so at most one tool icon is shown as active.
        val isLine = type.equals(GalleryDraw.Type.LINE)
        val isDimension = type.equals(GalleryDraw.Type.DIMENSION)
        val isMark = type.equals(GalleryDraw.Type.MARK)

        if (lineState != isLine) {
            lineState = isLine
            line?.setImageDrawable(if (lineState) ContextCompat.getDrawable(this, R.drawable.gallery_element_add_line) else ContextCompat.getDrawable(this, R.drawable.gallery_element_add_line_off))
        }

        if (dimensionState != isDimension) {
            dimensionState = isDimension
            dimensions?.setImageDrawable(if (dimensionState) ContextCompat.getDrawable(this, R.drawable.gallery_element_add_dimensions) else ContextCompat.getDrawable(this, R.drawable.gallery_element_add_dimensions_off))
        }

        if (markState != isMark) {
            markState = isMark
            marks?.setImageDrawable(if (markState) ContextCompat.getDrawable(this, R.drawable.gallery_element_add_marks) else ContextCompat.getDrawable(this, R.drawable.gallery_element_add_marks_off))
        }
    }

    private fun setState(state: State) {
        // Compares ordinals so repeating the same state leaves the panel untouched.
        if (lastState != state.ordinal) {
            lastState = state.ordinal
            buttonsPanel?.displayedChild = state.ordinal
        }
    }

    private fun activateBluetooth() {
        // Only the first value of the three reported is used; it is posted to the UI thread before
        // changing the drawing.
        val application = application as IxtatraApplication
        // A measurement received from the device fills the current dimension
        application.setOnMeasureListener { measure: Float, _: Float, _: Float ->
            runOnUiThread { setDimension(measure.toDouble(), "", false) }
        }
    }

    internal fun setDimension(dimension: Double, newName: String, nameChanged: Boolean) {
        // Values are dropped when there is no drawing view; otherwise the new dimension and name
        // go to the current drawing and it is redrawn.
        if (drawControl != null) drawControl!!.setCurrentDrawDimension(dimension, newName, nameChanged)
        drawControl?.invalidate()
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to resume a save.
         */
        private const val GALLERY_PERMISSION = 35
        private const val tapShow = false
    }
}
