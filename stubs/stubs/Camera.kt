/*
 * Stand-in for the camera app, which can't be had here. It answers a pending
 * MediaStore.ACTION_IMAGE_CAPTURE request the way a camera app does: it draws a picture, writes it
 * as a JPEG into the output uri of the request and returns RESULT_OK.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf

object Camera {
    fun takePicture(activity: Activity): Boolean {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: return false
        if (request.intent.action != MediaStore.ACTION_IMAGE_CAPTURE) return false
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT) ?: return false
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        canvas.drawColor(Color.rgb(120, 170, 220))
        canvas.drawRect(160f, 200f, 480f, 440f, Paint().apply { color = Color.rgb(150, 90, 40) })
        activity.contentResolver.openOutputStream(output)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        return true
    }
}
