/*
 * Sets up the settings screen: it restores the application's standard measurement listener, wires
 * the connect button to the application, fills the units list, and returns home on back.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.widget.ListView

class FormSettings : FormControl(false, false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_settings)
        val application = application as IxtatraApplication
        application.setStandardMeasureListener()

        findViewById<CustomImage>(R.id.connect_device).setOnClickListener { application.connect() }
        findViewById<ListView>(R.id.units).adapter = ListUnitsAdapter(this)
    }

    override fun onBack() {
        OpenForms.openHome(this)
    }
}
