/*
 * Asks for confirmation in a borderless dialog. The dialog_delete layout is set inside showDialog
 * before its OK and Cancel buttons are looked up, so findViewById finds them.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.widget.Button

class DialogDelete(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    /**
     * OK dismisses the dialog, then runs onDelete; Cancel only closes it.
     */
    fun showDialog(onDelete: () -> Unit) {
        setContentView(R.layout.dialog_delete)
        setTitle(R.string.app_name)

        findViewById<Button>(R.id.ok_button).setOnClickListener {
            dismiss()
            onDelete()
        }
        findViewById<Button>(R.id.cancel_button).setOnClickListener { dismiss() }

        show()
    }
}
