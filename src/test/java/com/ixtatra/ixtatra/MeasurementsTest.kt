/*
 * Exercises the measurement list: readings from the stubbed meter, values typed on the custom
 * keypad, groups, moving into a group, renaming, deleting, sharing as PDF, group naming and
 * flattening, and the JSON round trip with unit conversion. titles turns each row into name=value,
 * and saved reads measurements.json, so the tests check the stored file as well as the screen. The
 * first test is one long sequence, and each step relies on the list the step before left behind.
 */
package com.ixtatra.ixtatra

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Meter

class MeasurementsTest : AppTest() {
    /**
     * Rows of group members hide measurements_name and show measurements_name_child, so the text
     * comes from whichever is visible. An unnamed reading shows as "=3.250".
     */
    private fun titles(form: FormMeasurements) = rows(form, R.id.measurements_list).map {
        val name = if (it.findViewById<View>(R.id.measurements_name).visibility == View.VISIBLE) R.id.measurements_name else R.id.measurements_name_child
        it.findViewById<TextView>(name).text.toString() + "=" + it.findViewById<TextView>(R.id.measure_value).text
    }

    private fun saved() = FileUtility.readFile(app, "measurements.json")

    @Test
    fun measureTypeAddGroupRenameMoveAndDelete() {
        grant()
        Meter(3.25f).install()
        val form = start<FormMeasurements>()
        app.connect()
        assertTrue(waitFor { app.isConnected() })

        click(form, R.id.tap_to_measure)
        assertTrue(waitFor { titles(form).size == 1 })
        // A 3.25 reading is listed with three decimals and no name.
        assertEquals(listOf("=3.250"), titles(form))

        click(form, R.id.enter_value)
        val keypad = dialog()!!
        keypad.onWindowFocusChanged(true)
        val keys = keypad.findViewById<CustomKeyboard>(R.id.custom_keyboard)
        // Finds a key by its label across the keyboard's rows of TextViews and clicks it; a
        // missing label makes first throw.
        fun key(label: String) = (0 until keys.childCount).map { keys.getChildAt(it) as android.view.ViewGroup }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }.first { it.text == label }.performClick()
        // Typing 2, 7, backspace, dot and 5 leaves 2.5, which shows that the backspace removed the
        // 7.
        listOf("2", "7", "⌫", ".", "5").forEach { key(it) }
        assertEquals("2.5", keypad.findViewById<EditText>(R.id.measure).text.toString())
        keypad.click(R.id.accept)
        assertEquals(listOf("=3.250", "=2.500"), titles(form))
        // A description left as its placeholder is no new name.
        var named: Boolean? = null
        // The dialog is built directly with an empty description, and its callback records the
        // changed flag it receives on accept.
        DialogMeasure(form, 1.0, "", { _, _, changed -> named = changed }, null).click(R.id.accept)
        assertEquals(false, named)

        click(form, R.id.add_group)
        // The new group is the third row, and its name counts it as the first group.
        assertEquals("Group 1", titles(form)[2].substringBefore("="))

        // Select both measurements, then the group as the target, and move.
        click(form, R.id.form_title_status)
        rows(form, R.id.measurements_list)[0].performClick()
        rows(form, R.id.measurements_list)[1].performClick()
        rows(form, R.id.measurements_list)[2].performClick()
        // With the group picked as the target, the bottom bar shows its third page, the one that
        // holds move.
        assertEquals(2, form.findViewById<android.widget.ViewAnimator>(R.id.bottom_buttons).displayedChild)
        click(form, R.id.move)
        assertEquals(listOf("Group 1"), titles(form).map { it.substringBefore("=") })
        val group = app.getMeasurementsList().single()
        assertEquals(2, group.groupsElements!!.measurements.size)
        // The stored file nests the moved members in the group's "group" array, starting with the
        // unnamed 3.25.
        assertTrue(saved().contains("\"group\":[{\"title\":\"\",\"measure\":3.25"))

        // A long press renames; it also selects the group, which opens it.
        rows(form, R.id.measurements_list)[0].performLongClick()
        val rename = dialog()!!
        rename.findViewById<EditText>(R.id.prompt).setText("Room")
        rename.click(R.id.ok_button)
        // The open group lists its two unnamed members below it.
        assertEquals(listOf("Room", "", ""), titles(form).map { it.substringBefore("=") })
        assertTrue(saved().contains("\"title\":\"Room\""))

