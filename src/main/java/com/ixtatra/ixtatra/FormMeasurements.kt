/*
 * Runs the measurements screen. onCreate builds a list adapter over the application's flat
 * measurement list and wires each bottom button to adapter or application calls. It then picks the
 * opening mode from the application's shared measurementsState: SAVE merges pending calculations,
 * and LOAD turns on pick-one selection. The state is reset to MEASURE once the screen is built.
 * Device measurements arrive through a listener registered last and reach the adapter on the UI
 * thread. updateSelectMode and setState keep the visible button page in step with the adapter
 * mode.
 */
package com.ixtatra.ixtatra

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class FormMeasurements : FormControl(false, true) {

    // Order matches the children of the bottom buttons panel
    enum class State {
        /**
         * setState uses the ordinal directly as the ViewAnimator child index, so reordering
         * entries changes which page shows; e.g. LOAD (ordinal 3) shows the fourth child.
         */
        MEASURE, SELECT_FOR_MOVE, MOVE, LOAD, SAVE
    }

    private var buttonsPanel: ViewAnimator? = null
    private var measurementsAdapter: ListMeasurementsAdapter? = null
    private var titleStatus: TextView? = null
    internal var tap: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_measurements)
        val application = application as IxtatraApplication

        buttonsPanel = findViewById<ViewAnimator>(R.id.bottom_buttons)
        // Shows the page for the stored state before the list exists; SAVE or LOAD is only reset
        // to MEASURE at the end of onCreate.
        setState(application.measurementsState)
        application.loadMeasurements()
        val lv = findViewById<ListView>(R.id.measurements_list)
        // The list starts with no group selected; the adapter's callback switches the panel to the
        // MOVE page.
        val mAdapter = ListMeasurementsAdapter(this
                , application.getFlatMeasurements(false, null)
                , {
            updateSelectMode()
            setState(State.MOVE)
        })
        measurementsAdapter = mAdapter
        lv.adapter = mAdapter
        // Shared by both add buttons: it appends a new Measurement, persists at once and rebuilds
        // the list for the adapter's current group, so the view stays on that group.
        val add: View.OnClickListener = View.OnClickListener {
            val measure = Measurement(this)
            application.addMeasurement(measure)
            application.saveMeasurements()
            mAdapter.setNewList(application.getFlatMeasurements(false, mAdapter.selectedGroup))
        }
        findViewById<CustomImage>(R.id.add_group).setOnClickListener(add)
        findViewById<CustomImage>(R.id.new_group).setOnClickListener(add)
        tap = findViewById<ImageView>(R.id.tap)
        findViewById<CustomImage>(R.id.tap_to_measure).setOnClickListener {
            if (tap != null) {
                tap?.visibility = View.VISIBLE
                // Shows the tap hint for 3 seconds on the main thread while the scan is sent.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ tap?.visibility = View.GONE }, 3_000.toLong())
            }
            application.sendScan(true, true)
        }
        findViewById<CustomImage>(R.id.enter_value).setOnClickListener {
            // Edits the adapter's selected value and name; the result goes through newMeasurement,
            // and the dialog's delete action removes the selected entry.
            DialogMeasure(this,
                    mAdapter.selectedValue, mAdapter.selectedName,
                    { newValue, newName, isChanged -> newMeasurement(newValue, newName, isChanged) },
                    { mAdapter.deleteSelected() })
        }
        findViewById<CustomImage>(R.id.move).setOnClickListener {
            mAdapter.move()
            updateSelectMode()
            setState(State.MEASURE)
        }
        findViewById<CustomImage>(R.id.share).setOnClickListener {
            // Without storage permission, the share dialog waits for onRequestPermissionsResult
            // through the GET_STORAGE_PERMISSION request code.
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogShare.showDialog(this, DialogShare.Type.MEASURES, null, DialogSave.FileFormat.PDF)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), GET_STORAGE_PERMISSION)
            }
        }
        findViewById<CustomImage>(R.id.delete).setOnClickListener {
            val onOk = {
                mAdapter.delete()
                updateSelectMode()
                setState(State.MEASURE)
            }
            // Deletion and the panel reset are run on the UI thread because they change the
            // adapter and views.
            DialogDelete(this).showDialog {
                runOnUiThread(onOk)
            }
        }

        titleStatus = findViewById<TextView>(R.id.form_title_status)
        titleStatus!!.setText(R.string.select_measures)
        titleStatus!!.visibility = View.VISIBLE
        titleStatus!!.setOnClickListener {
            // NORMAL becomes SELECT; any other mode, including SELECT_LOAD, becomes NORMAL.
            mAdapter.selectMode = if (mAdapter.selectMode == ListMeasurementsAdapter.Mode.NORMAL)
                ListMeasurementsAdapter.Mode.SELECT else ListMeasurementsAdapter.Mode.NORMAL
            updateSelectMode()
        }
        findViewById<CustomImage>(R.id.load_ok).setOnClickListener {
            // Does nothing until the adapter has a selection.
            if (mAdapter.select != null) {
                finish()
                application.selectMeasure(mAdapter.select)
            }
        }

        val state = application.measurementsState
        // SAVE merges calculations into the list; LOAD switches to single-pick mode and hides the
        // title toggle.
        if(state == State.SAVE) addCalculations()
        else if(state == State.LOAD) {
            mAdapter.selectMode = ListMeasurementsAdapter.Mode.SELECT_LOAD
            titleStatus?.visibility = View.GONE
        }
        // In SAVE and LOAD, the menu highlights index 1, and tapping it just closes the screen.
        if(state == State.SAVE || state == State.LOAD) {
            val someImages = findViewById<SomePictures>(R.id.menu)
            someImages.select(1)
            someImages.setOnClickListener {
                finish()
            }
        }
        // The next opening starts in measure mode unless a caller sets SAVE or LOAD again.
        application.measurementsState = State.MEASURE
        activateBluetooth()
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reacts only to the request code issued by the share button.
        if (requestCode == GET_STORAGE_PERMISSION) {
            DialogShare.showDialog(this, DialogShare.Type.MEASURES, null, DialogSave.FileFormat.PDF)
        }
    }

    private fun activateBluetooth() {
        val application = application as IxtatraApplication
        // Only the length is used; it becomes an unnamed entry with isChanged false, added on the
        // UI thread.
        application.setOnMeasureListener { length: Float, _: Float, _: Float -> runOnUiThread { newMeasurement(length.toDouble(), "", false) } }
    }

    private fun addCalculations() {
        val application = application as IxtatraApplication
        measurementsAdapter?.let {
            // Saves only when addAllCalculations reports a change.
            if(it.addAllCalculations(application.calculationsName, application.calculations))
                application.saveMeasurements()
            application.measurementsState = State.MEASURE
            measurementsAdapter?.selectMode = ListMeasurementsAdapter.Mode.NORMAL
            updateSelectMode()
        }
    }

    internal fun updateSelectMode() {
        // Only SELECT shows the SELECT_FOR_MOVE page; NORMAL and SELECT_LOAD both show MEASURE.
        if (measurementsAdapter?.selectMode == ListMeasurementsAdapter.Mode.SELECT) {
            titleStatus?.setText(R.string.finish_select_measure)
            setState(State.SELECT_FOR_MOVE)
        } else {
            titleStatus?.setText(R.string.select_measures)
            setState(State.MEASURE)
        }
    }

    internal fun newMeasurement(value: Double, name: String, isChanged: Boolean) {
        measurementsAdapter?.newMeasure(value, name, isChanged)
    }

    internal fun setState(state: State) {
        buttonsPanel?.displayedChild = state.ordinal
    }

    override fun onBack() {
        OpenForms.openHome(this)
    }

    companion object {
        private const val GET_STORAGE_PERMISSION = 50
        private const val tapShow = false
    }
}
