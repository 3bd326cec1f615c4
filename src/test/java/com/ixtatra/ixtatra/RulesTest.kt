/*
 * Tests small rules by calling the code directly: number parsing and printing, plan undo and its
 * backup stack, snapping and straightening of points, corner clipping in the rounded image view,
 * dp scaling of caption attributes, and SomePictures choosing one of four drawables by value. Only
 * the view tests build views, and none of them starts a form.
 */
package com.ixtatra.ixtatra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.util.Locale

class RulesTest : AppTest() {

    @Test
    fun numbersParseWithCommasAndStrayCharactersAndPrintWithoutZeroDecimals() {
        // The US locale keeps the expected strings' decimal dot the same on any machine.
        Locale.setDefault(Locale.US)
        // A comma reads as a decimal point and trailing text is ignored, while two dots make the
        // text unreadable and give 0.
        assertEquals(12.5, Utility.stringToDouble("12,5 kg"), 0.0)
        assertEquals(0.0, Utility.stringToDouble("1.2.3"), 0.0)
        assertEquals(0.0, Utility.stringToDouble(null), 0.0)
        assertEquals(3, Utility.stringToInt("2,5"))
        assertEquals(-2, Utility.stringToInt("-2.7"))
        assertEquals(0, Utility.stringToInt("x"))
        // Whole numbers print with no decimals, and other values print with three.
        assertEquals("2", Utility.doubleToString(2.0))
        assertEquals("2.500", Utility.doubleToString(2.5))
        assertEquals("0.125", Utility.floatToString3(0.125f))
    }

    @Test
    fun undoStepsBackAndIdenticalBackupsAreNotStacked() {
        val plan = GalleryElement(app, Gallery.Type.DRAW_PLAN)
        val line = GalleryDraw(1.0, 1.0, GalleryDraw.Type.LINE, "")
        plan.add(line)
        line.setB(50.0, 1.0)
        plan.addBackup()
        plan.addBackup()
        line.setB(90.0, 1.0)
        // The first undo restores the backed-up 50, and the second the empty plan from before add,
        // so the repeated backup was stored once. A third undo with nothing left changes nothing.
        plan.undo()
        assertEquals(50.0, plan.draws.galleryDraws.single().b.x, 0.0)
        plan.undo()
        assertEquals(0, plan.draws.galleryDraws.size)
        plan.undo()
        assertEquals(0, plan.draws.galleryDraws.size)
    }

    @Test
    fun pointsSnapToNearbyEndsAndNearlyStraightLinesAreStraightened() {
        val plan = GalleryElement(app, Gallery.Type.DRAW_PLAN)
        val first = GalleryDraw(10.0, 10.0, GalleryDraw.Type.LINE, "")
        first.setB(100.0, 10.0)
        plan.add(first)
        // The nearest end within reach, never the moved point itself.
        assertSame(first.b, plan.searchNearestPoint(null, 105.0, 12.0))
        // Passing first.b as the point being moved leaves it out, and no other end is nearby.
        assertNull(plan.searchNearestPoint(first.b, 105.0, 12.0))
        assertNull(plan.searchNearestPoint(null, 300.0, 300.0))
        // (50, 15) is 5 off the middle of the line, so the line itself is found.
        assertSame(first, plan.searchGalleryDraw(50.0, 15.0))
        // Near its a end at (10, 10), selectPoint returns that end of the given draw.
        assertSame(first.a, plan.selectPoint(first, 12.0, 10.0))

        val second = GalleryDraw(300.0, 300.0, GalleryDraw.Type.LINE, "")
        second.setB(400.0, 304.0)
        // With a limit of 10, an end whose y differs from a by 4 is levelled to a.y, one whose x
        // differs by 3 takes a.x, and one 50 and 40 off stays where it is.
        second.correctHorizon(second.b, 10.0)
        assertEquals(300.0, second.b.y, 0.0)
        second.setB(303.0, 400.0)
        second.correctHorizon(second.b, 10.0)
        assertEquals(300.0, second.b.x, 0.0)
        second.setB(350.0, 340.0)
        second.correctHorizon(second.b, 10.0)
        assertEquals(listOf(350.0, 340.0), listOf(second.b.x, second.b.y))

        // A moved point lines up with the closer axis of another draw's ends.
        val moved = Vertex(98.0, 200.0)
        plan.correctHorizon(moved)
        // x 98 is 2 from first.b.x, while y 200 is far from the y of every end, so only x changes.
        assertEquals(100.0, moved.x, 0.0)
    }

    @Test
    fun roundedPicturesClipTheCornersOfTheirLatestMeasuredSize() {
        val view = RoundedCornerImageView(app)
        view.setImageBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        val wrap = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST)
        // The view is measured exactly at 100, then at most 200, and laid out at 50x50. The centre
        // stays red and the bottom-right corner pixel is clipped away.
        view.measure(wrap, wrap)
        view.layout(0, 0, 50, 50)
        val drawn = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(drawn))
        assertEquals(Color.RED, drawn.getPixel(25, 25))
        assertEquals(Color.TRANSPARENT, drawn.getPixel(49, 49))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun captionMarginsAndFixedWidthAreScaledOnceAndKeepTheirConstraints() {
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.top_c_margin_start, "8dp")
            .addAttribute(R.attr.top_k_fixed_width, "100dp").build()
        val caption = TextOverPicture(app, attributes).findViewById<TextView>(R.id.caption)
        // At xhdpi one dp is two pixels, so the 8dp start margin shows as left padding 16 and the
        // 100dp fixed width as 200, each scaled once.
        assertEquals(16, caption.paddingLeft)
        val params = caption.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(200, params.width)
        // The caption stays tied to the parent's top.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.topToTop)
    }

    @Test
    fun somePicturesScalesTheValueOntoThePictures() {
        val pictures = listOf("ic_menu", "ic_close", "ic_help", "ic_move")
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.sp_b_max, "10")
        pictures.zip(listOf(R.attr.sp_d_picture1, R.attr.sp_e_picture2, R.attr.sp_f_picture3, R.attr.sp_g_picture4))
            .forEach { (name, attribute) -> attributes.addAttribute(attribute, "@drawable/$name") }
        val view = SomePictures(app, attributes.build())
        // Finds the shown drawable by comparing constant states with each named resource; first
        // throws if none matches.
        fun shown() = pictures.first { view.drawable.constantState == app.getDrawable(app.resources.getIdentifier(it, "drawable", app.packageName))!!.constantState }
        // Without a current value the view starts at max.
        assertEquals("ic_move", shown())
        // Half the max, 5, shows the second picture, and a negative value shows the first.
        view.select(5)
        assertEquals("ic_close", shown())
        view.select(-3)
        assertEquals("ic_menu", shown())
    }
}
