/*
 * Mostly stateless helpers: locale-aware number parsing and formatting, toast messages, color
 * lookup, bitmap conversion (drawable, Base64, gallery, view capture), date strings, saving images
 * to the media store and error logging. The only shared state is the toast field, which message
 * sets on the UI thread and cancelMessage clears. sendError adds a new report to the front of
 * error.log through FileUtility and then passes the exception on to an earlier handler.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.view.PixelCopy
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.math.roundToInt

object Utility {

    /**
     * LITERAL makes the comma match as plain text, so the parsers can turn a decimal comma into a
     * dot.
     */
    private val COMMA_CHECK = Pattern.compile(",", Pattern.LITERAL)
    /**
     * Matches every character that is not a digit or a dot, so stringToDouble strips units and
     * spaces, e.g. "12,5 kg" becomes "12.5".
     */
    private val ONLY_DIGITS = Pattern.compile("[^\\d.]")
    /**
     * Decimal input is rounded by adding 0.5 and truncating: "2,6" gives 3.1 and then 3, "2.4"
     * gives 2, and "-2.6" gives -2.1 and then -2.
     */
    fun stringToInt(string: String): Int {
        return try {
            var testedString = string
            if (testedString.indexOf(',') >= 0) {
                testedString =
                    COMMA_CHECK.matcher(testedString).replaceAll(Matcher.quoteReplacement("."))
            }
            if (testedString.indexOf('.') >= 0) {
                (testedString.toDouble() + 0.5).toInt()
            } else {
                testedString.toInt()
            }
        } catch (e: Exception) {
            // Any parse failure, including an empty string, yields 0, so no NumberFormatException
            // escapes.
            0
        }
    }

    /**
     * Null input, text that is empty after stripping, or text like "1.2.3" all end at the fallback
     * 0.0.
     */
    fun stringToDouble(string: CharSequence?): Double {
        try {
            if (string != null) {
                val testedString = COMMA_CHECK.matcher(string)
                               .replaceAll(Matcher.quoteReplacement(".")
                ).replace(ONLY_DIGITS.toRegex(), "")
                return testedString.toDouble()
            }
        } catch (e: Exception) {
        }
        return 0.0
    }

    /**
     * Uses the default locale, so the digits follow the device language.
     */
    fun intToString(number: Int): String {
        return String.format(Locale.getDefault(), "%d", number)
    }

    /**
     * Whole values print without decimals and all others with three rounded decimals: 2.0 gives
     * "2" and 2.12345 gives "2.123". The separator follows the locale, e.g. "2,123", which the
     * parsers above map back to a dot.
     */
    fun doubleToString(number: Double): String {
        return if (number - number.roundToInt() == 0.0) {
            String.format(Locale.getDefault(), "%.0f", number)
        } else {
            String.format(Locale.getDefault(), "%.3f", number)
        }
    }

    /**
     * Same rule as doubleToString, applied to Float.
     */
    fun floatToString(number: Float): String {
        return if (number - number.roundToInt() == 0f) {
            String.format(Locale.getDefault(), "%.0f", number)
        } else {
            String.format(Locale.getDefault(), "%.3f", number)
        }
    }

    /**
     * Same output as floatToString.
     */
    fun floatToString3(number: Float): String {
        return if (number - number.roundToInt() == 0f) {
            String.format(Locale.getDefault(), "%.0f", number)
        } else {
            String.format(Locale.getDefault(), "%.3f", number)
        }
    }

    /**
     * Holds only the most recent toast, because each message call overwrites it. cancelMessage can
     * therefore dismiss only that one.
     */
    private var toast: Toast? = null

    fun cancelMessage() {
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The toast field is set later,
     * not when this returns.
     */
    fun message(context: Activity, textMessage: CharSequence) {
        context.runOnUiThread(Runnable {
            toast = Toast.makeText(context, textMessage, Toast.LENGTH_LONG)
            toast!!.show()
        })
    }

    /**
     * Same as the text overload, but takes a string resource ID.
     */
    fun message(context: Activity, textMessage: Int) {
        context.runOnUiThread(Runnable {
            toast = Toast.makeText(context, textMessage, Toast.LENGTH_LONG)
            toast!!.show()
        })
    }

    /**
     * On API 23 and above the color is resolved with the context's theme. Older versions go
     * through ContextCompat.
     */
    fun getColor(context: Context, colorID: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(colorID, context.theme)
        } else ContextCompat.getColor(context, colorID)
    }

    /**
     * A BitmapDrawable returns its own bitmap and ignores width and height. Any other drawable is
     * drawn into a new ARGB_8888 bitmap of the given size. A size that is not positive returns
     * null.
     */
    fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap? {
        if (drawable is BitmapDrawable) {
            return (drawable).bitmap
        }
        if ((width > 0) && (height > 0)) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
        return null
    }

    /**
     * Builds year-month-day-hour-minute-second joined by dashes, zero-padding each field below 10:
     * month 3 and day 7 become "03" and "07".
     */
    fun getDateString(): String {
        val date = Date()
        val c = Calendar.getInstance()
        c.time = date
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH] + 1
        val day = c[Calendar.DAY_OF_MONTH]
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]
        val second = c[Calendar.SECOND]
        return intToString(year) + "-" +
                (if (month < 10) "0" else "") + intToString(month) + "-" +
                        (if (day < 10) "0" else "") + intToString(day) + "-" +
                                (if (hour < 10) "0" else "") + intToString(hour) + "-" +
                                        (if (minute < 10) "0" else "") + intToString(minute) + "-" +
                                                (if (second < 10) "0" else "") + intToString(second)
    }

    /**
     * Formats the current time as day.month.year followed by hours:minutes. saveBitmapToStorage
     * uses it as the title when none is given.
     */
    private fun getDateAndTime(): String {
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val dateTimeString = dateFormat.format(calendar.time)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeCalendar = Calendar.getInstance()
        return dateTimeString + " " + timeFormat.format(timeCalendar.time)
    }

    /**
     * Compresses the image into memory and encodes it with Base64 DEFAULT, which inserts line
     * breaks. decodeBase64 reverses this.
     */
    fun encodeToBase64(image: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int): String {
        val byteArrayOS = ByteArrayOutputStream()
        image.compress(compressFormat, quality, byteArrayOS)
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Flag 0 is Base64.DEFAULT, matching encodeToBase64.
     */
    fun decodeBase64(input: String): Bitmap {
        val decodedBytes = Base64.decode(input, 0)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * Writes the message, or "Unknown error", then one stack frame per line, then a blank line and
     * the old log. New reports therefore come first.
     */
    fun sendError(
        context: Context,
        message: String?,
        trace: Array<StackTraceElement>?,
        oldHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread?,
        throwable: Throwable?
    ) {
        var message = message
        if (message == null) {
            message = "Unknown error"
        }
        val stringBuilder = StringBuilder(message)
        if (trace != null) {
            for (desc in trace) {
                stringBuilder.append(System.lineSeparator()).append(desc)
            }
        }
        var data = FileUtility.readFile(context, "error.log")
        // Keeps the first 50,000 characters of the old log, which are its most recent entries, so
        // the file stays bounded.
        if (data.length > 50_000) {
            data = data.substring(0, 50_000)
        }
        if (data.isNotEmpty()) {
            stringBuilder.append(System.lineSeparator()).append(System.lineSeparator())
                .append(data)
        }
        FileUtility.writeFile(context, "error.log", stringBuilder.toString())
        // Chains to the previous handler only when the thread, throwable and handler are all
        // given. Callers can therefore log a caught error without ending the process.
        if (thread != null && throwable != null && oldHandler != null)
            oldHandler.uncaughtException(thread, throwable)

    }

    /**
     * Throws IOException when the URI cannot be opened or decoded.
     */
    @Throws(IOException::class)
    fun getImagesFromGallery(context: Context, imageUri: Uri): Bitmap {
        return MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri)
    }

    /**
     * Inserts a media store row, writes the bitmap into it as a JPEG at quality 100 and returns
     * the row's content URI. It returns "" if the insert or the output stream yields null.
     */
    fun saveBitmapToStorage(context: Context, bitmap: Bitmap, title: String): String {
        var saveFileTitle = title
        if(saveFileTitle.isEmpty()) {
            saveFileTitle = Utility.getDateAndTime()
        }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFileTitle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // RELATIVE_PATH is only set on API 29 and above.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            val outputStream: OutputStream? = context.contentResolver.openOutputStream(uri)
            if (outputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                // Closing after compress flushes the bytes into the media store entry.
                outputStream.close()
                return uri.toString()
            }
        }
        return ""
    }

    /**
     * On API 26 and above, PixelCopy copies the window region under the view and calls onGetBitmap
     * asynchronously, and only on success. Handler() binds to the caller's Looper, so it must be
     * called from a thread that has one. Older versions return the drawing cache synchronously.
     */
    fun getBitmapFromView(drawView: View, activity: Activity, onGetBitmap: (Bitmap) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val window = activity.window
            if (window != null) {
                val bitmap = Bitmap.createBitmap(
                    drawView.width, drawView.height,
                    Bitmap.Config.ARGB_8888
                )
                // Window coordinates of the view's top-left corner. The Rect adds width and height
                // to these to cover exactly the view.
                val locationOfViewInWindow = IntArray(2)
                drawView.getLocationInWindow(locationOfViewInWindow)
                try {
                    val rect = android.graphics.Rect(
                        locationOfViewInWindow[0], locationOfViewInWindow[1],
                        locationOfViewInWindow[0] + drawView.width, locationOfViewInWindow[1] + drawView.height
                    )
                    PixelCopy.request(
                        window, rect, bitmap,
                        { copyResult ->
                            if (copyResult == PixelCopy.SUCCESS) {
                                onGetBitmap(bitmap)
                            }
                        },
                        Handler()
                    )
                } catch (ex: IllegalArgumentException) {
                    // On this exception onGetBitmap is never called.
                    ex.printStackTrace()
                }
            }
        } else {
            drawView.isDrawingCacheEnabled = true
            val bitmap = drawView.drawingCache
            onGetBitmap(bitmap)
        }
    }
}
