/*
 * Lets the user edit the lines and marks of a GalleryElement by touch, and formats measures as
 * text for them. A DOWN event goes to click, which grabs or places a point. MOVE events go to
 * move, which drags that point, clamped to the bounds and optionally snapped to other points. UP
 * goes to up, which records an undo backup and notifies the listeners. A one-second timer started
 * on DOWN turns a still press into longClick, which offers to delete the line. While a point is
 * held, onDraw paints a twice-magnified window in the top-right corner. initialize must supply the
 * element before touches do anything, and setScreenType should come before setBounds, which reads
 * it.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

/**
 * View for drawing and editing the lines and marks of a gallery element,
 * showing a magnified zoom window while a point is being moved.
 */
class DrawView: View {
    /**
     * Taken from the measure specs in onMeasure and passed to every element draw call in onDraw.
     */
    private var drawViewWidth: Int = 0
    private var drawViewHeight: Int = 0

    /**
     * While null, touches go straight to the superclass, onDraw paints nothing of its own and
     * longClick returns at once.
     */
    private var element: GalleryElement? = null
    private var onUpdateStateListener: (() -> Unit)? = null
    private var onTouchDrawListener: ((GalleryDraw?) -> Unit)? = null
    private var onMarkSelectListener: ((GalleryDraw) -> Unit)? = null
    private var screenType: Gallery.Type? = null
    private var background: ImageView? = null

    /**
     * Both are set together by safeCurrentDraw, and the getters for value and name fall back to
     * lastCurrentDraw when currentDraw is null.
     */
    private var currentDraw: GalleryDraw? = null
    private var lastCurrentDraw: GalleryDraw? = null
    /**
     * The vertex being dragged. click and setCurrentDraw set it, up clears it, and move returns
     * false while it is null.
     */
    private var currentPoint: Vertex? = null
    /**
     * Screen limits that clamp drags outside DRAW_PLAN and size both the zoom window and the
     * background crop.
     */
    private var boundMinX: Int = 0
    private var boundMaxX: Int = 0
    private var boundMinY: Int = 0
    private var boundMaxY: Int = 0
    /**
     * Toggled by switchSnapMode. When on, a dragged point sticks to a nearby existing point or
     * gets horizon correction.
     */
    private var snapMode: Boolean = false
    /**
     * True from a handled DOWN or MOVE until UP or CANCEL. onDraw shows the zoom window only while
     * it is set.
     */
    private var moveMode: Boolean = false

    /**
     * Lazily built centre crop of the background photo, made on the first zoom frame that needs
     * it. setBounds clears it for screen types other than PHOTO_SKETCH.
     */
    private var cropBitmap: Bitmap? = null
    private var zoomBitmap: Bitmap? = null
    private var zoomCanvas: Canvas? = null
    private val zoomMatrix = Matrix()
    private val white = Paint()
    /**
     * Finger position at DOWN minus the element offset. In DRAW_PLAN panning, offset = current
     * finger − this value, so DOWN at x=300 with offsetX=50 gives 250, and moving to 320 sets
     * offsetX to 70.
     */
    private var lastMoveX = 0
    private var lastMoveY = 0

    private var zoomBitmapSize: Int = 0

    /**
     * Last touch point in element coordinates, used as the long-press search point and as the zoom
     * centre.
     */
    private var lastLongX: Float = 0F
    private var lastLongY: Float = 0F
    private var timer: Timer? = null

    fun setScreenType(screenType: Gallery.Type?) {
        this.screenType = screenType
    }

    fun setBounds(context: Context, boundMinX: Int, boundMaxX: Int, boundMinY: Int, boundMaxY: Int, background: ImageView) {
        this.boundMinX = boundMinX
        this.boundMaxX = boundMaxX
        this.boundMinY = boundMinY
        this.boundMaxY = boundMaxY

        // The zoom window is a square a quarter of the smaller bound span, e.g. bounds 0..800 by
        // 0..1200 give 200.
        zoomBitmapSize = minOf(boundMaxX - boundMinX, boundMaxY - boundMinY) / 4

        // With a span under 4 pixels the size is 0, so no zoom bitmap is made and the background
        // is not stored.
        if (zoomBitmapSize > 0) {
            val bitmap = Bitmap.createBitmap(zoomBitmapSize, zoomBitmapSize,
                    Bitmap.Config.ARGB_8888)
            if (bitmap != null) {
                zoomBitmap = bitmap
                zoomCanvas = Canvas(bitmap)
            }
            white.color = ContextCompat.getColor(context, R.color.textColorToolbar)
            white.style = Paint.Style.FILL
            white.isAntiAlias = false

            // Only PHOTO_SKETCH keeps the background view, which makes onDraw paint the cropped
            // photo under the magnified drawing.
            if (screenType == Gallery.Type.PHOTO_SKETCH) {
                this.background = background
            } else {
                cropBitmap = null
            }
        }
    }

