/*
 * Builds a four-row grid of equal-width buttons from KEYS when inflated and sends every click
 * through press. Press writes to whatever InputConnection was last given to setInputConnection, so
 * until one is set, or after null is passed, key presses do nothing.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.LinearLayout

/**
 * Numeric keypad: its keys type digits and the decimal point into the given input connection, and
 * its last key deletes backwards.
 */
class CustomKeyboard : LinearLayout {
    private var inputConnection: InputConnection? = null

    /**
     * The only constructor takes an AttributeSet, which is the form used when the keypad is
     * inflated from layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    private fun initView() {
        orientation = VERTICAL
        // Each inner array of KEYS becomes one horizontal row, and width 0 with weight 1 splits a
        // row evenly, so each of the three keys takes a third.
        for (row in KEYS) {
            val line = LinearLayout(context)
            for (key in row) {
                val button = Button(context)
                button.text = key
                button.setOnClickListener { press(key) }
                line.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setInputConnection(inputConnection: InputConnection?) {
        this.inputConnection = inputConnection
    }

    private fun press(key: String) {
        val connection = inputConnection ?: return
        if (key != DELETE) {
            // Typing replaces the selected text, if any.
            connection.commitText(key, 1)
        } else if (connection.getSelectedText(0).isNullOrEmpty()) {
            connection.deleteSurroundingText(1, 0)
        } else {
            // Committing an empty string replaces the selection, so delete removes all the
            // selected text rather than one character.
            connection.commitText("", 1)
        }
    }

    companion object {
        private const val DELETE = "⌫"
        private val KEYS = arrayOf(
            arrayOf("1", "2", "3"), arrayOf("4", "5", "6"), arrayOf("7", "8", "9"), arrayOf(".", "0", DELETE)
        )
    }
}
