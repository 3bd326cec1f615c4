/*
 * Shows an image clipped to a rounded rectangle the size of the view. The corner radius comes from
 * the first attribute of the RoundedCornerImageView styleable and defaults to 20 pixels. Each
 * onMeasure rebuilds the clip path for the new size, and onDraw applies that path before the image
 * is drawn.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class RoundedCornerImageView : AppCompatImageView {
    private val path = Path()
    private val rect = RectF()
    private var radius = 20f

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defaultStyle: Int) : super(
        context,
        attrs,
        defaultStyle
    ) {
        initAttributes(context, attrs)
    }

    /**
     * Every constructor calls this method. When attrs is null or the attribute is unset,
     * getDimension returns the fallback, so the radius stays at its default. When the attribute is
     * set, dp or sp values are converted to pixels.
     */
    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, 0, 0)
        try {
            radius = array.getDimension(0, radius)
        } finally {
            array.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        val height = measuredHeight

        // This indexed assignment calls RectF.set(left, top, right, bottom) with the measured
        // size. The path is emptied first, so only the latest measure clips.
        rect[0f, 0f, width.toFloat()] = height.toFloat()
        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CCW)
    }

    override fun onDraw(canvas: Canvas) {
        // View.draw paints the background before it calls onDraw, so only the drawable content is
        // clipped and the background is not.
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
