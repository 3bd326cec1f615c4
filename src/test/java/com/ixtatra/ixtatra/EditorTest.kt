/*
 * Drives the plan editor through Robolectric. The first test draws a line, a dimension filled by a
 * stubbed meter reading and a mark, then names the plan, undoes, saves, deletes by long press and
 * checks the gallery preview. The second test loads a stored measurement into a dimension and
 * checks that a later reading goes to a new dimension without adding to the stored list. Touches
 * are built as single-pointer MotionEvents and sent straight to the DrawView, and prompts are
 * answered through the open dialog. Each test gives the editor onWindowFocusChanged(true) before
 * drawing.
 */
package com.ixtatra.ixtatra

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.MediaStoreProvider
import stubs.Meter

class EditorTest : AppTest() {
    /**
     * Builds a MotionEvent with zero down and event times and no meta state, and returns whether
     * the view consumed it.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * A drag is a down at the start, one move to the end and an up at the end, so the canvas gets
     * no points in between.
     */
    private fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1)
        touch(view, MotionEvent.ACTION_MOVE, x2, y2)
        touch(view, MotionEvent.ACTION_UP, x2, y2)
    }

    /**
     * Types the text into the open prompt's field and confirms it; the !! makes it throw if no
     * dialog is showing.
     */
    private fun answer(text: String) {
        val prompt = dialog()!!
        prompt.findViewById<EditText>(R.id.prompt).setText(text)
        prompt.click(R.id.ok_button)
    }

    @Test
    fun linesDimensionsAndMarksAreDrawnNamedUndoneSavedAndDeleted() {
        grant()
        MediaStoreProvider.install()
        // The meter stub reports 3.25, which the dimension later shows with three decimals as
        // 3.250m.
        Meter(3.25f).install()
        app.galleryType = Gallery.Type.DRAW_PLAN
        app.addGalleryElement(GalleryElement(app, Gallery.Type.DRAW_PLAN))
        val gallery = start<FormGallery>()
        // Clicking the left picture of the first row opens the only plan in the editor.
        rows(gallery, R.id.list_gallery)[0].findViewById<View>(R.id.left_image).performClick()
        val editor = opened(gallery) as FormGalleryElement
        editor.onWindowFocusChanged(true)
        // The plan the editor works on; the draws asserted below are read from it as they change.
        val element = app.getCurrentElement()!!
        val canvas = editor.findViewById<DrawView>(R.id.draw_control)

        click(editor, R.id.line)
        drag(canvas, 40f, 100f, 200f, 100f)
        val line = element.draws.galleryDraws.single()
        // The line keeps the exact down and up coordinates as its two ends.
        assertEquals(listOf(40.0, 100.0, 200.0, 100.0), listOf(line.a.x, line.a.y, line.b.x, line.b.y))

        click(editor, R.id.dimensions)
        drag(canvas, 40f, 200f, 200f, 200f)
        // Measuring needs a connected meter, and the reading arrives later, so the test waits for
        // it to land in the second draw, the dimension just drawn.
        app.connect()
        assertTrue(waitFor { app.isConnected() })
        click(editor, R.id.tap_to_measure)
        assertTrue(waitFor { element.draws.galleryDraws[1].text == "3.250m" })

        click(editor, R.id.marks)
        // A mark is placed by a tap rather than a drag, and its label comes from the prompt that
        // follows.
        touch(canvas, MotionEvent.ACTION_DOWN, 100f, 300f)
        touch(canvas, MotionEvent.ACTION_UP, 100f, 300f)
        answer("A")
        assertEquals("A", element.draws.galleryDraws[2].text)

        click(editor, R.id.tap_area)
        answer("Kitchen")
        assertEquals("Kitchen", element.title)
        assertEquals("Kitchen", editor.findViewById<TextView>(R.id.form_title).text.toString())

        val status = editor.findViewById<TextView>(R.id.form_title_status)
        assertEquals("Free", status.text.toString())
        // Clicking the title status switches the label from Free to Snap.
        status.performClick()
        assertEquals("Snap", status.text.toString())

        // The mark's placing and its adding are two steps back.
        click(editor, R.id.undo_draw)
        click(editor, R.id.undo_draw)
        // With the mark gone, the line and the dimension remain.
        assertEquals(2, element.draws.galleryDraws.size)

        click(editor, R.id.save_draw)
        // Saving finishes later, so the test waits for the saved path before expecting a preview
        // bitmap and the saved dialog.
        assertTrue(waitFor { element.getSavedGallery().isNotEmpty() })
        assertNotNull(element.previewBitmap)
        assertNotNull(dialog()!!.findViewById<View>(R.id.saved))
        val picture = Utility.getImagesFromGallery(editor, Uri.parse(element.getSavedGallery()))
        // Pixel (55, 100) lies on the line drawn from (40, 100) to (200, 100), so a blue stroke is
        // expected there in the saved picture.
        val pixel = picture.getPixel(55, 100)
        assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 100)

        // A long press on the line asks whether to delete it.
        touch(canvas, MotionEvent.ACTION_DOWN, 120f, 100f)
        // The delete question comes only while the press is held, so the test waits for it,
        // confirms, and only then releases.
        assertTrue(waitFor { dialog()?.findViewById<View>(R.id.yes_button) != null })
        dialog()!!.click(R.id.yes_button)
        touch(canvas, MotionEvent.ACTION_UP, 120f, 100f)
        // Only the dimension is left: the line was deleted and the mark undone.
        assertEquals(listOf(GalleryDraw.Type.DIMENSION), element.draws.galleryDraws.map { it.type })

        // Back in the gallery, the plan's row shows the saved preview.
        editor.onBack()
        val row = rows(opened(editor), R.id.list_gallery)[0]
        assertEquals(256, (row.findViewById<ImageView>(R.id.left_image).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aReadingAfterLoadFillsTheEditorsDimensionAndLeavesTheLoadedMeasurement() {
        grant()
        Meter(2.75f).install()
        app.addMeasurement(Measurement(app, 4.2, "Wall A", "", null))
        app.saveMeasurements()
        app.setCurrentElement(GalleryElement(app, Gallery.Type.DRAW_PLAN))
        // The editor is built directly with the current element set first, so the controller can
        // pause and resume it around the load form.
        val controller = Robolectric.buildActivity(FormGalleryElement::class.java).setup()
        val editor = controller.get()
        editor.onWindowFocusChanged(true)
        val draws = app.getCurrentElement()!!.draws.galleryDraws
        val canvas = editor.findViewById<DrawView>(R.id.draw_control)
        click(editor, R.id.dimensions)
        drag(canvas, 40f, 100f, 200f, 100f)

        click(editor, R.id.load)
        // The editor is paused while the load form is in front and resumed after the choice, and
        // only then does the first dimension show the loaded value.
        controller.pause()
        val load = opened(editor)
        rows(load, R.id.measurements_list)[0].performClick()
        click(load, R.id.load_ok)
        controller.resume()
        // The loaded 4.2 prints with three decimals as 4.200m.
        assertEquals("4.200m", draws[0].text)

        // The tool's button ends the loaded dimension, then starts another.
        click(editor, R.id.dimensions)
        click(editor, R.id.dimensions)
        drag(canvas, 40f, 200f, 200f, 200f)
        app.connect()
        assertTrue(waitFor { app.isConnected() })
        click(editor, R.id.tap_to_measure)
        // The 2.75 reading goes to the new second dimension, and the first keeps its loaded value.
        assertTrue(waitFor { draws.size == 2 && draws[1].text == "2.750m" })
        assertEquals("4.200m", draws[0].text)
        // Reloading from storage shows only the loaded 4.2, so the reading was not stored as a new
        // measurement.
        app.loadMeasurements()
        assertEquals(listOf(4.2), app.getMeasurementsList().map { it.measure })
    }
}
