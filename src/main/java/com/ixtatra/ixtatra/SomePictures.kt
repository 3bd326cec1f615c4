/*
 * Shows one of up to eight drawables, chosen by an integer position between a minimum and a
 * maximum, all taken from XML attributes. The start position defaults to max. select clamps a
 * position to the range and maps it to a drawable. The view gets a transparent background and
 * FIT_CENTER scaling.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

class SomePictures : AppCompatImageView {
    private val backgrounds: MutableList<Drawable> = ArrayList()
    private var current = 0
    private var max = 0
    private var min = 0

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defaultStyle: Int) : super(
        context,
        attrs,
        defaultStyle
    ) {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttributes(context, attrs)
        select(current)
        setBackgroundColor(Color.TRANSPARENT)
        scaleType = ScaleType.FIT_CENTER
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.SomePictures, 0, 0)
        try {
            min = array.getInteger(2, min)
            max = array.getInteger(1, max)
            current = array.getInteger(0, max)
            // Slots 3 to 10 hold the pictures. An unset slot gives null and is skipped, so later
            // pictures move down and the list has no gaps.
            addPicture(array, 3)
            addPicture(array, 4)
            addPicture(array, 5)
            addPicture(array, 6)
            addPicture(array, 7)
            addPicture(array, 8)
            addPicture(array, 9)
            addPicture(array, 10)
        } finally {
            array.recycle()
        }
    }

    private fun addPicture(attr: TypedArray, resource: Int) {
        val drawable = attr.getDrawable(resource)
        drawable?.let { backgrounds.add(it) }
    }

    fun select(current: Int) {
        var current = current
        if (current > max) current = max
        if (current < min) current = min
        this.current = current
        val size = backgrounds.size
        // With exactly one picture per position, the index is the offset from min: for min 1 and
        // max 4 with four pictures, position 3 picks index 2.
        if (max - min + 1 == size) {
            setImageDrawable(backgrounds[current - min])
        } else if (size > 0) {
            val den = max.toFloat() - min
            var x = 0
            // When min equals max the scaling is skipped and the first picture is shown.
            if (den != 0f) {
                // The position is scaled onto the list. For min 0 and max 10 with four pictures,
                // position 5 gives round(4*5/10)=2, minus 1, which is index 1. Position 0 gives
                // -1, which is clamped to 0, and position 10 gives index 3.
                x = (size * (current.toFloat() - min) / den).roundToInt()
                x -= 1
            }
            if (x < 0) x = 0 else if (x >= size) x = size - 1
            setImageDrawable(backgrounds[x])
        }
    }
}
