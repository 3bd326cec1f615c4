/*
 * Dialog for entering one numeric measure and an optional description, typed through a
 * CustomKeyboard inside the dialog instead of the system keyboard. The init block builds and wires
 * every view and then shows the dialog, and onWindowFocusChanged finishes focus handling when the
 * window first gets focus. Accept hands the results to the caller, while decline either resets the
 * value or hands off to the delete callback.
 */
package com.ixtatra.ixtatra

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

/**
 * Shows itself as soon as it is constructed. The accept callback receives the parsed measure, the
 * description and a flag comparing it with the description given at open.
 */
class DialogMeasure(context: Context,
                    defaultValue: Double,
                    oldDescription: String,
                    onMeasureListener: ((Double, String, Boolean) -> (Unit))?,
                    onDeleteListener: (() -> (Unit))?) :
    Dialog(context, R.style.NoBorderNoFloatDialogTheme) {

    private val measure: EditText?
    private var description: EditText? = null
    /**
     * Placeholder shown when no description is passed in; it stays empty otherwise, so a real
     * description is not taken for the placeholder.
     */
    private var defaultDescription = ""
    private var saveText = ""
    private var firstTime = true

    init {
        setContentView(R.layout.dialog_measure)
        setTitle(R.string.app_name)

        measure = findViewById<EditText>(R.id.measure).apply {
            setText(Utility.doubleToString(defaultValue))
            val customKeyboard = this@DialogMeasure.findViewById<CustomKeyboard>(R.id.custom_keyboard)

            selectAll()
            // TYPE_NULL keeps the system keyboard from opening, while the raw number type and the
            // input connection handed to CustomKeyboard let that keyboard edit the field.
            inputType = InputType.TYPE_NULL
            setRawInputType(InputType.TYPE_CLASS_NUMBER)
            setTextIsSelectable(true)

            customKeyboard.setInputConnection(onCreateInputConnection(EditorInfo()))
        }

        findViewById<ImageView>(R.id.decline)
            .setOnClickListener{
                // Without a delete callback the button only resets the field to the zero text and
                // selects it, so the next key replaces it.
                if (onDeleteListener == null)
                    measure?.apply {
                        setText(R.string.zeroMeasure)
                        selectAll()
                    }
                else {
                    onDeleteListener.invoke()
                    dismiss()
                }
            }

        findViewById<ImageView>(R.id.accept).setOnClickListener{
            dismiss()
            if (onMeasureListener != null)
                description?.let {
                    var descriptionText = it.text.toString()
                    // An untouched placeholder is reported as an empty description: opened with ""
                    // and left as is, the callback gets "" and false for the changed flag.
                    if (descriptionText == defaultDescription)
                        descriptionText = ""
                    onMeasureListener(
                        Utility.stringToDouble(measure?.text.toString()),
                        descriptionText,
                        saveText != descriptionText
                    )
                }
        }

        description = findViewById<EditText>(R.id.description).apply {
            if (oldDescription.isEmpty()) {
                defaultDescription = context.getString(R.string.description)
                setText(defaultDescription)
                saveText = oldDescription
            } else {
                setText(oldDescription)
                saveText = oldDescription
            }
        }

        show()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {

        super.onWindowFocusChanged(hasFocus)

        // Only the first focus change selects the value and hides the soft keyboard, once right
        // away and again after 200 ms.
        if (firstTime)
            measure?.let {
                val app = context.applicationContext as IxtatraApplication
                it.selectAll()
                it.requestFocus()
                it.postDelayed({ app.hideKeyboard(this) }, 200)
                app.hideKeyboard(this)
            }
        firstTime = false
    }
}
