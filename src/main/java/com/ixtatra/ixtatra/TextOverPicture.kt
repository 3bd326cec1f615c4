package com.ixtatra.ixtatra

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Picture with a caption on top, inflated from text_over_picture. The caption is styled from this
 * view's attributes.
 */
class TextOverPicture : ConstraintLayout {
	private var picture: ImageView? = null
	private var caption: TextView? = null

	constructor(context: Context) : super(context) {
		initAttributes(context, null)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initAttributes(context, attrs)
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttrs: Int) : super(context, attrs, defStyleAttrs) {
		initAttributes(context, attrs)
	}

	/**
	 * The children take the clicks, so the listener goes to them and is never set on the layout
	 * itself.
	 */
	override fun setOnClickListener(listener: OnClickListener?) {
		// Forward the click listener to the individual views.
		picture?.setOnClickListener(listener)
		caption?.setOnClickListener(listener)
	}

	private fun initAttributes(context: Context, attrs: AttributeSet?) {
		val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TextOverPicture, 0, 0)

		try {
			// Inflate layout and get all views we will use here.
			val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			// Passing this as root attaches the inflated children to this layout.
			val view: View = inflater.inflate(R.layout.text_over_picture, this)
			picture = view.findViewById(R.id.picture)
			caption = view.findViewById<TextView>(R.id.caption)
			if (caption == null)
				// Without a caption nothing is styled, but finally still recycles the array.
				return

			// Picture.
			val pictureSource = typedArray.getDrawable(4)
			if (pictureSource != null)
				picture?.setImageDrawable(pictureSource)

			// Margin.
			val marginStart = typedArray.getDimensionPixelSize(2, 0)
			// The four margins, already in pixels, end up as caption padding, not layout margins.
			val marginEnd = typedArray.getDimensionPixelSize(1, 0)
			val marginTop = typedArray.getDimensionPixelSize(3, 0)
			val marginBottom = typedArray.getDimensionPixelSize(0, 0)

			// Fixed width, we'll let it wrap content otherwise.
			val fixedWidth = typedArray.getDimensionPixelSize(10, 0)
			if (fixedWidth > 0)
				caption!!.layoutParams.width = fixedWidth

			// Gravity.
			val gravityString = typedArray.getString(6)
			// Matching is by substring, but "center" only as a whole word, so "center_vertical"
			// centres one axis. "left" maps to START and "right" to END.
			if (gravityString != null && gravityString.isNotEmpty()) {
				var gravity = 0
				if (gravityString.contains("left"))
					gravity = Gravity.START
				if (gravityString.contains("right"))
					gravity = gravity or Gravity.END
				if (gravityString.contains("top"))
					gravity = gravity or Gravity.TOP
				if (gravityString.contains("bottom"))
					gravity = gravity or Gravity.BOTTOM
				if (gravityString.split("|").contains("center"))
					gravity = gravity or Gravity.CENTER
				if (gravityString.contains("center_horizontal"))
					gravity = gravity or Gravity.CENTER_HORIZONTAL
				if (gravityString.contains("center_vertical"))
					gravity = gravity or Gravity.CENTER_VERTICAL

				// When no keyword matches, the layout's own gravity is kept.
				if (gravity != 0)
					caption!!.gravity = gravity
			}

			// Weight for the text (rather, we'll translate into its typeface).
			val textWeight: String? = typedArray.getString(9)
			if (textWeight != null && textWeight.isNotEmpty()) {
				val weight = when {
					textWeight.contains("bold") && textWeight.contains("italic") -> Typeface.BOLD_ITALIC
					textWeight.contains("bold") -> Typeface.BOLD
					textWeight.contains("italic") -> Typeface.ITALIC
					else -> Typeface.NORMAL
				}

				// If needed, change the weight.
				if (weight != 0)
					// Reached only for bold, italic or both. NORMAL is 0, so any other word keeps
					// the layout's typeface.
					caption!!.typeface = Typeface.defaultFromStyle(weight)
			}

			// Padding around the caption.
			caption!!.setPadding(
					marginStart,
					marginTop,
					marginEnd,
					marginBottom
			)

			// Caption.
			caption!!.text = typedArray.getString(5) ?: ""

			val textSize = typedArray.getDimensionPixelSize(8, 0)
			// A size of 0 keeps the layout's text size. The value is already in pixels, hence
			// COMPLEX_UNIT_PX.
			if (textSize != 0)
				caption!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

			caption!!.setTextColor(typedArray.getColor(7, Utility.getColor(context, R.color.colorMenu)))
		} catch (e: Exception) {
			// Any failure is only logged, leaving the caption partly styled.
			e.printStackTrace()
		} finally {
			typedArray.recycle()
		}
	}
}
