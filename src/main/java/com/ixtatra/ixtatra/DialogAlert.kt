/*
 * Borderless dialog that shows a message with an OK button; the public overload passes no
 * callback, while the private one sets the content on each call, dismisses on OK and then runs the
 * optional callback.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView

class DialogAlert(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    fun showDialog(message: CharSequence) {
        showDialog(message, null)
    }

    private fun showDialog(message: CharSequence, onOkListener: (() -> Unit)?) {
        setContentView(R.layout.dialog_alert)
        setTitle(R.string.app_name)

        findViewById<Button>(R.id.ok_button).setOnClickListener {
            dismiss()
            onOkListener?.invoke()
        }

        val title = findViewById<TextView>(R.id.alert_title)
        title.text = message

        show()
    }
}
