/*
 * Shows the photo named by the Filename extra and lets the user keep or discard it. onCreate wraps
 * the path in a PHOTO_SKETCH GalleryElement. OK adds that element to the application gallery,
 * saves the gallery and opens it. Delete and back both return to the photo-taking screen.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File

class FormAcceptPhoto : FormControl(false, true) {
    private var firstShow = true
    private var filename = ""
    private var galleryElement: GalleryElement? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_accept_photo)

        val app = application as IxtatraApplication
        app.setStandardMeasureListener()

        if (intent != null) {
            filename = intent.getStringExtra("Filename") ?: ""
        }

        val delete = findViewById<FrameLayout>(R.id.delete)
        delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (filename.indexOf("content://") != 0 && filename.contains(getString(R.string.photos_folder))) {
                    try {
                        File(filename).delete()
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                    }
                }
                OpenForms.openMakePhoto(this@FormAcceptPhoto)
            }
        })

        val ok = findViewById<FrameLayout>(R.id.ok)
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (galleryElement != null) {
                    app.addGalleryElement(galleryElement!!)
                    app.saveGallery()
                    OpenForms.openGallery(this@FormAcceptPhoto, Gallery.Type.PHOTO_SKETCH)
                }
            }
        })

        // This is assigned after the listeners are set up, which works because they read it only
        // on a click.
        galleryElement = GalleryElement(app, Gallery.Type.PHOTO_SKETCH, filename)
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The preview loads on the first focus gain, once the views are laid out, and the flag
        // stops later focus changes from loading it again.
        if (firstShow) {
            firstShow = false

            val preview = findViewById<ImageView>(R.id.preview)
            if (galleryElement != null) {
                galleryElement!!.setPhoto(this@FormAcceptPhoto, preview)
            }
        }

        super.onWindowFocusChanged(hasFocus)
    }

    override fun onBack() {
        OpenForms.openMakePhoto(this)
    }
}
