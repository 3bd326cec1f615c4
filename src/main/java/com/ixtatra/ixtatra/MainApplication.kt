/*
 * Holds the app-wide state that every screen shares: the Bluetooth link to the measuring device,
 * the current front screen, groups of switch buttons, the stored measurements and gallery, and
 * values passed between screens such as a bitmap or URI, calculations and selected types. onCreate
 * starts a timer that polls the device for scan results while it is connected. Screens call
 * registerFrame as they come to the front, and the first call loads measurements and the gallery
 * from files and installs the default measure listener. Toasts, alerts, dialogs and keyboard
 * hiding go through the current front screen and are skipped when there is none or it is
 * finishing. Measurements and the gallery change only in memory until saveMeasurements or
 * saveGallery writes them out.
 */
package com.ixtatra.ixtatra

import android.app.Application
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import java.util.Timer
import java.util.TimerTask

/**
 * Android creates one instance per process before any screen, so these fields outlive single
 * screens and serve as shared storage between them.
 */
class MainApplication : Application() {
    private val bluetooth = Bluetooth()
    private var initialized = false
    private var minimized = false
    /**
     * Last screen passed to registerFrame; read through getCurrentActivity so a finishing screen
     * counts as none.
     */
    private var frontActivity: FormControl? = null
    /**
     * Maps a group name to its buttons; a list is created on the first addSwitch for that group
     * and stays, possibly empty, after deletions.
     */
    private val switchGroups = HashMap<String, ArrayList<SwitchButton>>()
    private val measurements = Measurements()
    private var calculations = ArrayList<Calculation>()
    private var calculationsName = ""
    private var bitmap: Bitmap? = null
    private var deviceConnectListener : ((String, Int) -> Unit)? = null
    private var measurementState = FormMeasurements.State.MEASURE
    private val gallery = Gallery()
    private var galleryType = Gallery.Type.PHOTO_SKETCH
    private var uri: Uri? = null
    private var calculationType = Calculation.Type.PAINTER
    private var onLoadedMeasureSelectListener : ((Measurement?) -> Unit)? = null
    private var currentElement : GalleryElement? = null
    /**
     * Kept so other code can reach and dismiss the dialog that sendScan shows when sending fails.
     */
    private var waitForConnectDialog : ProgressDialog? = null

    fun getWaitForConnectDialog() : ProgressDialog? {
        return waitForConnectDialog
    }

    fun setCurrentElement(currentElement: GalleryElement) {
        this.currentElement = currentElement
    }

    fun getCurrentElement(): GalleryElement? {
        return currentElement
    }

    override fun onCreate() {
        super.onCreate()
        Units.begin(this) // Начинаем пользоваться параметрами.
        // Запустим таймер для передачи команды на инструмент и чтению результата.
        val timer = Timer()
        // Captured here because inside the TimerTask object "this" would mean the task, not the
        // application.
        val mainApplication = this
        // First run after 1000 ms, then every 300 ms on the Timer's own background thread, for the
        // life of the process.
        timer.schedule(object :TimerTask(){
            override fun run() {
                if(mainApplication.isConnected())
                    mainApplication.readScan()
            }
        }, 1000, 300)

    }

    fun addSwitch(group: String, switchButton: SwitchButton) {
        if(!switchGroups.containsKey(group))
            switchGroups[group] = ArrayList()
        switchGroups[group]?.add(switchButton)
    }

    fun deleteSwitch(group: String, switchButton: SwitchButton) {
        if(switchGroups.containsKey(group))
            switchGroups[group]?.remove(switchButton)
    }

    /**
     * For a known group this is the stored list itself; for an unknown group it is a new list, and
     * adding to it changes nothing here.
     */
    fun getSwitchButtonsList(group: String): ArrayList<SwitchButton> {
        return switchGroups[group] ?: ArrayList()
    }

    fun registerFrame(formControl: FormControl){
        // A finishing front screen makes getCurrentActivity return null, so any newly registered
        // screen replaces it.
        if(formControl != getCurrentActivity())
            frontActivity = formControl
        // Only the first registration loads files and sets the listener; initialize checks the
        // flag again on its own.
        if(!initialized)
            initialize()
    }

    fun setMinimized(minimized: Boolean){
        this.minimized = minimized
    }

    fun setMeasurementsState(state: FormMeasurements.State){
        this.measurementState = state
    }

    fun getCurrentActivity(): FormControl?{
        return if(frontActivity == null || frontActivity!!.isFinishing) {
            null
        } else
            frontActivity
    }

