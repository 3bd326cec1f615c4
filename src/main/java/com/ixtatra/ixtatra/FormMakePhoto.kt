package com.ixtatra.ixtatra

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Has the camera app take a picture into a new file in the photos folder, then opens
 * FormAcceptPhoto with that file. A cancelled picture goes back to the photo-sketch gallery.
 */
class FormMakePhoto : FormControl(false, true) {
    private var filename = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as IxtatraApplication).setStandardMeasureListener()

        val folder = File(getExternalFilesDir(null), getString(R.string.photos_folder))
        folder.mkdirs()
        val file = File(folder, Utility.getDateString() + ".jpg")
        filename = file.absolutePath
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.provider", file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, TAKE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != TAKE_PHOTO) return
        if (resultCode == RESULT_OK) OpenForms.openAcceptPhoto(this, filename) else onBack()
    }

    override fun onBack() {
        OpenForms.openGallery(this, Gallery.Type.PHOTO_SKETCH)
    }

    companion object {
        private const val TAKE_PHOTO = 70
    }
}
