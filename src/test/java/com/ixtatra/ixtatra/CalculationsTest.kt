/*
 * Runs the calculation forms under Robolectric with a Meter from stubs. One test walks the painter
 * form end to end: a measured wall height, a value typed through the keypad dialog, a stored
 * measurement loaded into a row, then the saved group. The other fills each calculation type's
 * inputs directly and compares its results. The helpers lay out the list and read each row as a
 * name=value string, and they drive the rename and keypad controls by their view ids.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Meter

class CalculationsTest : AppTest() {
    /**
     * Each row becomes a string such as "Wall height=2.500", so a whole form compares as one list.
     */
    private fun values(form: Activity) = rows(form, R.id.calculations_list).map {
        it.findViewById<TextView>(R.id.calculation_name).text.toString() + "=" + it.findViewById<TextView>(R.id.calculation_value).text
    }

    private fun rename(form: Activity, row: Int) {
        // The rows are laid out again after the long click before rename_ok is looked up in that
        // same row.
        rows(form, R.id.calculations_list)[row].performLongClick()
        rows(form, R.id.calculations_list)[row].findViewById<View>(R.id.rename_ok).performClick()
    }

    private fun type(form: Activity, text: String) {
        click(form, R.id.text)
        val keypad = dialog()!!
        keypad.onWindowFocusChanged(true)
        keypad.findViewById<EditText>(R.id.measure).setText(text)
        keypad.click(R.id.accept)
    }

    @Test
    fun painterTakesMeasuredTypedAndLoadedValuesAndSavesItsResultsAsAGroup() {
        grant()
        Meter(2.5f).install()
        app.addMeasurement(Measurement(app, 3.0, "Stored", "", null))
        val menu = start<FormCalculations>()
        click(menu, R.id.painter)
        val form = opened(menu)
        assertEquals(form.getString(R.string.calculation_painter), form.findViewById<TextView>(R.id.form_title).text)
        // The connection starts after the form is open, and waitFor lets the Bluetooth thread
        // finish and post its result.
        app.connect()
        assertTrue(waitFor { app.isConnected() })

        click(form, R.id.tap_to_measure)
        assertTrue(waitFor { values(form)[0] == "Wall height=2.500" })
        rows(form, R.id.calculations_list)[1].performClick()
        type(form, "4")
        rows(form, R.id.calculations_list)[2].performClick()
        // Row 2 is selected before loading, so the chosen stored value 3.0 lands in Wall 2.
        click(form, R.id.load)
        val load = opened(form)
        rows(load, R.id.measurements_list)[0].performClick()
        click(load, R.id.load_ok)
        // 17.500 is 2.5 × (4 + 3 + 0 + 0).
        assertEquals(listOf("Wall height=2.500", "Wall 1=4", "Wall 2=3", "Wall 3=0", "Wall 4=0", "Result=17.500"), values(form))

        // Filling the last wall adds another before the result, in the row the result had; renaming
        // the new wall there leaves the result's name alone.
        rename(form, 5)
        rows(form, R.id.calculations_list)[4].performClick()
        type(form, "2")
        // 22.500 is 2.5 × (4 + 3 + 0 + 2), and the empty Wall 5 adds nothing.
        assertEquals(listOf("Wall 4=2", "Wall 5=0", "Result=22.500"), values(form).takeLast(3))
        rename(form, 5)
        assertEquals(listOf("Wall 5=0", "Result=22.500"), values(form).takeLast(2))

        click(form, R.id.save)
        val saved = opened(form) as FormMeasurements
        val group = app.getMeasurementsList().last()
        assertEquals("Painter 1", group.title)
        // The saved values are the height, the non-zero walls in order and the result, so Wall 3
        // and Wall 5 at 0 are left out.
        assertEquals(listOf(2.5, 4.0, 3.0, 2.0, 22.5), group.groupsElements!!.measurements.map { it.measure })
        // The group is also written to measurements.json.
        assertTrue(FileUtility.readFile(saved, "measurements.json").contains("Painter 1"))
    }

    private fun results(type: Calculation.Type, vararg inputs: Double): List<Double> {
        app.calculationType = type
        val form = start<FormCalculation>()
        // The adapter's own Calculation objects are set directly, without the keypad.
        val calculations = (form.findViewById<ListView>(R.id.calculations_list).adapter as ListCalculationsAdapter).getCalculations()
        inputs.forEachIndexed { i, value -> calculations[i].setValue(value) }
        // The painter recounts the inputs after adding one; a recount gives the same results.
        calculations.forEach { it.recalcInputCount() }
        return calculations.drop(inputs.size).map { it.result() }
    }

    @Test
    fun formulasOfTheSixKindsAndTheirGuards() {
        assertEquals(listOf(35.0), results(Calculation.Type.PAINTER, 2.5, 3.0, 4.0, 3.0, 4.0))
        assertEquals(listOf(12.0), results(Calculation.Type.AREA, 3.0, 4.0))
        // The four expected values match 4×5, 2×(4+5)×2.5, 2×(4+5) and 4×5×2.5.
        assertEquals(listOf(20.0, 45.0, 18.0, 50.0), results(Calculation.Type.VOLUME, 4.0, 5.0, 2.5))
        // 4 is √(5² − 3²) = √16.
        assertEquals(listOf(4.0), results(Calculation.Type.PYTHAGORAS1, 5.0, 3.0))
        assertEquals(listOf(8.0), results(Calculation.Type.PYTHAGORAS2, 5.0, 3.0, 5.0))
        assertEquals(listOf(4.0), results(Calculation.Type.PYTHAGORAS3, 5.0, 3.0, 3.0))
        // A negative square root gives 0.
        assertEquals(listOf(0.0), results(Calculation.Type.PYTHAGORAS1, 3.0, 5.0))
        assertEquals(listOf(0.0), results(Calculation.Type.PYTHAGORAS2, 3.0, 5.0, 5.0))
        assertEquals(listOf(0.0), results(Calculation.Type.PYTHAGORAS3, 2.0, 3.0, 3.0))
    }
}
