/*
 * Dialog with three switches that choose the length unit stored through Settings.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context

class DialogSettings(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    fun showDialog() {
        setContentView(R.layout.dialog_settings)
        setTitle(R.string.app_name)

        val unitMeters = findViewById<SwitchButton>(R.id.unit_meters)
        // Each listener stores a unit only when its switch turns on; turning a switch off stores
        // nothing, and nothing here turns the other two switches off.
        unitMeters.setSwitchListener{ state: Boolean -> if (state) Settings.setUnits(context, Units.METERS) }
        val unitFoots = findViewById<SwitchButton>(R.id.unit_foots)
        unitFoots.setSwitchListener { state: Boolean -> if (state) Settings.setUnits(context, Units.FOOTS) }
        val unitInches = findViewById<SwitchButton>(R.id.unit_inches)
        unitInches.setSwitchListener { state: Boolean -> if (state) Settings.setUnits(context, Units.INCHES) }

        // The initial states mirror the stored unit, and each branch turns on only the switch for
        // that unit.
        when (Settings.units) {
            Units.METERS -> {
                unitMeters.setState(true)
                unitFoots.setState(false)
                unitInches.setState(false)
            }
            Units.FOOTS -> {
                unitMeters.setState(false)
                unitFoots.setState(true)
                unitInches.setState(false)
            }
            Units.INCHES -> {
                unitMeters.setState(false)
                unitFoots.setState(false)
                unitInches.setState(true)
            }
        }

        show()
    }
}
