/*
 * Holds the app-wide state shared by all screens: the Bluetooth link, the current activity, switch
 * groups, measurements, the gallery and the active calculation list. onCreate starts a timer that
 * polls the device for scans. Each activity calls registerFrame, which records it as current, and
 * the first call also installs the default measure listener and loads measurements and the gallery
 * from JSON files. Messages, dialogs and navigation all go through getCurrentActivity, which hides
 * an activity that is finishing. Measurements and the gallery are only written back when
 * saveMeasurements or saveGallery is called.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import java.util.Timer
import java.util.TimerTask

class IxtatraApplication : Application() {
    private val bluetooth = Bluetooth()
    private var currentActivity: Activity? = null
    private var currentElement: GalleryElement? = null
    /**
     * Maps a group name to the SwitchButtons registered under it.
     */
    private val switchGroups: HashMap<String, ArrayList<SwitchButton>> = HashMap()
    private val measurements = Measurements()
    var calculations = ArrayList<Calculation>()
        private set
    var calculationsName = ""
        private set
    var measurementsState = FormMeasurements.State.MEASURE
    private val gallery = Gallery()
    var galleryType: Gallery.Type = Gallery.Type.PHOTO_SKETCH
    var calculationType = Calculation.Type.PAINTER

    var waitForConnectDialog: ProgressDialog? = null
        private set
    private var initialized = false
    private var minimized: Boolean = false

    override fun onCreate() {
        super.onCreate()
        Units.begin(this)


        // Poll the device for scan results while connected
        val timer = Timer()
        // The task runs on the timer's background thread: it starts after 1 second and then
        // repeats every 300 ms, reading a scan only while connected.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (isConnected()) {
                    readScan()
                }
            }
        }, 1000L, 300L)

    }

    fun addSwitch(group: String, switchButton: SwitchButton) {
        // The first add to a group creates that group's list.
        if (!switchGroups.containsKey(group))
            switchGroups[group] = ArrayList()
        switchGroups[group]?.add(switchButton)
    }

    fun deleteSwitch(group: String, switchButton: SwitchButton) {
        if (switchGroups.containsKey(group))
            switchGroups[group]?.remove(switchButton)
    }

    fun getSwitchButtonsList(group: String): ArrayList<SwitchButton> {
        // An unknown group gets a fresh empty list that is not stored, so adding to it registers
        // nothing.
        return switchGroups[group] ?: ArrayList()
    }

    fun registerFrame(activity: Activity) {
        // Compares by identity, so a new instance of the same activity class still replaces the
        // stored one.
        if (activity !== getCurrentActivity()) {
            currentActivity = activity
        }
        // Loading happens once, on the first registered activity, because initialize sets
        // initialized.
        if (!initialized) {
            initialize()
        }
    }

    fun setMinimized(minimized: Boolean) {
        this.minimized = minimized
    }

    fun setCurrentElement(currentElement: GalleryElement) {
        this.currentElement = currentElement
    }

    fun getCurrentElement(): GalleryElement? {
        return currentElement
    }

    private var deviceConnectListener: ((String, Int) -> Unit)? = null

    fun setDeviceConnectListener(deviceConnectListener: ((String, Int) -> Unit)?) {
        this.deviceConnectListener = deviceConnectListener
    }

    fun sendScan(newMeasure: Boolean, fromWorkForm: Boolean) {
        // When not connected, opens the connect form instead of scanning; fromWorkForm is passed
        // through to it.
        if (!isConnected()) {
            getCurrentActivity()?.apply {
                OpenForms.openConnect(this, fromWorkForm)
            }
        } else {
            // If the send fails, shows a message and a non-cancelable wait dialog kept in
            // waitForConnectDialog. The dialog closes only through its Cancel button or through
            // code that holds that field. With no current activity, the method returns before
            // building the dialog.
            if (!bluetooth.sendScan(newMeasure)) {
                message(R.string.cannot_sent_data_to_measure)
                val dialog = ProgressDialog(getCurrentActivity() ?: return)
                this.waitForConnectDialog = dialog
                dialog.setMessage(getString(R.string.wait_for_response))
                dialog.setTitle(R.string.cannot_sent_data_to_measure)
                dialog.setCancelable(false)
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> dialog.dismiss() }
                dialog.show()
            }
        }
    }

    fun setOnFirstResultListener(onFirstResultListener: (() -> Unit)?) {
        bluetooth.setOnFirstResultListener(onFirstResultListener)
    }

    /**
     * Called from the polling timer's thread.
     */
    private fun readScan() {
        bluetooth.readScan()
    }

    fun isConnected(): Boolean {
        return bluetooth.isConnected()
    }

    fun setOnMeasureListener(onMeasureListener: (Float, Float, Float) -> Unit) {
        bluetooth.setMeasureListener(onMeasureListener)
    }

    private fun initialize() {
        // The guard keeps a repeated call from reloading the files and duplicating the gallery or
        // measurements.
        if (initialized) return
        minimized = false
        initialized = true
        setStandardMeasureListener()
        loadMeasurements()
        loadGallery()
    }

    /**
     * Installs the alert-showing listener only when none is set, so a listener set through
     * setOnMeasureListener is kept.
     */
    fun setStandardMeasureListener() {
        if (!bluetooth.hasMeasureListener()) {
            bluetooth.setMeasureListener(
                    { distance: Float, horizontalAngle: Float, verticalAngle: Float ->
                        alert("Distance: " + Utility.floatToString3(distance) + System.lineSeparator() +
                                "Angle X: " + Utility.floatToString(horizontalAngle) + System.lineSeparator() +
                                "Angle Y: " + Utility.floatToString(verticalAngle))
                    }
            )
        }
    }

    /**
     * Returns null both when no activity is registered and when the registered one is finishing,
     * so callers never open dialogs or start activities on a closing screen.
     */
    fun getCurrentActivity(): Activity? {
        currentActivity?.apply {
            if (!this.isFinishing) {
                return currentActivity
            }
        }
        return null
    }


    //  _   _ _   _ _ _ _   _
    // | | | | | (_) (_) | (_)
    // | | | | |_ _| |_| |_ _  ___  ___
    // | | | | __| | | | __| |/ _ \/ __|
    // | |_| | |_| | | | |_| |  __/\__ \
    //  \___/ \__|_|_|_|\__|_|\___||___/

    fun message(messageID: Int) {
        message(getString(messageID))
    }

    fun message(message: CharSequence) {
        getCurrentActivity()?.apply {
            Utility.message(this, message)
        }
    }

    private fun writeFile(filename : String, data : String) {
        FileUtility.writeFile(this, filename, data)
    }

    private fun readFile(filename: String) : String {
        return FileUtility.readFile(this, filename)
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, including the measure listener.
     */
    private fun alert(message: CharSequence) {
        getCurrentActivity()?.apply {
            runOnUiThread {
                DialogAlert(this).showDialog(message)
            }
        }
    }

    fun completePermission(requestCode: Int, grantResults: IntArray) {
        bluetooth.completePermission(requestCode, grantResults)
    }

    fun getDeviceName() : String {
        return bluetooth.getDeviceName()
    }

    fun getDeviceResourceID() : Int {
        return bluetooth.getDeviceDrawable()
    }

    fun getNewMeasureName(prefix : String, listMeasurements: Measurements?) : String {
        // One more than the highest number after the prefix. For example, prefix "M" with titles
        // "M1", "M3" and "X" gives "M4". A null list means the application's own measurements.
        var i = 1
        (listMeasurements ?: measurements).measurements.forEach {
            // indexOf == 0 means the title starts with prefix; the rest of the title is parsed as
            // the number.
            if (it.title.indexOf(prefix) == 0) {
                i = maxOf(i, Utility.stringToInt(it.title.substring(prefix.length)) + 1)
            }
        }
        return prefix + Utility.intToString(i)
    }

    fun connect() {
        // When a device is found, what happens depends on the current screen. On FormConnectHome
        // it shows a success message with the device name. On exactly FormConnectDevice (class
        // equality, so subclasses don't match) it notifies deviceConnectListener. On any other
        // screen it opens FormConnectHome.
        bluetooth.setDeviceFoundListener({
                getCurrentActivity()?.apply {
                    if (this is FormConnectHome) {
                        message(this@IxtatraApplication.getString(R.string.successfully_connected_to_device) + " " + bluetooth.getDeviceName())
                    } else {
                        if (this.javaClass == FormConnectDevice::class.java) {
                            deviceConnectListener?.invoke(getDeviceName(), getDeviceResourceID())
                        } else {
                            val intent = Intent(this, FormConnectHome::class.java)
                            getCurrentActivity()?.startActivity(intent)
                        }
                    }
                } ?:run {
                    val intent = Intent(this@IxtatraApplication, FormConnectHome::class.java)
                    getCurrentActivity()?.startActivity(intent)
                }
            }, null)

        // The found listener is set before start, so a device found right away is still handled.
        bluetooth.start(this)
    }

    fun setCalculations(calculationsName: String, calculations: ArrayList<Calculation>) {
        this.calculationsName = calculationsName
        // Replaces the stored list reference; later changes to the passed list show through
        // calculations.
        this.calculations = calculations
    }

    // __  __                                                     _
    // |  \/  |                                                   | |
    // | \  / | ___  __ _ ___ _   _ _ __ ___ _ __ ___   ___ _ __ | |_ ___
    // | |\/| |/ _ \/ _` / __| | | | '__/ _ \ '_ ` _ \ / _ \ '_ \| __/ __|
    // | |  | |  __/ (_| \__ \ |_| | | |  __/ | | | | |  __/ | | | |_\__ \
    // |_|  |_|\___|\__,_|___/\__,_|_|  \___|_| |_| |_|\___|_| |_|\__|___/
    fun loadMeasurements() {
        // Both load and save use the same file name in app storage.
        val jsonFile = readFile("measurements.json")
        measurements.load(jsonFile)
    }

    fun saveMeasurements() {
        // Overwrites the file with the full serialized set, not an appended change.
        writeFile("measurements.json", measurements.saveString)
    }

    fun getMeasurementsList() : Collection<Measurement> {
        return measurements.measurements
    }

    fun removeMeasurement(removedMeasurement: Measurement) {
        measurements.remove(removedMeasurement)
    }

    fun addMeasurement(measurement: Measurement) {
        measurements.addMeasurement(measurement)
    }

    fun getFlatMeasurements(allGroups: Boolean, selectedGroup: Measurement?) : ArrayList<Measurement> {
        return measurements.getFlatMeasurements(allGroups, selectedGroup)
    }

    private var onLoadedMeasureSelectListener: ((Measurement?) -> Unit)? = null

    fun setOnLoadedMeasureSelectListener(onLoadedMeasureSelectListener: ((Measurement?) -> Unit)?) {
        this.onLoadedMeasureSelectListener = onLoadedMeasureSelectListener
    }

    fun selectMeasure(measurement: Measurement?) {
        // Nothing happens when no listener is set; a null measurement is passed through as is.
        onLoadedMeasureSelectListener?.invoke(measurement)
    }

    //  _____     _
    // |  __ \   | |
    // | |  \/ __| | ___ _ __ _   _
    // | | __ / _` |/ _ \ '__| | | |
    // | |_\ \ (_| |  __/ |  | |_| |
    //  \____/\__,_|\___|_|   \__, |
    //                         __/ |
    //                        |___/

    fun addGalleryElement(galleryElement: GalleryElement) {
        gallery.addGalleryElement(galleryElement)
    }

    fun getGalleryElements(): Collection<GalleryElement> {
        return gallery.galleryElements
    }

    fun removeGalleryElement(removedGalleryElement : GalleryElement) {
        gallery.removeGalleryElement(removedGalleryElement)
    }

    // Groups the elements of the current gallery type into pairs
    fun getGalleryTwoElements(): ArrayList<TwoGalleryElements> {
        val filter = galleryType
        val result = ArrayList<TwoGalleryElements>()
        var currentTwoElements: TwoGalleryElements? = null
        for (element in gallery.galleryElements) {
            if (element.type !== filter) {
                continue
            }
            if (currentTwoElements == null) {
                currentTwoElements = TwoGalleryElements()
            }
            if (currentTwoElements.getLeft() == null) {
                currentTwoElements.setLeft(element)
            } else {
                currentTwoElements.setRight(element)
                result.add(currentTwoElements)
                currentTwoElements = null
            }
        }
        // Adds the half-filled last pair left over from an odd count.
        currentTwoElements?.apply {
            result.add(this)
        }
        return result
    }

    fun loadGallery() {
        gallery.load(this, readFile("gallery.json"))
    }

    fun saveGallery() {
        writeFile("gallery.json", gallery.getSaveString())
    }


    /**
     * Uploads the contents of error.log when it is not empty, and deletes the file only when the
     * response is exactly "ok", so a failed upload is retried on a later call. Any exception is
     * printed instead of thrown.
     */
    fun checkAndSendError() {
        try {
            val errorLog = readFile("error.log")
            if (errorLog.isNotEmpty()) {
                InternetAccess(this, Login.getErrorURL(errorLog)) { result -> if (result == "ok") FileUtility.deleteFile(this, "error.log") }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideKeyboard(dialog: Dialog?) {
        try {
            getCurrentActivity()?.apply {
                // Uses the dialog's focused view when a dialog is given, because the keyboard
                // belongs to that window rather than to the activity.
                val view = if (dialog == null) currentFocus else dialog.currentFocus
                view?.apply {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
