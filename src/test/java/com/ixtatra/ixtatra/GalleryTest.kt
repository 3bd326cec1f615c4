/*
 * Covers the plan gallery: plans listed two to a row, selected plans shared as PNG pictures or as
 * one PDF, deletion, and the JSON round trip of gallery elements and their draws. savedPlan builds
 * a stored plan from a solid 60x40 bitmap. shared reads back the streams of the intent wrapped
 * inside the chooser that the share starts. The UI test keeps its rows list from before the delete
 * and reads the rows again only after it.
 */
package com.ixtatra.ixtatra

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreProvider

class GalleryTest : AppTest() {
    /**
     * Writes the bitmap to storage and builds the element from JSON with the saved uri, a title
     * and a base64 PNG preview, in the same shape as a loaded gallery entry.
     */
    private fun savedPlan(color: Int): GalleryElement {
        val picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        picture.eraseColor(color)
        val uri = Utility.saveBitmapToStorage(app, picture, "plan")
        return GalleryElement(app, JSONObject().put("type", "draw_plan").put("saved_gallery", uri).put("title", "Plan")
            .put("preview", Utility.encodeToBase64(picture, Bitmap.CompressFormat.PNG, 100)))
    }

    @Suppress("DEPRECATION")
    private fun shared(form: FormGallery, format: Int): List<Uri> {
        click(form, R.id.share)
        dialog()!!.click(format)
        val send = shadowOf(form).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return if (send.action == Intent.ACTION_SEND_MULTIPLE) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!
        else listOf(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)
    }

    @Test
    fun newPlansComeInRowsOfTwoAndSelectedOnesAreSharedAndDeleted() {
        grant()
        MediaStoreProvider.install()
        app.addGalleryElement(savedPlan(Color.RED))
        app.addGalleryElement(savedPlan(Color.BLUE))
        app.saveGallery()
        app.galleryType = Gallery.Type.DRAW_PLAN
        val form = start<FormGallery>()
        // make_photo in a plan gallery adds a blank plan and stores it at once. That makes three
        // entries, so the second of the two rows has its right slot hidden.
        click(form, R.id.make_photo)
        assertEquals(3, JSONArray(FileUtility.readFile(app, "gallery.json")).length())
        val rows = rows(form, R.id.list_gallery)
        assertEquals(2, rows.size)
        assertEquals(View.INVISIBLE, rows[1].findViewById<View>(R.id.right_image).visibility)

        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.share).visibility)
        // Share stays hidden until the title status starts selection; the two pictures clicked
        // next are the two saved plans.
        click(form, R.id.form_title_status)
        rows[0].findViewById<View>(R.id.left_image).performClick()
        rows[0].findViewById<View>(R.id.right_image).performClick()

        val images = shared(form, R.id.save_png)
        assertEquals(2, images.size)
        val first = form.contentResolver.openInputStream(images[0])!!.use { BitmapFactory.decodeStream(it) }
        // (30, 20) is the centre of the 60x40 red plan, so the first shared PNG must be close to
        // pure red there.
        val pixel = first.getPixel(30, 20)
        assertTrue(Color.red(pixel) > 240 && Color.blue(pixel) < 16)
        val pdf = shared(form, R.id.save_pdf).single()
        Loader.loadPDF(form.contentResolver.openInputStream(pdf)!!.readBytes()).use {
            // The one PDF holds a page for each selected plan.
            assertEquals(2, it.numberOfPages)
            // Each page's title (dark text) lies in the band above its picture.
            for (page in 0..1) {
                val band = PDFRenderer(it).renderImage(page).getRGB(0, 0, 100, 20, null, 0, 100)
                // Reads the red channel of each pixel in the top-left 100x20 area; any value below
                // 128 counts as dark text.
                assertTrue(band.any { rgb -> rgb shr 16 and 0xFF < 128 })
            }
        }

        click(form, R.id.delete)
        dialog()!!.click(R.id.ok_button)
        // After the delete only the blank plan is left, both in memory and in gallery.json, and
        // the delete button is hidden again.
        assertEquals(1, app.getGalleryElements().size)
        assertEquals(1, JSONArray(FileUtility.readFile(app, "gallery.json")).length())
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.delete).visibility)
        // The blank plan, now in the row that showed a deleted plan, shows no picture.
        assertNull((rows(form, R.id.list_gallery)[0].findViewById<ImageView>(R.id.left_image).drawable as BitmapDrawable?)?.bitmap)
    }

    @Test
    fun galleryAndDrawsRoundTripThroughJsonWithTheirDefaults() {
        val plan = GalleryElement(app, Gallery.Type.DRAW_PLAN)
        plan.title = "Kitchen"
        plan.add(GalleryDraw(1.0, 2.0, GalleryDraw.Type.DIMENSION, "3m"))
        plan.add(GalleryDraw(0.0, 0.0, GalleryDraw.Type.MARK, ""))
        val gallery = Gallery()
        gallery.addGalleryElement(plan)
        gallery.addGalleryElement(GalleryElement(app, Gallery.Type.PHOTO_SKETCH, "/photos/a.jpg"))
        val copy = Gallery()
        copy.load(app, gallery.getSaveString())
        // Equal save strings after a reload show that every field written is read back unchanged.
        assertEquals(gallery.getSaveString(), copy.getSaveString())
        val draws = copy.galleryElements.first().draws
        assertTrue(draws.isLikeAs(plan.draws))
        assertEquals(Gallery.Type.PHOTO_SKETCH, copy.galleryElements.last().type)
        // Zero coordinates and empty text are left out; missing keys read back as defaults.
        assertEquals("{\"type\":\"mark\"}", draws.galleryDraws[1].saveToJSON().toString())
        val bare = GalleryElement(app, JSONObject())
        // An element built from an empty object takes the DRAW_PLAN type.
        assertEquals(Gallery.Type.DRAW_PLAN, bare.type)
        // An unknown draw type name falls back to LINE.
        assertEquals(GalleryDraw.Type.LINE, GalleryDraw(JSONObject("{\"type\":\"circle\"}")).type)
        // Loading an empty string keeps the elements already loaded.
        copy.load(app, "")
        assertEquals(2, copy.galleryElements.size)
    }
}
