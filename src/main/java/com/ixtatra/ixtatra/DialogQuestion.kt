/*
 * Asks a yes/no question in a borderless dialog. The layout is set first, then the message goes
 * into the question view and a callback is bound to each button.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView

class DialogQuestion(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    /**
     * Each button dismisses the dialog, then runs its own callback.
     */
    fun showDialog(message: CharSequence, onYes: () -> Unit, onNo: () -> Unit) {
        setContentView(R.layout.dialog_question)
        setTitle(R.string.app_name)

        findViewById<TextView>(R.id.question).text = message
        findViewById<Button>(R.id.yes_button).setOnClickListener {
            dismiss()
            onYes()
        }
        findViewById<Button>(R.id.no_button).setOnClickListener {
            dismiss()
            onNo()
        }

        show()
    }
}
