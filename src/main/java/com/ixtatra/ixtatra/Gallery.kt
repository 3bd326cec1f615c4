/*
 * Keeps an ordered list of gallery elements, turns it into a JSON array string and back, and
 * shares a set of elements by email as image files or as one generated PDF. getSaveString and load
 * are the persistence pair: each element writes its own JSON object, and loading rebuilds elements
 * from those objects with a Context. share copies or renders the files under the app's external
 * files directory, wraps them in FileProvider URIs and opens a chooser from the application's
 * current activity. It reports false on the failures it detects.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONException

class Gallery {

    /**
     * Backing list, kept in insertion order. The galleryElements getter hands out this same object
     * typed as read-only, so callers see later additions and removals rather than a snapshot.
     */
    private val mutableGalleryElements: MutableCollection<GalleryElement> = mutableListOf()
    val galleryElements: Collection<GalleryElement>
        get() = mutableGalleryElements

    enum class Type {
        PHOTO_SKETCH, DRAW_PLAN
    }

    /**
     * Builds one JSON object per element, in list order. If an element throws JSONException, the
     * loop stops and the array keeps only the elements already put.
     */
    private fun saveToJSON(): JSONArray {
        val result = JSONArray()
        try {
            for (ge in mutableGalleryElements) {
                val jsonObject = ge.saveToJSON()
                result.put(jsonObject)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    fun addGalleryElement(galleryElement: GalleryElement) {
        mutableGalleryElements.add(galleryElement)
    }

    fun removeGalleryElement(removedGalleryElement: GalleryElement) {
        mutableGalleryElements.remove(removedGalleryElement)
    }

    /**
     * Replaces the whole list with elements built from the array's objects. A null or empty array
     * leaves the list empty. If entry i fails to parse, entries 0 to i-1 stay loaded and the rest
     * are dropped.
     */
    private fun loadFromJSON(context: Context, jsonArray: JSONArray?) {
        try {
            // Clearing comes first, so nothing from an earlier load survives, even when the array
            // is null or empty.
            mutableGalleryElements.clear()
            if (jsonArray == null || jsonArray.length() == 0) {
                return
            }
            val count = jsonArray.length()
            var i = 0
            while (i < count) {
                val jsonObject = jsonArray.getJSONObject(i)
                val ge = GalleryElement(context, jsonObject)
                mutableGalleryElements.add(ge)
                i++
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * An empty string skips loading and keeps the current list. Text that is not a JSON array
     * throws before loadFromJSON runs, so the list is also left unchanged.
     */
    fun load(context: Context, jsonString: String) {
        if (jsonString.isNotEmpty()) {
            try {
                val jsonArray = JSONArray(jsonString)
                loadFromJSON(context, jsonArray)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun getSaveString(): String {
        return saveToJSON().toString()
    }

    companion object {

        /**
         * Returns false for a null or empty collection, for API levels below KITKAT, or when no
         * file could be prepared. Otherwise it returns true after asking for the chooser.
         */
        fun share(context: Context, galleryElements: Collection<GalleryElement>?, fileFormat: DialogSave.FileFormat): Boolean {
            val emailIntent: Intent
            if (galleryElements == null || galleryElements.isEmpty()) {
                return false
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return false
            }
            when (fileFormat) {
                DialogSave.FileFormat.PNG, DialogSave.FileFormat.JPEG -> {
                    // Without an external files directory there is nowhere to put the exported
                    // copies, so sharing is abandoned.
                    val appFilesPath = context.getExternalFilesDir(null) ?: return false
                    val exportDir = appFilesPath.absolutePath
                    val exportFolder = File(exportDir, "export")
                    if (!exportFolder.exists()) {
                        if (!exportFolder.mkdirs()) {
                            return false
                        }
                    }
                    // Starts at 0 and is raised before each name is built, so the first file gets
                    // intToString(1) and the second intToString(2). This keeps names unique within
                    // one call even if the date string repeats.
                    var counter = 0
                    val imageUris = ArrayList<Uri?>()
                    // Add all images
                    for (ge in galleryElements) {
                        counter++
                        val fileName = "${exportFolder.path}${File.separator}${Utility.getDateString()}_${Utility.intToString(counter)}.jpg"
                        val imageFile = File(fileName)
                        try {
                            // createNewFile returns false when the file already exists. In that
                            // case nothing is copied, but the existing file's URI is still added
                            // to the share below.
                            val isCreated: Boolean = imageFile.createNewFile()
                            if (isCreated) {
                                FileOutputStream(imageFile).use { fos ->
                                    val galleryUri = Uri.parse(ge.getSavedGallery())
                                    // If the content resolver yields no stream for the element's
                                    // saved URI, that element is skipped and adds no URI.
                                    val inputStream = context.contentResolver.openInputStream(galleryUri) ?: continue
                                    inputStream.use { copyStream(it, fos) }
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            continue
                        }
                        // The authority is the package name plus ".provider", which must match a
                        // FileProvider the app declares. Other apps get a content URI instead of a
                        // raw file path.
                        val imageUri: Uri? = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".provider",
                            imageFile
                        )
                        if (imageUri != null) {
                            imageUris.add(imageUri)
                        }
                    }
                    if (imageUris.isEmpty()) {
                        return false
                    }
                    // One URI goes out with ACTION_SEND as a single EXTRA_STREAM. Two or more need
                    // ACTION_SEND_MULTIPLE with a parcelable array list under the same key.
                    if (imageUris.size == 1) {
                        emailIntent = Intent(Intent.ACTION_SEND).apply {
                            putExtra(Intent.EXTRA_STREAM, imageUris[0])
                        }
                    } else {
                        emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                            putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                        }
                    }
                }
                DialogSave.FileFormat.PDF -> {
                    emailIntent = Intent(Intent.ACTION_SEND)
                    // generatePDF signals every failure with an empty string rather than an
                    // exception, hence the isEmpty check.
                    val filePath = generatePDF(context, galleryElements)
                    if (filePath.isEmpty()) {
                        return false
                    }
                    val file = File(filePath)
                    val uri: Uri? = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".provider",
                        file
                    )
                    if (uri == null) {
                        return false
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                }
            }
            // The same type and subject are applied to every branch's intent before the chooser is
            // built.
            emailIntent.type = "vnd.android.cursor.dir/email"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.message_subject))
            val application = context.applicationContext as IxtatraApplication
            // When the application has no current activity, no chooser is shown, yet the method
            // still returns true.
            val activity = application.getCurrentActivity()
            activity?.startActivity(
                Intent.createChooser(
                    emailIntent,
                    context.getString(R.string.message_sending)
                )
            )
            return true
        }

        /**
         * Copies in chunks of up to 1024 bytes until read returns -1. For example, 2500 bytes
         * arrive as writes of 1024, 1024 and 452. Neither stream is closed here; the caller's use
         * blocks own them.
         */
        @Throws(IOException::class)
        private fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(1024)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                output.write(buffer, 0, size)
            }
        }

        private fun generatePDF(
            context: Context,
            galleryElements: Iterable<GalleryElement>
        ): String {
            // A4 pages in monochrome at 600 dpi. PrintAttributes.Margins are in mils, so 700 gives
            // 0.7 inch on each side.
            val printAttributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("dpi600","print", 600, 600))
                .setMinMargins(PrintAttributes.Margins(700, 700, 700, 700))
                .build()
            val document = PrintedPdfDocument(context, printAttributes)
            // Each element draws its own content into the shared document, so page order follows
            // the collection's iteration order.
            for (ge in galleryElements) {
                ge.drawPDF(context, document)
            }
            // Write to file
            try {
                val appFilesPath = context.getExternalFilesDir(null) ?: return ""
                val dir = appFilesPath.absolutePath
                val pdfDirectory = File(dir, "PDFs")
                if (!pdfDirectory.exists()) {
                    if (!pdfDirectory.mkdirs()) {
                        val application = context.applicationContext as IxtatraApplication
                        application.message("Error creating PDFs directory")
                        return ""
                    }
                }
                // The name comes from the date string only, so a second export with the same
                // string overwrites the earlier PDF, since FileOutputStream truncates.
                val file = File(pdfDirectory, Utility.getDateString() + ".pdf")
                FileOutputStream(file).use { fos ->
                    document.writeTo(fos)
                }
                return file.absolutePath
            } catch (e: IOException) {
                e.printStackTrace()
                val application = context.applicationContext as IxtatraApplication
                application.message("Error generating file")
                return ""
            } finally {
                document.close()
            }
        }
    }
}
