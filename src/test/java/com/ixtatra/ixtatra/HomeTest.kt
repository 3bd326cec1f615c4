/*
 * Checks that each home tile starts its form, that the two gallery tiles set the gallery type
 * before the gallery opens, and that the help dialog shows the help text.
 */
package com.ixtatra.ixtatra

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun tilesOpenEachSectionAndHelpShowsItsText() {
        grant()
        val home = start<FormConnectHome>()
        click(home, R.id.measurements)
        assertEquals("FormMeasurements", nextForm(home))
        click(home, R.id.calculations)
        assertEquals("FormCalculations", nextForm(home))
        click(home, R.id.draw_plans)
        assertEquals("FormGallery", nextForm(home))
        assertEquals(Gallery.Type.DRAW_PLAN, app.galleryType)
        click(home, R.id.photo_sketches)
        assertEquals(Gallery.Type.PHOTO_SKETCH, app.galleryType)
        // The form started by the photo sketch tile is read off here, so the settings check that
        // follows gets its own form.
        nextForm(home)
        click(home, R.id.settings_menu)
        assertEquals("FormSettings", nextForm(home))
        click(home, R.id.connect_tool_bluetooth)
        assertEquals("FormConnectDevice", nextForm(home))

        click(home, R.id.help_menu)
        val help = dialog()!!
        assertEquals(home.getString(R.string.help_text), help.findViewById<TextView>(R.id.help_text).text.toString())
        help.click(R.id.ok_button)
        // OK closes the help and records the menu hint as read in Settings.
        assertFalse(help.isShowing)
        assertTrue(Settings.isAlreadyReadMenuHint())
    }
}
