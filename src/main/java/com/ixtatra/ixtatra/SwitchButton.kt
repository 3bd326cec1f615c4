/*
 * A two-state image button that swaps between an "on" and an "off" drawable on each click and can
 * draw a line of text centred over it, coloured by state. XML attributes supply the drawables, the
 * initial state, the group, the unset rule and the text style. Buttons that share a non-empty
 * group are registered with the application object. When a click turns one of them on, each other
 * member is switched off through update, and their listeners get byUser false. The clicked
 * button's own listener gets true, while setState changes the state without calling any listener.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

class SwitchButton : AppCompatImageButton {
	private var text = ""
	private var state = false
	private var group = ""
	/**
	 * When false, a click on a button that is already on is ignored, so it cannot be switched off
	 * by the user.
	 */
	private var canUnset = true

	private var off: Drawable? = null
	private var on: Drawable? = null
	/**
	 * When true, the state drawable becomes the view background instead of the image content, and
	 * super.onDraw is skipped.
	 */
	private var fullBackground: Boolean = false

	// Custom painting
	private var textColorOn: Int = Color.BLACK
	private var textColorOff: Int = Color.WHITE
	private var textSize: Int = 20
	private val textPaintOn = Paint(Paint.ANTI_ALIAS_FLAG)
	private val textPaintOff = Paint(Paint.ANTI_ALIAS_FLAG)
	/**
	 * Offset subtracted from the vertical centre when drawing text; for example, text bounds from
	 * -15 to 5 give -5, putting the baseline at height/2 + 5.
	 */
	private var fontBaseline = 0f

	private var buttonWidth = 0
	private var buttonHeight = 0

	/**
	 * False makes the next onDraw rebuild both paints; it is reset whenever text or style
	 * attributes change.
	 */
	private var updatedPaints = false

	private var switchListener: ((byUser: Boolean) -> Unit)? = null

	constructor (context: Context) : super(context) {
		initView(context, null)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initView(context, attrs)
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttrs: Int) : super(context, attrs, defStyleAttrs) {
		initView(context, attrs)
	}

	private fun initView(context: Context, attrs: AttributeSet?) {
		initAttributes(context, attrs)

		setBackgroundColor(Color.TRANSPARENT)

		// Runs after initAttributes so that on, off, state and fullBackground are already loaded.
		updateBackground()

		// Default.
		if (!fullBackground) {
			scaleType = ImageView.ScaleType.FIT_CENTER
		}

		setOnClickListener {
			if (state && !canUnset)
				return@setOnClickListener

			// Toggle state.
			state = !state
			updateBackground()

			// Only switching on propagates; switching off leaves the rest of the group untouched,
			// so a group can end with no button on.
			if (state && group.isNotEmpty()) {
				// Inform others in the group that we're on.
				val buttonsList = (context.applicationContext as IxtatraApplication).getSwitchButtonsList(group)
				for (button in buttonsList) {
					if (button != this)
						// update does not notify the group again, so this loop cannot bounce back
						// to this button.
						button.update(false, false)
				}
			}

			// User event.
			switchListener?.invoke(true)
		}
	}

	private fun initAttributes(context: Context, attrs: AttributeSet?) {
		val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton, 0, 0)

		try {
			group = typedArray.getString(2) ?: ""
			setGroup(group)

			on = typedArray.getDrawable(4)
					?: ContextCompat.getDrawable(context, R.drawable.blank)
			off = typedArray.getDrawable(3)
					?: ContextCompat.getDrawable(context, R.drawable.blank)
			state = typedArray.getBoolean(5, false)
			fullBackground = typedArray.getBoolean(1, false)
			canUnset = typedArray.getBoolean(0, true)

			// Text over buttons.
			text = typedArray.getString(6) ?: ""
			textColorOn = typedArray.getColor(8, Color.BLACK)
			textColorOff = typedArray.getColor(7, Color.WHITE)
			textSize = typedArray.getDimensionPixelSize(9, textSize)
			updatedPaints = false
		} finally {
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			typedArray.recycle()
		}
	}

	private fun createPaint() {
		// Draw text.
		textPaintOn.color = textColorOn
		textPaintOn.textSize = textSize.toFloat()
		textPaintOn.textAlign = Paint.Align.CENTER

		textPaintOff.color = textColorOff
		textPaintOff.textSize = textSize.toFloat()
		textPaintOff.textAlign = Paint.Align.CENTER

		// Center text vertically.
		val rect = Rect()
		textPaintOn.getTextBounds(text, 0, text.length, rect)
		// Bounds are measured with the on paint only; both paints share a size, so the same offset
		// serves the off text.
		fontBaseline = rect.exactCenterY()

		updatedPaints = true
	}

	fun setSwitchListener(listener: (byUser: Boolean) -> Unit) {
		switchListener = listener
	}

	// Update the switch state without notifying the listener.
	fun setState(state: Boolean) {
		this.state = state
		updateBackground()
	}

	fun setText(text: String) {
		this.text = text
		updatedPaints = false
		invalidate()
	}

	/**
	 * Moves this button from its old group to the new one in the application's registry, and does
	 * nothing unless the application context is an IxtatraApplication.
	 */
	private fun setGroup(group: String) {
		if (context.applicationContext is IxtatraApplication) {
			val application = (context.applicationContext as IxtatraApplication)

			// Remove the existing group.
			if (this.group.isNotEmpty())
				application.deleteSwitch(this.group, this)

			this.group = group

			// Assign this button to the given group.
			if (this.group.isNotEmpty())
				application.addSwitch(group, this)
		}
	}

	override fun onDraw(canvas: Canvas) {
		// Draw background/foreground.
		if (!fullBackground)
			super.onDraw(canvas)

		// Draw text.
		if (text.isNotEmpty()) {
			if (!updatedPaints)
				createPaint()

			if (state)
				// The x coordinate is the centre because both paints use Paint.Align.CENTER.
				canvas.drawText(text, buttonWidth / 2f, buttonHeight / 2f - fontBaseline, textPaintOn)
			else if (!state)
				canvas.drawText(text, buttonWidth / 2f, buttonHeight / 2f - fontBaseline, textPaintOff)
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)

		// Did we already measure this?
		if (buttonWidth > 0)
			return

		buttonWidth = measuredWidth
		buttonHeight = measuredHeight

		updateWidthHeight()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		buttonWidth = w
		buttonHeight = h
		super.onSizeChanged(w, h, oldw, oldh)

		updateWidthHeight()
	}

	private fun updateWidthHeight() {
		if (fullBackground)
			// In full-background mode the offset comes from font metrics instead of text bounds;
			// for example, ascent -20 and descent 5 give -15, and integer halving gives -7.
			fontBaseline = ((textPaintOn.ascent() + textPaintOn.descent()).roundToInt() / 2).toFloat()

		// Bitmaps need their size to fit here.
		var bitmap = on
		if (bitmap is BitmapDrawable)
			// Rebuilt from Utility.drawableToBitmap at buttonWidth by buttonHeight, so the bitmap
			// matches the current view size.
			on = BitmapDrawable(context.resources, Utility.drawableToBitmap(bitmap!!, buttonWidth, buttonHeight))

		bitmap = off
		if (bitmap is BitmapDrawable)
			off = BitmapDrawable(context.resources, Utility.drawableToBitmap(bitmap!!, buttonWidth, buttonHeight))

		updateBackground()
		invalidate() // Redraw.
	}

	private fun updateBackground() {
		if (fullBackground)
			background = if (state) on else off
		else
			setImageDrawable(if (state) on else off)
	}

	/**
	 * Returns early when nothing changes, so the listener fires only on a real state change.
	 */
	private fun update(state: Boolean, userEvent: Boolean) {
		if (this.state == state)
			return

		this.state = state
		updateBackground()

		switchListener?.invoke(userEvent)
	}
}
