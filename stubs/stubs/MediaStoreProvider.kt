/*
 * Stand-in for Android's media store provider, which Robolectric doesn't provide. Registered for
 * MediaStore.AUTHORITY, it keeps each inserted picture as a file and serves it back by its uri;
 * ShadowImagesMedia reads such a picture back for real where Robolectric would make one up.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private var count = 0L

    override fun onCreate(): Boolean = true

    /**
     * The values are ignored and ids simply count up from 1 for each provider, unlike the platform
     * provider, which stores them as columns.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val inserted = ContentUris.withAppendedId(uri, ++count)
        file(inserted).createNewFile()
        return inserted
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    private fun file(uri: Uri): File {
        val folder = File(context!!.cacheDir, "media-store")
        folder.mkdirs()
        return File(folder, "${ContentUris.parseId(uri)}.jpg")
    }

    /**
     * Every query gives null here, where the platform provider returns a cursor; update changes
     * nothing and gives 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String = "image/jpeg"
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (file(uri).delete()) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        fun install(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}

@Implements(MediaStore.Images.Media::class)
class ShadowImagesMedia {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }
}
