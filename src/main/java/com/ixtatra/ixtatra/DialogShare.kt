/*
 * Enum with no constants that serves only as a holder for showDialog, which shares either the
 * measurements or gallery elements and reports failure through the application's message.
 */
package com.ixtatra.ixtatra

import android.content.Context

enum class DialogShare {
    ;

    enum class Type {
        MEASURES, GALLERY
    }

    companion object {

        fun showDialog(context: Context,
                       type: Type,
                       galleryElements: Collection<GalleryElement>?,
                       fileFormat: DialogSave.FileFormat) {

            // MEASURES ignores galleryElements and fileFormat; any other type passes both to
            // Gallery.share, and a false result from either share shows unable_share.
            if (type === Type.MEASURES) {
                if (!Measurements.share(context)) {
                    val app = context.applicationContext as IxtatraApplication
                    app.message(
                        R.string.unable_share
                    )
                }
            } else {
                if (!Gallery.share(context, galleryElements, fileFormat)) {
                    val app = context.applicationContext as IxtatraApplication
                    app.message(
                        R.string.unable_share
                    )
                }
            }
        }
    }
}
