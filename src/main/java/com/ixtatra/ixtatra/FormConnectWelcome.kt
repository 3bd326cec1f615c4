/*
 * First screen of the app, which sets up error reporting before anything else. It asks the
 * application to check and send any stored error, then installs a default uncaught-exception
 * handler that passes each crash to Utility.sendError. If the menu hint is already marked read, it
 * opens home and stops. Otherwise it wires its own tiles, and the logo or the layout background
 * opens FormConnectHome, which marks the hint read.
 */
package com.ixtatra.ixtatra

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

class FormConnectWelcome : FormControl(false, false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_connect_welcome)
        val application = getApplication() as IxtatraApplication
        application.setStandardMeasureListener()

        //catch unhandled exceptions
        val exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        // This runs before the new handler is installed, so it cannot handle a crash raised by
        // this call.
        application.checkAndSendError()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Utility.sendError(application, throwable.message, throwable.stackTrace, exceptionHandler, thread, throwable)
        }

        // Once the home menu has been shown, this screen is skipped; the return leaves all
        // listeners below unset.
        if (Settings.isAlreadyReadMenuHint()) {
            OpenForms.openHome(this)
            return
        }

        // Shared by the logo and the layout background; it starts FormConnectHome with a plain
        // intent rather than through OpenForms.openHome.
        val startHome = object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@FormConnectWelcome, FormConnectHome::class.java)
                startActivity(intent)
            }
        }

        findViewById<CustomImage>(R.id.bluetooth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The Bluetooth tile opens FormConnectConnect, not FormConnectDevice.
                var intent = Intent(this@FormConnectWelcome, FormConnectConnect::class.java)
                startActivity(intent)
            }
        })

        findViewById<CustomImage>(R.id.photo_sketches).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openGallery(this@FormConnectWelcome, Gallery.Type.PHOTO_SKETCH)
            }
        })

        findViewById<CustomImage>(R.id.draw_plans).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openGallery(this@FormConnectWelcome, Gallery.Type.DRAW_PLAN)
            }
        })

        findViewById<CustomImage>(R.id.measurements).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openMeasurements(this@FormConnectWelcome)
            }
        })

        findViewById<CustomImage>(R.id.calculations).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculations(this@FormConnectWelcome)
            }
        })

        findViewById<ImageView>(R.id.ixtatra_logo).setOnClickListener(startHome)

        findViewById<LinearLayout>(R.id.linear_layout).setOnClickListener(startHome)
    }

    /**
     * Left empty, so back on the welcome screen does nothing.
     */
    override fun onBack() {
    }

}