    fun isSnapMode(): Boolean {
        return snapMode
    }

    fun switchSnapMode() {
        snapMode = !snapMode
    }

    fun getCurrentDraw(): GalleryDraw? {
        return currentDraw
    }

    /**
     * Parses the text of the current or last draw as a number, and returns 0.0 when there is no
     * draw.
     */
    fun getCurrentValue(): Double {
        val draw = currentDraw ?: lastCurrentDraw
        return if (draw==null){0.0} else {Utility.stringToDouble(draw.text)}
    }

    fun getCurrentName(): String {
        val draw = currentDraw ?:lastCurrentDraw
        return if (draw!=null && draw.type==GalleryDraw.Type.MARK) {draw.text}
        else {""}
    }

    /**
     * The backup comes first so undo restores the previous text. For a MARK with nameChanged, the
     * measure text is written and then replaced by newName, so the mark keeps only the name.
     */
    fun setCurrentDrawDimension(measure: Double, newName: String, nameChanged: Boolean) {
        element?.addBackup()
        if (currentDraw==null) {
            if (lastCurrentDraw!=null) {
                lastCurrentDraw?.text = measureToDimension(measure)
                if (lastCurrentDraw!!.type == GalleryDraw.Type.MARK && nameChanged) {
                    lastCurrentDraw?.text = newName
                }
            } else {
                // With no draw selected, only the first non-MARK draw whose text is empty gets the
                // measure. If none qualifies, only the backup is added.
                val draws = element?.draws
                if (draws!=null) {
                    for (draw in draws.galleryDraws) {
                        if (draw.type != GalleryDraw.Type.MARK) {
                            if (draw.text.isEmpty()) {
                                draw.text = measureToDimension(measure)
                                break
                            }
                        }
                    }
                }
            }
        } else {

            currentDraw?.text = measureToDimension(measure)
            if (currentDraw!!.type == GalleryDraw.Type.MARK && nameChanged) {
                currentDraw?.text = newName
            }
        }
    }

    private fun safeCurrentDraw(draw: GalleryDraw?) {
        currentDraw = draw
        lastCurrentDraw = draw
    }

    /**
     * Adds the draw to the element when it is missing and grabs its point a. For a new draw, the
     * next click moves both ends to the touch and grabs b instead, so the drag stretches the line
     * out from a.
     */
    fun setCurrentDraw(currentDraw: GalleryDraw?) {
        safeCurrentDraw(currentDraw)
        if (currentDraw!=null) {
            val draws = element?.draws
            if (draws!=null && !draws.contains(currentDraw)) {
                element!!.add(currentDraw)
            }
        }
        currentPoint = currentDraw?.a
    }

