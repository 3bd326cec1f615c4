/*
 * Measures a LinearLayout so that its width and height follow the ratio cx:cy read from XML
 * attributes. Zero ratio values become 1. Fixed-side flags choose which side keeps its given size
 * while the other side is derived from the ratio; with neither flag set, the side too small for
 * the ratio is enlarged. onMeasure rewrites both measure specs and passes them to LinearLayout,
 * which measures the children.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.LinearLayout

class SquareLayout : LinearLayout {
    private var cx = 0
    private var cy = 0
    private var cxFixed = false
    private var cyFixed = false

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defaultStyle: Int) : super(
        context,
        attrs,
        defaultStyle
    ) {
        initAttributes(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.SquareLayout, 0, 0)
        try {
            cx = array.getInt(0, 1)
            cy = array.getInt(2, 1)
            if (cx == 0) cx = 1
            if (cy == 0) cy = 1
            cxFixed = array.getBoolean(1, false)
            cyFixed = array.getBoolean(3, false)
            // With both flags set, the width counts as fixed and the height is derived from it.
            if (cxFixed && cyFixed) cyFixed = false
        } finally {
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        if (cx == cy) {
            // For a square ratio the packed specs are compared as plain ints, so the mode bits
            // count too. The larger spec is copied whole to both sides, and the fixed flags play
            // no part.
            if (widthMeasureSpec < heightMeasureSpec) {
                widthMeasureSpec = heightMeasureSpec
            } else {
                heightMeasureSpec = widthMeasureSpec
            }
        } else {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            var width = MeasureSpec.getSize(widthMeasureSpec)
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            var height = MeasureSpec.getSize(heightMeasureSpec)
            val kWH = cy.toDouble() / cx
            if (cxFixed) height = (width * kWH).toInt() else if (cyFixed) width =
                (height / kWH).toInt() else {
                // With cx 2, cy 1, width 300 and height 200, kW is 150, which is below 200. Width
                // then becomes 200 / 0.5 = 400, giving 400 by 200.
                val kW = width * kWH
                if (kW < height) width = (height / kWH).toInt() else height = kW.toInt()
            }
            // Each side keeps its original mode; only the sizes change, truncated by toInt.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, heightMode)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
