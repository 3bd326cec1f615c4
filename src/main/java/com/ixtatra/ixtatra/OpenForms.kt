/*
 * Starts each of the app's screens from a given activity, with one function per target screen.
 * Every function builds an explicit Intent, adds FLAG_ACTIVITY_CLEAR_TOP and calls startActivity
 * on the caller. Data reaches the new screen in one of two ways: as Intent extras, for the connect
 * and accept-photo screens, or through a field written on the shared IxtatraApplication just
 * before the start.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.Intent

object OpenForms {
    fun openConnect(activity: Activity, fromWorkForm: Boolean) {
        val intent = Intent(activity, FormConnectDevice::class.java)
        intent.putExtra("FROM_WORK_FORM", fromWorkForm)
        // With CLEAR_TOP, if a FormConnectDevice instance is already in the task, the activities
        // above it are finished and the Intent goes to that instance instead of stacking a second
        // copy; every function below uses the same flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openHome(activity: Activity) {
        val intent = Intent(activity, FormConnectHome::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openMeasurements(activity: Activity) {
        val intent = Intent(activity, FormMeasurements::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openCalculations(activity: Activity) {
        val intent = Intent(activity, FormCalculations::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openSettings(activity: Activity) {
        val intent = Intent(activity, FormSettings::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openCalculation(activity: Activity, type: Calculation.Type) {
        // The cast throws ClassCastException if the running Application is not an
        // IxtatraApplication. The type is stored before startActivity, so it is already set when
        // the calculation screen starts.
        val application = activity.application as IxtatraApplication
        application.calculationType = type
        val intent = Intent(activity, FormCalculation::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openGalleryElement(activity: Activity, galleryElement: GalleryElement) {
        val application = activity.application as IxtatraApplication
        application.setCurrentElement(galleryElement)
        val intent = Intent(activity, FormGalleryElement::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openGallery(activity: Activity, type: Gallery.Type) {
        val application = activity.application as IxtatraApplication
        application.galleryType = type
        val intent = Intent(application, FormGallery::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openMakePhoto(activity: Activity) {
        val intent = Intent(activity, FormMakePhoto::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun openAcceptPhoto(activity: Activity, filename: String?) {
        val intent = Intent(activity, FormAcceptPhoto::class.java)
        // A null filename is still put, as a null String extra under the key "Filename".
        intent.putExtra("Filename", filename)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }
}
