/*
 * Dialog offering three save formats. Each image button dismisses the dialog and then reports its
 * FileFormat to the callback, and with a null callback every button only dismisses. The content
 * view is set again on each showDialog call.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.widget.ImageView

class DialogSave(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {
    enum class FileFormat {
        PDF, JPEG, PNG
    }

    fun showDialog(onSelectFileFormat: ((FileFormat) -> Unit)?) {
        setContentView(R.layout.dialog_save)
        setTitle(R.string.app_name)

        findViewById<ImageView>(R.id.save_pdf).setOnClickListener {
            dismiss()
            onSelectFileFormat?.invoke(FileFormat.PDF)
        }

        findViewById<ImageView>(R.id.save_png).setOnClickListener {
            dismiss()
            onSelectFileFormat?.invoke(FileFormat.PNG)
        }

        findViewById<ImageView>(R.id.save_jpeg).setOnClickListener {
            dismiss()
            onSelectFileFormat?.invoke(FileFormat.JPEG)
        }

        show()
    }
}
