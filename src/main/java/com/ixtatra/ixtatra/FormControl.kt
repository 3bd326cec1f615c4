/*
 * Abstract activity base for the app's forms: on create, resume and restart it registers itself
 * with IxtatraApplication and rereads Settings, and it marks the application minimized on pause
 * and not minimized on resume. The two constructor flags decide whether it asks for the location
 * permissions Bluetooth needs and for external storage. Every permission result goes to the
 * application's completePermission, and the hardware back key goes to the subclass's onBack.
 */
package com.ixtatra.ixtatra

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.app.ActivityCompat

/**
 * Each subclass fixes needBluetooth and needStorage in its super call; FormGallery passes false
 * and true, so only the storage request runs for it.
 */
abstract class FormControl(private val needBluetooth: Boolean, private val needStorage: Boolean) : Activity() {

    private var onFormEventsListener: OnFormEventsListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as IxtatraApplication
        application.registerFrame(this)

        Settings.readSettings(this)

        // Bluetooth discovery on API 23 and later needs location permission, so the grant dialog
        // appears when either fine or coarse location is missing; older versions skip the check.
        if (needBluetooth && Build.VERSION.SDK_INT >= 23)
            if (application.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
                Bluetooth.showGrantedDialog(this)
        if (needStorage && !checkPermissionExternalStorage())
            requestPermissionExternalStorage()
    }

    private fun checkPermissionExternalStorage() : Boolean {
        // Below API 23 this returns false, so a form that needs storage issues the request there
        // on every create.
        return Build.VERSION.SDK_INT >= 23 &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionExternalStorage() {
        try {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure is logged and then rethrown, so onCreate does not carry on past a failed
            // request.
            throw  e
        }
    }

    /**
     * The listener hears of the pause before the application is marked minimized and before the
     * platform's onPause runs.
     */
    override fun onPause() {
        if (onFormEventsListener != null)
            onFormEventsListener!!.pause()
        (application as IxtatraApplication).setMinimized(true)
        super.onPause()
    }

    /**
     * Re-registers this form and rereads Settings on every resume, and clears the minimized flag
     * set in onPause.
     */
    override fun onResume() {
        if (onFormEventsListener != null)
            onFormEventsListener!!.resume()
        val application = application as IxtatraApplication
        application.registerFrame(this)
        application.setMinimized(false)
        Settings.readSettings(this)
        super.onResume()
    }

    override fun onRestart() {
        if (onFormEventsListener != null)
            onFormEventsListener!!.restart()
        (application as IxtatraApplication).registerFrame(this)
        Settings.readSettings(this)
        super.onRestart()
    }

    abstract fun onBack()

    /**
     * Results for every request code go to completePermission; subclasses that override this call
     * super to keep that.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        (application as IxtatraApplication).completePermission(requestCode, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes back, so the default back handling does not run and onBack
        // decides where to go.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    interface OnFormEventsListener {
        fun pause()
        fun resume()
        fun restart()
    }

    companion object {
        const val STORAGE_PERMISSION_REQUEST_CODE = 500
    }

}
