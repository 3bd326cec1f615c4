/*
 * Short confirmation dialog that dismisses itself one second after showing, through a Handler on
 * the calling thread's looper.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.os.Handler

class DialogSaved(context: Context) : Dialog(context, R.style.NoBorderDialogTheme) {

    fun showDialog() {
        setContentView(R.layout.dialog_saved)
        setTitle(R.string.app_name)

        show()
        Handler().postDelayed({ dismiss() }, 1000)
    }
}
