/*
 * Compound view that inflates one of two image-and-caption layouts into itself and styles it from
 * XML attributes. Every constructor runs initAttributes. It reads the styled attributes, picks the
 * layout, keeps the picture, caption and inner layout, and applies the drawable, caption text,
 * padding, text size, color and image size. The public methods afterwards only forward to those
 * stored children, so they do nothing if setup failed before the children were found.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class CustomImage : ConstraintLayout {
    private var layout: LinearLayout? = null
    private var picture: ImageView? = null
    private var caption: TextView? = null

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    /**
     * Clicks go to the three children rather than to this container, so a tap on the picture, the
     * caption or the inner layout reaches the same listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        picture?.setOnClickListener(l)
        caption?.setOnClickListener(l)
        layout?.setOnClickListener(l)
    }

    fun setImageDrawable(drawable: Drawable?) {
        picture?.setImageDrawable(drawable)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.CustomImage,
            0, 0
        )

        try {
            // Index 6 picks the arrangement: true inflates up_image and pads the caption's top,
            // false inflates left_image and pads its left edge.
            val caption_up = typedArray.getBoolean(6, false)
            val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(if (caption_up) R.layout.up_image else R.layout.left_image, this)
            picture = view.findViewById(R.id.picture)
            val localCaption = view.findViewById<TextView>(R.id.caption)
            caption = localCaption
            layout = view.findViewById(R.id.layout)

            val drawable = typedArray.getDrawable(0)
            setImageDrawable(drawable)

            val padding = typedArray.getDimensionPixelSize(2, 0)
            if (caption_up) {
                localCaption.setPadding(0, padding, 0, 0)
            } else {
                localCaption.setPadding(padding, 0, 0, 0)
            }

            val text = typedArray.getString(3)
            localCaption.text = text ?: ""

            val textSize = typedArray.getDimensionPixelSize(5, 0)
            // A size of 0, the fallback when the attribute is absent, keeps the caption's text
            // size from the inflated layout.
            if (textSize != 0)
                localCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

            val textColor = typedArray.getColor(4,
                Utility.getColor(this.context, R.color.colorMenu))
            localCaption.setTextColor(textColor)

            val imageSize = typedArray.getDimensionPixelSize(1, 0)
            // The size is written only when the picture has LinearLayout params, and with no value
            // given both sides become 0.
            val lp = picture?.layoutParams as? LinearLayout.LayoutParams
            lp?.width = imageSize
            lp?.height = imageSize
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // release the TypedArray so that it can be reused.
            typedArray.recycle()
        }
    }
}
