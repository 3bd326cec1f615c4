/*
 * Checks the connect menu and the unit settings. Tapping the Bluetooth logo reaches home after a
 * wait, and the tap hint stays hidden after settings are reloaded. The tiles open their forms. The
 * settings dialog and the settings form each set a unit that is stored and that changes how
 * measurements are shown.
 */
package com.ixtatra.ixtatra

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Meter

class MenuTest : AppTest() {

    @Test
    fun menuConnectsHidesTheHintForGoodAndOpensItsTiles() {
        grant()
        Meter(1f).install()
        val menu = start<FormConnectMenu>()
        click(menu, R.id.bluetooth_logo_text)
        // Home is started only after connecting, so the test waits for a started activity before
        // reading it.
        assertTrue(waitFor { shadowOf(menu).peekNextStartedActivity() != null })
        assertEquals("FormConnectHome", nextForm(menu))

        click(menu, R.id.tap_here)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.tap_here).visibility)
        resetSettings()
        // Read back from settings.json, as after a restart.
        assertEquals(View.GONE, start<FormConnectMenu>().findViewById<View>(R.id.tap_here).visibility)

        click(menu, R.id.draw_plans)
        assertEquals("FormGallery", nextForm(menu))
        click(menu, R.id.measurements)
        assertEquals("FormMeasurements", nextForm(menu))
        click(menu, R.id.calculations)
        assertEquals("FormCalculations", nextForm(menu))
        click(menu, R.id.help)
        assertTrue(dialog()!!.findViewById<View>(R.id.help_text) != null)
    }

    @Test
    fun settingsDialogSwitchesTheUnitThatMeasurementsShowIn() {
        val menu = start<FormConnectMenu>()
        click(menu, R.id.settings)
        val settings = dialog()!!
        val feet = settings.findViewById<SwitchButton>(R.id.unit_foots)
        feet.performClick()
        assertEquals(Units.FOOTS, Settings.units)
        // Only one unit of the group stays on.
        settings.findViewById<SwitchButton>(R.id.unit_inches).performClick()
        assertEquals(Units.INCHES, Settings.units)
        feet.performClick()
        assertEquals(Units.FOOTS, Settings.units)
        // The chosen unit is stored in settings.json under the key "unit".
        assertTrue(FileUtility.readFile(app, "settings.json").contains("\"unit\":\"foots\""))

        app.addMeasurement(Measurement(app, 2.0, "Wall", "", null))
        val row = rows(start<FormMeasurements>(), R.id.measurements_list)[0]
        // 2.0 m in feet is 6.562 with three decimals, labelled ft.
        assertEquals("6.562", row.findViewById<TextView>(R.id.measure_value).text.toString())
        assertEquals("ft", row.findViewById<TextView>(R.id.unit).text.toString())
    }

    @Test
    fun settingsFormListsTheUnitsAndKeepsTheChosenOne() {
        val form = start<FormSettings>()
        val units = rows(form, R.id.units)
        assertEquals(listOf("Metres", "Feet", "Inches"), units.map { it.findViewById<TextView>(R.id.unit_name).text.toString() })
        units[2].findViewById<View>(R.id.unit_name).performClick()
        assertEquals(Units.INCHES, Settings.units)
        resetSettings()
        // After the reset, readSettings brings back the stored inches choice.
        Settings.readSettings(app)
        assertEquals(Units.INCHES, Settings.units)
        // Conversion multiplies metres by the unit's factor, and metres pass through unchanged.
        assertEquals(39.3701 * 2, Units.INCHES.getMeasure(2.0), 1e-9)
        assertEquals(2.0, Units.METERS.getMeasure(2.0), 0.0)
        // An unknown unit name falls back to METERS.
        assertEquals(Units.METERS, Units.getUnit("furlongs"))
    }
}
