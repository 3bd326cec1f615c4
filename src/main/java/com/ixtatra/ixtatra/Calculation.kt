/*
 * Models one row of a calculation sheet. Input rows hold a number set through setValue. Rows built
 * with a listener are result rows, and they compute their value from the inputs. All rows of a
 * sheet share one list, and a result row passes the values of every non-result row, in list order,
 * to its listener. The input count is taken when a row is built, so recalcInputCount must run
 * again after the list changes.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

class Calculation {
    /**
     * Shared by all rows of a sheet; each row reads the others' result flag and value through it.
     */
    private var list: ArrayList<Calculation>? = null
    /**
     * Sizes the array that result() builds, so it must match the list's current input rows.
     */
    private var inputCount: Int = 0

    enum class Type {
        PAINTER,
        AREA,
        VOLUME,
        PYTHAGORAS1,
        PYTHAGORAS2,
        PYTHAGORAS3
    }

    private var result: Boolean = false
    private var divider: Boolean = false
    private var titleText: String? = null
    private var powerText: String? = null
    /**
     * Takes the input values and their count and returns the computed value; whether it is present
     * decides if the row is a result.
     */
    private var onCalculateListener: ((DoubleArray?, Int) -> Double)? = null

    var image: Drawable? = null
        private set
    private var value: Double = 0.0
    var isEditMode = false


    // Counts the input (non-result) entries of the list into inputCount
    fun recalcInputCount() {
        inputCount = 0
        list?.forEach {
            if (!it.result) {
                inputCount++
            }
        }
    }


    private fun initialize(context: Context, imageID: Int, title: String, power: Int, divider: Boolean, list : ArrayList<Calculation>, onCalculateListener: ((DoubleArray?, Int) -> Double)?) {
        // An imageID of 0 falls back to the blank calculation drawable.
        image = if (imageID == 0) ContextCompat.getDrawable(context, R.drawable.calculations_blank)
        else ContextCompat.getDrawable(context, imageID)
        this.title = title
        // A power of 1 or less gives an empty text, so plain values show no exponent.
        this.powerText = if (power <= 1) "" else Utility.intToString(power)

        result = onCalculateListener != null
        this.divider = divider
        this.list = list
        // Counts only the rows already in the list; rows added later need another recalcInputCount
        // call.
        recalcInputCount()
        this.onCalculateListener = onCalculateListener
    }

    constructor(context: Context, imageID : Int, title : String, power : Int, divider : Boolean, list : ArrayList<Calculation>, onCalculateListener: ((DoubleArray?, Int) -> Double)?) {
        initialize(context, imageID, title, power, divider, list, onCalculateListener)
    }

    constructor(context: Context, imageID : Int, titleID : Int, power : Int, divider : Boolean, list : ArrayList<Calculation>, onCalculateListener: ((DoubleArray?, Int) -> Double)?) {
        initialize(context, imageID, if (titleID == 0) "" else context.resources.getString(titleID), power, divider, list, onCalculateListener)
    }

    fun setNotDivider() {
        divider = false
    }

    fun setValue(value: Double) {
        this.value = value
    }

    var title: String
        get() = titleText ?: ""
        set (value) {
            titleText = value
        }

    val power: String
        get() = powerText ?: ""

    val isResult: Boolean
        get() {
            return result
        }

    val isDivider: Boolean
        get() {
            return divider
        }

    fun switchEditMode() {
        isEditMode = !isEditMode
    }

    fun resultString() : String {
        return Utility.doubleToString(result())
    }

    /**
     * A result row copies each input row's value in list order: inputs 3.0 and 4.0 give [3.0, 4.0]
     * with count 2, and no inputs give null. An input row returns its stored value. If the list
     * holds more inputs than inputCount, the copy runs past the array's end and throws.
     */
    fun result() : Double {
        val parameters : DoubleArray? = if (result) {
            if (inputCount == 0)
                null
            else {
                var index = 0
                val array = DoubleArray(inputCount)
                list?.forEach {
                    if (!it.result) {
                        array[index++] = it.value
                    }
                }
                array
            }
        } else null
        return if (result) {
            calculate(parameters)
        } else value
    }

    /**
     * Falls back to 0.0 when no listener is set.
     */
    private fun calculate(values : DoubleArray?)  : Double {
        onCalculateListener?.invoke(values, inputCount)?.apply {
            return this
        }
        return 0.0
    }
}
