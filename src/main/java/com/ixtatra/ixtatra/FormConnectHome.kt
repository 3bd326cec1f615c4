/*
 * Main menu screen: each tile hands off to one destination, either a screen opened through
 * OpenForms or the help dialog. Nothing here keeps state between taps. The only lasting effect is
 * marking the menu hint as read on first display, and the welcome screen checks that flag to skip
 * its own menu on later launches.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.view.View

class FormConnectHome : FormControl(true, false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_connect_home)
        val application = getApplication() as IxtatraApplication
        application.setStandardMeasureListener()

        findViewById<CustomImage>(R.id.measurements).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openMeasurements(this@FormConnectHome)
            }
        })

        findViewById<CustomImage>(R.id.calculations).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculations(this@FormConnectHome)
            }
        })

        findViewById<CustomImage>(R.id.photo_sketches).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both gallery tiles open the same gallery and are told apart only by the
                // Gallery.Type passed in.
                OpenForms.openGallery(this@FormConnectHome, Gallery.Type.PHOTO_SKETCH)
            }
        })

        findViewById<CustomImage>(R.id.draw_plans).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openGallery(this@FormConnectHome, Gallery.Type.DRAW_PLAN)
            }
        })

        findViewById<CustomImage>(R.id.help_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Help is shown as a dialog over this screen, not as a new screen.
                DialogHelp(this@FormConnectHome).showDialog()
            }
        })

        findViewById<CustomImage>(R.id.settings_menu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openSettings(this@FormConnectHome)
            }
        })

        // The flag is written only on the first visit; later visits find it set and skip the
        // write.
        if (!Settings.isAlreadyReadMenuHint()) {
            Settings.setAlreadyReadMenuHint(this)
        }
    }

    /**
     * Left empty, so back on the home screen does nothing.
     */
    override fun onBack() {
    }

}
