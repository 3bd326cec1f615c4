/*
 * Shows the dialog_help layout in a borderless dialog whose single OK button only closes it.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.widget.Button

class DialogHelp(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    fun showDialog() {
        setContentView(R.layout.dialog_help)
        setTitle(R.string.app_name)

        findViewById<Button>(R.id.ok_button).setOnClickListener { dismiss() }

        show()
    }
}
