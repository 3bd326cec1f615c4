/*
 * Walks through taking a photo sketch. The gallery opens the camera form, the camera stub takes a
 * picture, and the accept form shows it. OK stores the picture, while delete removes the file and
 * goes back to the camera. takePhoto chains these forms and gives the accept form window focus
 * before returning it.
 */
package com.ixtatra.ixtatra

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Camera
import java.io.File

class PhotoTest : AppTest() {

    private fun takePhoto(gallery: android.app.Activity): FormAcceptPhoto {
        val camera = opened(gallery)
        assertTrue(camera is FormMakePhoto)
        assertTrue(Camera.takePicture(camera))
        val accept = opened(camera) as FormAcceptPhoto
        accept.onWindowFocusChanged(true)
        return accept
    }

    @Test
    fun pictureTakenIsShownKeptOrRetaken() {
        grant()
        app.galleryType = Gallery.Type.PHOTO_SKETCH
        val gallery = start<FormGallery>()
        click(gallery, R.id.make_photo)
        val accept = takePhoto(gallery)
        val preview = accept.findViewById<ImageView>(R.id.preview).drawable as BitmapDrawable
        assertTrue(preview.bitmap.width > 0)
        click(accept, R.id.ok)
        assertEquals(1, app.getGalleryElements().size)
        // Accepting stores the element in gallery.json with a file path under a photos directory.
        assertTrue(JSONArray(FileUtility.readFile(app, "gallery.json")).getJSONObject(0).getString("file_in_gallery").contains("/photos/"))
        val listed = opened(accept)
        assertEquals(1, rows(listed, R.id.list_gallery).size)

        click(listed, R.id.make_photo)
        val retake = takePhoto(listed)
        // The accept form gets the photo's path from its Filename extra, and delete removes that
        // file before the camera form opens again.
        val file = File(retake.intent.getStringExtra("Filename")!!)
        assertTrue(file.exists())
        click(retake, R.id.delete)
        assertFalse(file.exists())
        assertEquals("FormMakePhoto", nextForm(retake))
    }
}