        // Delete asks first: cancel keeps the group, OK removes it from the list and the file.
        click(form, R.id.form_title_status)
        click(form, R.id.delete)
        dialog()!!.click(R.id.cancel_button)
        assertEquals(1, app.getMeasurementsList().size)
        click(form, R.id.delete)
        dialog()!!.click(R.id.ok_button)
        assertTrue(app.getMeasurementsList().isEmpty())
        assertEquals("[]", saved().trim())

        // The keypad's decline deletes the selected measurement from the data as well as the list.
        click(form, R.id.tap_to_measure)
        assertTrue(waitFor { titles(form).size == 1 })
        rows(form, R.id.measurements_list)[0].performClick()
        click(form, R.id.enter_value)
        dialog()!!.click(R.id.decline)
        assertEquals(listOf<String>(), titles(form))
        assertTrue(app.getMeasurementsList().isEmpty())
        assertEquals("[]", saved().trim())
    }

    @Test
    fun shareSendsOnePdfThatGoesOnToFurtherPages() {
        grant()
        // Forty measurements fill more than one page, so the shared PDF has two pages.
        repeat(40) { app.addMeasurement(Measurement(app, it + 1.0, "M$it", "", null)) }
        val form = start<FormMeasurements>()
        click(form, R.id.share)
        val chooser = shadowOf(form).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val pdf = form.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        Loader.loadPDF(pdf).use { assertEquals(2, it.numberOfPages) }
    }

    @Test
    fun groupNamesCountExistingGroupsAndFlatteningOpensOneLevel() {
        val first = Measurement(app)
        app.addMeasurement(first)
        // The child is created against the group's own list, or against a new empty list while the
        // group has none yet.
        first.add(Measurement(app, 1.0, "", "", first.groupsElements ?: Measurements()))
        val inner = Measurement(app)
        first.add(inner)
        app.addMeasurement(Measurement(app))
        // Top-level names count only the groups already in the app's list. The nested group does
        // not push the second name past Group 2, and after two groups the next is Group 3.
        assertEquals(listOf("Group 1", "Group 2"), app.getMeasurementsList().map { it.title })
        assertEquals("Group 3", Measurement(app).title)
        // A child's generated name counts the prefix within its own list.
        assertEquals("M2", Measurement(app, 2.0, "", "", first.groupsElements).title)

        // When no group is open, the flat list is just the two top-level groups.
        assertEquals(2, app.getFlatMeasurements(false, null).size)
        val open = app.getFlatMeasurements(false, first)
        // Opening first lists its two members right after it, four rows in all.
        assertEquals(4, open.size)
        assertTrue(open[1].isChild)
        assertFalse(open[2].isChild)
        // Passing true flattens every group, which gives the same four rows without naming a group
        // to open.
        assertEquals(4, app.getFlatMeasurements(true, null).size)
    }

    @Test
    fun measurementsRoundTripThroughJsonWithTheirDefaults() {
        val group = Measurement(app)
        group.add(Measurement(app, 2.5, "Wall", "2", null))
        val list = Measurements()
        list.addMeasurement(group)
        list.addMeasurement(Measurement(app))
        val copy = Measurements()
        copy.load(list.saveString)
        assertEquals(list.saveString, copy.saveString)
        // The reload rebuilt the group's member with its title, power and value.
        val child = copy.measurements.first().groupsElements!!.measurements.single()
        assertEquals(listOf("Wall", "2"), listOf(child.title, child.power))
        assertEquals(2.5, child.measure, 0.0)
        // An empty group is saved without its list, and missing keys load as defaults.
        assertEquals(null, copy.measurements.last().groupsElements)
        val bare = Measurement(org.json.JSONObject("{}"))
        assertEquals(listOf("", "", false), listOf(bare.title, bare.power, bare.isGroup))
        // Text that is no JSON array leaves the list as it was.
        copy.load("not json")
        assertEquals(2, copy.measurements.size)

        Settings.setUnits(app, Units.FOOTS)
        // In feet, measure returns 2.5 times 3.28084, while the JSON still stores 2.5 in metres.
        assertEquals(2.5 * 3.28084, child.measure, 1e-9)
        assertTrue(child.saveToJSON().toString().contains("\"measure\":2.5"))
    }
}