    fun initialize(element: GalleryElement?,
                   onTouchDrawListener: ((GalleryDraw?) -> Unit)?,
                   onUpdateStateListener: (() -> Unit)?,
                   onMarkSelectListener: ((GalleryDraw) -> Unit)?
    ) {
        this.element = element
        this.onTouchDrawListener = onTouchDrawListener
        this.onUpdateStateListener = onUpdateStateListener
        this.onMarkSelectListener = onMarkSelectListener
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet):
            super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int):
            super(context, attrs, defStyleAttr)

    /**
     * Finds the line the user selected
     * by long click on the screen.
     * and offers the user to delete this line.
     */
    internal fun longClick() {
        // Runs on the UI thread from the long-press timer and searches at lastLongX/Y. The found
        // line alone is marked selected; confirming removes it and declining clears its selection.
        val e = element ?: return
        //1По координатам долгого клика найти линию
        val findDraw = e.searchGalleryDraw(lastLongX.toDouble(), lastLongY.toDouble())
        if (findDraw!=null) {
            //2Выбрать найденную линию
            for (draw in e.draws.galleryDraws) {
                draw.isSelected = false
            }
            findDraw.isSelected = true
            invalidate()

            //3Предложить удаление линии
            DialogQuestion(context).showDialog(getContext().getString(R.string.delete_this_line),
                    {
                        e.draws.removeGalleryDraw(findDraw)
                        invalidate()
                    },
                    {
                        findDraw.isSelected = false
                        invalidate()
                    })
        }
    }

    fun getDrawType(): GalleryDraw.Type {
        return currentDraw?.type ?: GalleryDraw.Type.NONE
    }

    /**
     * Uses the spec sizes rather than the resolved measured size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        drawViewWidth = MeasureSpec.getSize(widthMeasureSpec)
        drawViewHeight = MeasureSpec.getSize(heightMeasureSpec)
        invalidate()
    }

    /**
     * Selects the draw, or clears the selection for null, and reports it to the touch listener.
     */
    private fun onTouch(setCurrentDraw: GalleryDraw?) {
        safeCurrentDraw(setCurrentDraw)
        onTouchDrawListener?.invoke(currentDraw)
        invalidate()
    }

    /**
     * Default method touching screen
     */
    private fun click(x: Float, y: Float): Boolean {
        // Returns false only when no element is set, so every DOWN is otherwise consumed.
        lastLongX = x
        lastLongY = y
        val e = element ?: return false

        // A new draw starts as a zero-length line, either at the touch or snapped onto the nearest
        // existing point.
        if (currentDraw?.isNewbie==true) {
            val moveVertex = e.searchNearestPoint(null, x.toDouble(), y.toDouble())
            if (moveVertex==null) {
                currentDraw?.setA(x.toDouble(), y.toDouble())
                currentDraw?.setB(x.toDouble(), y.toDouble())
            } else {
                currentDraw?.setA(moveVertex.x, moveVertex.y)
                currentDraw?.setB(moveVertex.x, moveVertex.y)
            }
            currentPoint = currentDraw?.b
            e.addBackup()
            invalidate()
            return true
        } else {
            // A miss clears the selection. A hit selects the draw, notifying only when it changes,
            // and moves the picked point onto the touch.
            val drawVertex = e.searchGalleryDraw(x.toDouble(), y.toDouble())
            return if (drawVertex == null) {
                currentDraw = null
                onTouch(null)
                true
            } else {
                if (currentDraw != drawVertex) {
                    onTouch(drawVertex)
                }
                // If selectPoint returns null, the touch only selects and later MOVEs drag
                // nothing.
                currentPoint = e.selectPoint(drawVertex, x.toDouble(), y.toDouble())
                currentPoint?.setXY(x.toDouble(), y.toDouble())
                e.addBackup()
                invalidate()
                true
            }
        }
    }

    private fun move(x: Float, y: Float): Boolean {
        //Correct move area
        val placeX = if (screenType != Gallery.Type.DRAW_PLAN) {
            when {
                x < boundMinX -> boundMinX.toFloat()
                x > boundMaxX -> boundMaxX.toFloat()
                else -> x
            }
        } else x
        val placeY = if (screenType != Gallery.Type.DRAW_PLAN) {
            when {
                y < boundMinY -> boundMinY.toFloat()
                y > boundMaxY -> boundMaxY.toFloat()
                else -> y
            }
        } else y
        lastLongX = placeX
        lastLongY = placeY
        // Returning false when no point is grabbed lets onTouchEvent pan a DRAW_PLAN instead.
        val moveVertex = currentPoint
        if (moveVertex != null) {
            if (!snapMode) {
                currentPoint?.setXY(placeX.toDouble(), placeY.toDouble())
                invalidate()
                return true
            }
            val e = element
            if (e != null) {
                // The moving vertex itself is passed to the search. A found point is copied
                // exactly; otherwise the point follows the finger and the draw and element apply
                // horizon correction.
                val stickVertex = e.searchNearestPoint(moveVertex, placeX.toDouble(), placeY.toDouble())
                if (stickVertex==null) {
                    moveVertex.setXY(placeX.toDouble(), placeY.toDouble())
                    currentDraw?.correctHorizon(moveVertex, e.getHorizontalCorrectDistance())
                    e.correctHorizon(moveVertex)
                } else {
                    currentPoint?.setXY(stickVertex.x, stickVertex.y)
                }
            }
            invalidate()
            return true
        }
        return false
    }

    /**
     * Clearing currentPoint stops later MOVEs from dragging until the next DOWN grabs a point. The
     * MARK listener fires only when a mark is current at release.
     */
    private fun up() {
        val e = element ?: return
        e.addBackup()          //Undo command
        val draw = currentDraw
        if (draw!=null && draw.type == GalleryDraw.Type.MARK) {
            onMarkSelectListener?.invoke(draw)
        }
        currentPoint = null
        onUpdateStateListener?.invoke()
    }

    companion object {
        const val OUT_OF_SCREEN = -100.0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val e = element ?: return super.onTouchEvent(event)
        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The offset is subtracted so all coordinates passed to click and move are in
                // element space.
                lastMoveX = event.x.toInt() - e.offsetX
                lastMoveY = event.y.toInt() - e.offsetY
                timer = Timer()
                // Long press: after a second without moving, offer to delete the touched line
                val timerTask: TimerTask = object: TimerTask() {
                    override fun run() {
                        // The task runs on the Timer thread, so it hops to the UI thread; when the
                        // context is not an Activity the long press does nothing.
                        val activity = context as? Activity
                        activity?.runOnUiThread {
                            cancelTimer()
                            longClick()
                        }
                    }
                }
                // A long press is one second without a handled move; a handled MOVE, an UP or a
                // CANCEL stops it first.
                timer!!.schedule( timerTask, 1000)
                val handled = click(event.x - e.offsetX, event.y - e.offsetY)
                if (handled) {
                    moveMode = true
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                moveMode = false
                cancelTimer()
                up()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                moveMode = false
                cancelTimer()
                invalidate()
            }
            // A handled drag cancels the pending long press. With no grabbed point, a DRAW_PLAN
            // pans by moving the element offset.
            MotionEvent.ACTION_MOVE -> {
                val handled =  move(event.x - e.offsetX, event.y - e.offsetY)
                if (handled) {
                    moveMode = true
                    cancelTimer()
                    return true
                } else if (screenType == Gallery.Type.DRAW_PLAN) {
                    e.offsetX = event.x.toInt() - lastMoveX
                    e.offsetY = event.y.toInt() - lastMoveY
                    invalidate()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val e = element
        if (e!=null) {
            e.setDrawDimension(drawViewWidth, drawViewHeight)
            e.draw(canvas, drawViewWidth, drawViewHeight, currentDraw,false)

            if (moveMode) {
                // The white fill clears the previous frame; for PHOTO_SKETCH the photo crop is
                // painted over the window instead.
                if (screenType != Gallery.Type.PHOTO_SKETCH) {
                    zoomCanvas?.drawRect(0f, 0f,
                            zoomBitmapSize.toFloat(), zoomBitmapSize.toFloat(), white)
                }
                zoomMatrix.reset()
                // Maps the touch to a quarter of the window and then doubles it, so the touch
                // lands in the centre. With size 200 and touch (400,300), 400 → 50 → 100, showing
                // a 100×100 area at 2×.
                zoomMatrix.postTranslate(
                        -lastLongX + zoomBitmapSize/2F/2,
                        -lastLongY + zoomBitmapSize/2F/2)
                zoomMatrix.postScale(2F, 2F)
                zoomCanvas?.save()
                zoomCanvas?.setMatrix(zoomMatrix)

                //Drawing background photo
                if (background!=null) {
                    if (cropBitmap==null) {
                        createCrop()
                    }
                    if (cropBitmap != null) {
                        zoomCanvas?.drawBitmap(cropBitmap!!, 0f, 0f, null)
                    }
                }

                zoomCanvas?.let { e.draw(it, drawViewWidth, drawViewHeight, currentDraw, true) }
                // Pinned to the top-right corner of the view.
                zoomBitmap?.let { canvas.drawBitmap(it, (drawViewWidth - zoomBitmapSize).toFloat(), 0f, null) }
                zoomCanvas?.restore()
            }
        }
        super.onDraw(canvas)
    }

    /**
     * When the photo exceeds the bounds in both directions, it is stretched along the shorter side
     * before cropping. A 2000×3000 photo with bounds 800×1200 becomes 1200×3000 and is cropped at
     * (200,900) to 800×1200. On an exception, cropBitmap stays null and the crop is retried on the
     * next zoom frame.
     */
    private fun createCrop() {
        val drawable = background?.drawable?.let { it as? BitmapDrawable }
        if (drawable==null) {return}
        var bitmap = drawable.bitmap
        if (bitmap!=null) {
            var bw = bitmap.width
            var bh = bitmap.height
            val w = boundMaxX - boundMinX
            val h = boundMaxY - boundMinY

            if (bh>h && bw>w) {
                if (bh > bw) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, w*bh/bw, bh, false)
                } else {
                    bitmap = Bitmap.createScaledBitmap(bitmap, bw, h*bw/bh, false)
                }
                bw = bitmap.width
                bh = bitmap.height
            }

            try {
                cropBitmap = Bitmap.createBitmap(bitmap,
                        if (bw > w) (bw - w) / 2 else 0,
                        if (bh > h) (bh - h) / 2 else 0,
                        minOf(w, bw),
                        minOf(h, bh))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Stops any pending long press. When no timer exists, it only sets the field to null.
     */
    internal fun cancelTimer() {
        timer?.cancel()
        timer=null
    }
}

/**
 * Converts through the current units and formats with three decimals. It drops a ".000" or ",000"
 * tail, checking both because the separator depends on the default locale, then appends the unit's
 * short title, so 12.0 gives "12" and 12.5 gives "12.500".
 */
private fun measureToDimension(len: Double): String {
    val units = Settings.units
    return DecimalFormat("##,###0.000").format(units.getMeasure(len)).let {
        val nol3decimal = it.substring(it.length - 4)
        (if (nol3decimal == ",000" || nol3decimal == ".000"){
            it.substring(0, it.length - 4)
        } else it) + units.shortTitle
    }
}
