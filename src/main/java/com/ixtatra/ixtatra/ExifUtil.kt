/*
 * Turns a decoded bitmap upright using the orientation tag stored in its image file. rotateBitmap
 * gets the tag through getExifOrientation, builds a Matrix for orientation values 2 to 8 and
 * redraws the bitmap through it. Value 1, any other value and each caught lookup failure leave the
 * bitmap as it was given. ExifInterface is reached by reflection, by class and member name.
 */
package com.ixtatra.ixtatra

import android.graphics.Bitmap
import android.graphics.Matrix

import java.lang.reflect.InvocationTargetException

enum class ExifUtil {
    ;

    companion object {

        fun rotateBitmap(src: String, bitmap: Bitmap): Bitmap {
            val orientation = getExifOrientation(src)

            if (orientation == 1) {
                return bitmap
            }

            // Each case sets the rotation first, and postScale then mirrors horizontally, so for 5
            // and 7 the flip applies to the already rotated image; reversing the order would
            // mirror across the other diagonal.
            val matrix = Matrix()
            when (orientation) {
                2 -> matrix.setScale(-1f, 1f)
                3 -> matrix.setRotate(180f)
                4 -> {
                    matrix.setRotate(180f)
                    matrix.postScale(-1f, 1f)
                }
                5 -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                6 -> matrix.setRotate(90f)
                7 -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                8 -> matrix.setRotate(-90f)
                else -> return bitmap
            }

            var res = bitmap
            try {
                val oriented = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.width, bitmap.height,
                        matrix, true
                )
                res = oriented
                // On success the source bitmap is recycled, so callers must use only the returned
                // one; on OutOfMemoryError the source comes back unrecycled.
                bitmap.recycle()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

            return res
        }

        private fun getExifOrientation(src: String): Int {
            try {
                val exif = Class.forName("android.media.ExifInterface")
                val exifConstructor = exif.getConstructor(String::class.java)
                val exifInstance = exifConstructor.newInstance(src)
                val getAttributeInt = exif.getMethod("getAttributeInt", String::class.java, Integer.TYPE)
                val tagOrientationField = exif.getField("TAG_ORIENTATION")
                val tagOrientation = tagOrientationField.get(null) as String
                // The default of 1 means a file without the tag is treated as already upright.
                val orientation = getAttributeInt.invoke(exifInstance, tagOrientation, 1)
                if (orientation != null) {
                    return orientation as Int
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: SecurityException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

            // Any caught failure, or a null result, falls through to 1, which rotateBitmap treats
            // as no change.
            return 1
        }
    }
}