    fun sendScan(newMeasure: Boolean, fromWorkForm: Boolean) {
        if(isConnected()) {
            // A false result means the command did not reach the device: a toast is shown, then a
            // blocking progress dialog.
            if(!bluetooth.sendScan(newMeasure)){
                message(R.string.cannot_sent_data_to_measure)
                // With no live screen the method returns here, after the toast (which is also
                // skipped) and before any dialog is built.
                val dialog = ProgressDialog(getCurrentActivity() ?: return)
                waitForConnectDialog = dialog
                dialog.setMessage(getString(R.string.wait_for_response))
                dialog.setTitle(R.string.cannot_sent_data_to_measure)
                dialog.setCancelable(false)
                // The dialog cannot be cancelled by back or outside touch, so this button is the
                // only way the user can close it.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ ->
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
        else {
            // When not connected, the connect screen opens instead, receiving fromWorkForm
            // unchanged.
            val currentActivity = getCurrentActivity()
            if(currentActivity != null)
                OpenForms.openConnect(currentActivity, fromWorkForm)
        }
    }

    fun setOnFirstResultListener(onFirstResultListener: (() -> Unit)?){
        bluetooth.setOnFirstResultListener(onFirstResultListener)
    }

    private fun readScan() {
        bluetooth.readScan()
    }

    fun isConnected(): Boolean {
        return bluetooth.isConnected()
    }

    fun setOnMeasureListener(onMeasureListener: (Float, Float, Float) -> Unit) {
        bluetooth.setMeasureListener(onMeasureListener)
    }

    private fun initialize(){
        if(initialized) return
        minimized = false
        initialized = true
        setStandardMeasureListener()
        loadMeasurements()
        loadGallery()
    }

    fun setStandardMeasureListener(){
        // An existing listener, for example one set through setOnMeasureListener, is kept; the
        // alert listener fills in only when none is set.
        if(!bluetooth.hasMeasureListener()) {
            bluetooth.setMeasureListener { distance, angleX, angleY ->
                alert(
                    "Distance: ${Utility.floatToString3(distance)}" +
                            System.lineSeparator() +
                            "Angle X: ${Utility.floatToString(angleX)}" +
                            System.lineSeparator() +
                            "Angle Y: ${Utility.floatToString(angleY)}"
                )
            }
        }
    }

    fun message(messageID: Int){
        message(getString(messageID))
    }

    fun message(message: CharSequence){
        val currentActivity = getCurrentActivity()
        if(currentActivity != null)
            Utility.message(currentActivity, message)
    }

    private fun writeFile(filename: String, data: String){
        FileUtility.writeFile(this, filename, data)
    }

    private fun readFile(filename: String): String {
        return FileUtility.readFile(this, filename)
    }

    private fun alert(message: CharSequence) {
        val currentActivity = getCurrentActivity()
        // The dialog is posted to the UI thread, so alert may be called from a background thread
        // such as the poll timer's.
        currentActivity?.runOnUiThread {
            DialogAlert(currentActivity).showDialog(message)
        }
    }

    fun completePermission(requestCode: Int, grantResults: IntArray){
        bluetooth.completePermission(requestCode, grantResults)
    }

    fun setDeviceConnectListener(setDeviceConnectListener: ((String, Int) -> Unit)?){
        deviceConnectListener = setDeviceConnectListener
    }

    fun getDeviceName(): String{
        return bluetooth.getDeviceName()
    }

    fun getDeviceResourceID(): Int{
        return bluetooth.getDeviceDrawable()
    }

    /**
     * The suffix is one more than the highest number after the given title among existing titles.
     * For example, "Room" with "Room1" and "Room3" present gives "Room4".
     */
    fun getNewMeasureName(inputTitle: String, measurements: Measurements?): String {
        var title = inputTitle
        var index = 1

        // A null argument searches the application's own measurements.
        val fullMeasurements = measurements ?: this.measurements
        for (measurement in fullMeasurements.getMeasurements()) {
            // indexOf(...) == 0 is a case-sensitive prefix test; with no title starting with the
            // prefix, index stays 1.
            if (measurement.getTitle().indexOf(title) == 0) {
                index = maxOf(index, Utility.stringToInt(measurement.getTitle().substring(title.length)) + 1)
            }
        }

        return title + Utility.intToString(index)
    }

    fun connect(){
        // The found callback picks feedback by the front screen; the second argument is passed as
        // null.
        bluetooth.setDeviceFoundListener({
            var found = true
            val currentActivity = getCurrentActivity()
            if(currentActivity != null) {
                if(currentActivity is FormConnectHome)
                    message(getString(R.string.successfully_connected_to_device) + " " + bluetooth.getDeviceName())
                else if (currentActivity.javaClass == FormConnectDevice::class.java)
                    deviceConnectListener?.invoke(bluetooth.getDeviceName(), bluetooth.getDeviceDrawable() )
                else
                    found = false
            }
            else
                found = false

            // With no screen at all, getCurrentActivity() is still null here, so nothing is
            // started.
            if(!found){
                val intent = Intent(this, FormConnectHome::class.java)
                getCurrentActivity()?.startActivity(intent)
            }
        }, null)


        bluetooth.start(this)
    }

    /**
     * The list is stored by reference, so getCalculations returns the same object the caller
     * passed in.
     */
    fun setCalculations(calculationsName: String, calculations: ArrayList<Calculation>) {
        this.calculationsName = calculationsName
        this.calculations = calculations
    }

    fun getCalculationsName(): String {
        return calculationsName
    }

    /**
     * setBitmap and setUri each clear the other, so after either call at most one of the two is
     * non-null.
     */
    fun setBitmap(bitmap: Bitmap){
        this.bitmap = bitmap
        this.uri = null
    }

    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun getCalculations(): ArrayList<Calculation> {
        return calculations
    }

    /**
     * Reads the file written by saveMeasurements; additions and removals stay in memory until that
     * save is called.
     */
    fun loadMeasurements() {
        measurements.load(readFile("measurements.json"))
    }

    fun saveMeasurements() {
        writeFile("measurements.json", measurements.getSaveString())
    }

    fun getMeasurementsList(): Collection<Measurement>{
        return measurements.getMeasurements()
    }

    fun removeMeasurement(removedMeasurement: Measurement) {
        measurements.remove(removedMeasurement)
    }

    fun addMeasurement(measurement: Measurement) {
        measurements.addMeasurement(measurement)
    }

    fun getFlatMeasurements(folders: Boolean, selectFolder: Measurement?): ArrayList<Measurement> {
        return measurements.getFlatMeasurements(folders, selectFolder)
    }

    /**
     * Passes the choice, which may be null, to the registered listener; with no listener the call
     * does nothing.
     */
    fun selectMeasure(measurement: Measurement?) {
        onLoadedMeasureSelectListener?.invoke(measurement)
    }

    fun setOnLoadedMeasureSelectListener(onLoadedMeasureSelectListener: ((Measurement?) -> Unit)?) {
        this.onLoadedMeasureSelectListener = onLoadedMeasureSelectListener
    }

    fun getMeasurementsState(): FormMeasurements.State {
        return measurementState
    }

    fun addGalleryElement(newElement: GalleryElement) {
        gallery.addGalleryElement(newElement)
    }

    fun removeGalleryElement(removedGalleryElement: GalleryElement) {
        gallery.removeGalleryElement(removedGalleryElement)
    }

    fun setGalleryType(type: Gallery.Type){
        galleryType = type
    }

    fun getGalleryType(): Gallery.Type {
        return galleryType
    }

    /**
     * Groups the elements of the selected type into rows of two in gallery order, for example
     * types P,S,P,P with P selected give rows (1st,3rd) and (4th alone).
     */
    fun getGalleryTwoElements(): ArrayList<TwoGalleryElements> {
        val result = ArrayList<TwoGalleryElements>()

        var twoElements : TwoGalleryElements? = null
        for (element in gallery.getGalleryElements()) {
            // Skipped elements do not break pairing; the open pair waits for the next matching
            // element.
            if(element.getType() != galleryType)
                continue
            if(twoElements == null){
                twoElements = TwoGalleryElements()
            }
            if(twoElements.getLeft() == null) {
                twoElements.setLeft(element)
            }
            else {
                twoElements.setRight(element)
                result.add(twoElements)
                twoElements = null
            }
        }
        // An odd count leaves a last row with only a left element.
        if(twoElements != null)
            result.add(twoElements)

        return result
    }

    fun loadGallery() {
        gallery.load(this, readFile("gallery.json"))
    }

    fun saveGallery() {
        writeFile("gallery.json", gallery.getSaveString())
    }

    fun setUri(uri: Uri){
        this.uri = uri
        bitmap = null
    }

    fun getUri(): Uri? {
        return uri
    }

    fun setCalculationType(calculationType: Calculation.Type){
        this.calculationType = calculationType
    }

    fun getCalculationType(): Calculation.Type {
        return calculationType
    }

    /**
     * Sends a stored error log to the URL built by Login.getErrorURL; the file is deleted only
     * when the reply is exactly "ok", so a failed or other reply leaves it for the next call.
     */
    fun checkAndSendError(){
        try{
            val err = readFile("error.log")
            if(err.isNotEmpty())
                internetAccess(this, Login.getErrorURL(err), { answer ->
                    if (answer == "ok") {
                            FileUtility.deleteFile(this, "error.log")
                    }
                }, { })
        } catch (e: Exception){
            // Read or request-setup failures are printed and swallowed, so callers never see them.
            e.printStackTrace()
        }
    }

    /**
     * Takes the focused view from the dialog when one is given, otherwise from the front screen.
     */
    fun hideKeyboard(dialog: Dialog? = null){
        try {
            // A front screen is needed even with a dialog, because the input method service comes
            // from it.
            getCurrentActivity()?.let { frontActivityFor ->
                val view =
                    if (dialog != null)
                        dialog.currentFocus
                    else
                        frontActivityFor.currentFocus
                // Nothing is focused means no keyboard to hide, so the call does nothing.
                view?.let { focused ->
                    val inputMethodManager = frontActivityFor.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)

                }
            }
        } catch (err: Exception){
            err.printStackTrace()
        }

    }
}
