/*
 * Holds one gallery entry, a drawing made over a plan or a photo, and renders, edits, stores and
 * exports it. The draws (lines, dimensions and numbered marks) live in a GalleryDraws. add and
 * addBackup push earlier states onto backups, and undo pops them. draw() maps stored coordinates
 * from the drawWidth/drawHeight reference to the target size, optionally shifted by
 * offsetX/offsetY, and paints everything with Paints built once in initialize. Hit-test helpers
 * find the draw or endpoint near a touch and snap points into alignment. saveToJSON and the JSON
 * constructor use the same keys, while saveGallery, setPhoto and drawPDF move bitmaps between
 * views, storage and PDF pages.
 */
package com.ixtatra.ixtatra

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.print.pdf.PrintedPdfDocument
import android.widget.ImageView

import androidx.core.content.ContextCompat

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.min

class GalleryElement {

    var title = ""

    /**
     * Square thumbnail set by saveGallery, by setPhoto when none exists yet, or decoded from the
     * "preview" JSON key; saveToJSON writes it back as base64.
     */
    var previewBitmap: Bitmap? = null
        private set
    private var fileInGallery = ""
    /**
     * String returned by Utility.saveBitmapToStorage in saveGallery; drawPDF parses it as a Uri,
     * and an empty value means nothing has been saved.
     */
    private var savedGallery = ""
    /**
     * The live draw list. undo swaps in a whole backup object, so callers should re-read this
     * property after an undo instead of keeping an old reference.
     */
    var draws = GalleryDraws()
        private set
    /**
     * Undo stack, newest last. addBackup pushes onto it and undo pops from it.
     */
    private val backups = ArrayList<GalleryDraws>()

    /**
     * Paints are configured once in initialize. Which paint draws which shape is fixed in draw,
     * drawMark, drawBubble and drawArrow.
     */
    private val line = Paint()
    private val lineSelected = Paint()
    private val circle = Paint()
    private val circleArrow = Paint()
    private val bubble = Paint()
    private val bubbleSelect = Paint()
    private val bubbleStroke = Paint()
    private val bubbleText = Paint()
    private val bubbleSmallText = Paint()
    private val markTextNumber = Paint()
    private val markText = Paint()
    private val mark = Paint()


    /**
     * Every constructor assigns this right after initialize. It picks the preview encoding in
     * getBase64FromPreview and the JSON "type" string.
     */
    var type: Gallery.Type
        private set

    /**
     * Pixel thresholds read from dimension resources in initialize. They are compared against raw
     * touch coordinates in the hit-test methods.
     */
    private var searchPointDistance = 0f
    private var nearestPointDistance = 0f
    private var selectPointDistance = 0f
    private var horizontalCorrectDistance = 0f
    private var drawCircleWidth = 0f
    private var drawCircleArrowWidth = 0f
    private var arrowSize = 0f
    private var drawBubbleHeight = 0f
    private var drawBubbleWidth = 0f
    private var drawMarkHeight = 0f
    private var drawMarkTextMargin = 0f

    /**
     * Side length in pixels of the square preview, and the JPEG quality used for PHOTO_SKETCH
     * previews.
     */
    private var previewResolution = 0
    private var jpegQuality = 0

    constructor(context: Context, type: Gallery.Type) {
        this.initialize(context)
        this.type = type
    }

    constructor(context: Context, type: Gallery.Type, fileInGallery:String) {
        this.initialize(context)
        this.type = type
        this.fileInGallery = fileInGallery
    }

    /**
     * Restores an element from saveToJSON output. A missing "type" defaults to "draw_plan", and
     * any other string becomes PHOTO_SKETCH. Missing numeric keys read as 0, so x()/y() then do no
     * scaling and draw() applies no offset.
     */
    constructor(context: Context, json:JSONObject) {
        this.initialize(context)

        var s =json.optString("type", "draw_plan")
        this.type = if(s == "draw_plan") Gallery.Type.DRAW_PLAN else
            Gallery.Type.PHOTO_SKETCH

        this.title = json.optString("title", "")
        val preview = json.optString("preview", "")
        this.getPreviewFromBase64(preview)

        this.fileInGallery = json.optString("file_in_gallery", "")
        this.savedGallery = json.optString("saved_gallery", "")

        this.drawWidth = json.optInt("draw_width")
        this.drawHeight = json.optInt("draw_height")

        this.offsetX = json.optInt("offset_x")
        this.offsetY = json.optInt("offset_y")

        this.draws.loadFromJSON(json.optJSONArray("draws"))
    }


    /**
     * Every constructor calls this first, so the thresholds, paints, previewResolution and
     * jpegQuality are set before any drawing or hit test.
     */
    private fun initialize(context: Context) {

        val res = context.resources

        this.searchPointDistance =
                res.getDimension(R.dimen.search_point_distance)
        this.nearestPointDistance =
                res.getDimension(R.dimen.nearest_point_distance)
        this.selectPointDistance =
                res.getDimension(R.dimen.select_point_distance)
        this.horizontalCorrectDistance =
                res.getDimension(R.dimen.horizontal_correct_distance)

        this.drawCircleWidth = res.getDimension(R.dimen.draw_circle_width)
        this.drawCircleArrowWidth = res.getDimension(R.dimen.draw_arrow_circle_size)

        this.arrowSize = res.getDimension(R.dimen.draw_arrow_size)

        this.drawBubbleHeight = res.getDimension(R.dimen.draw_bubble_height)
        this.drawBubbleWidth = res.getDimension(R.dimen.draw_bubble_width)
        this.drawMarkHeight = res.getDimension(R.dimen.draw_mark_height)
        this.drawMarkTextMargin = res.getDimension(R.dimen.draw_mark_text_margin)


        line.color = ContextCompat.getColor(context, R.color.gallery_line_color)
        line.style = Paint.Style.STROKE
        line.strokeWidth = res.getDimension(R.dimen.draw_line_width)
        line.isAntiAlias = true

        lineSelected.color = ContextCompat.getColor(context, R.color.gallery_line_select_color)
        lineSelected.style = Paint.Style.STROKE
        lineSelected.strokeWidth = res.getDimension(R.dimen.draw_line_width)
        lineSelected.isAntiAlias = true

        circle.color = ContextCompat.getColor(context, R.color.gallery_line_color)
        circle.style = Paint.Style.FILL
        circle.isAntiAlias = true

        circleArrow.color = ContextCompat.getColor(context, R.color.gallery_line_color)
        circleArrow.style = Paint.Style.STROKE
        // circleArrow and bubbleStroke use a fixed 2-pixel stroke rather than a dimension
        // resource, so their width does not follow screen density.
        circleArrow.strokeWidth = 2.0f
        circleArrow.isAntiAlias = true

        bubble.color = ContextCompat.getColor(context, R.color.white)
        bubble.style = Paint.Style.FILL
        bubble.isAntiAlias = true

        bubbleSelect.color = ContextCompat.getColor(context, R.color.bubble_select)
        bubbleSelect.style = Paint.Style.FILL
        bubbleSelect.isAntiAlias = true


        bubbleStroke.color = ContextCompat.getColor(context, R.color.gallery_line_color)
        bubbleStroke.style = Paint.Style.STROKE
        bubbleStroke.strokeWidth = 2.0f
        bubbleStroke.isAntiAlias = true
        bubbleStroke.textSize = 18.0f

        bubbleText.color = ContextCompat.getColor(context, R.color.bubble_text_color)
        bubbleText.style = Paint.Style.FILL
        bubbleText.isAntiAlias = true
        bubbleText.textSize = res.getDimension(R.dimen.draw_bubble_text_size)

        bubbleSmallText.color = ContextCompat.getColor(context, R.color.mark_text_color)
        bubbleSmallText.style = Paint.Style.FILL
        bubbleSmallText.isAntiAlias = true
        bubbleSmallText.textSize = res.getDimension(R.dimen.draw_bubble_small_text_size)

        mark.color = ContextCompat.getColor(context, R.color.mark_color)
        mark.style = Paint.Style.FILL
        mark.isAntiAlias = true

        markText.color = ContextCompat.getColor(context, R.color.mark_text_color)
        markText.style = Paint.Style.FILL
        markText.isAntiAlias = true
        markText.textSize = res.getDimension(R.dimen.draw_mark_text_size)

        markTextNumber.color = ContextCompat.getColor(context, R.color.mark_text_number_color)
        markTextNumber.style = Paint.Style.FILL
        markTextNumber.isAntiAlias = true
        markTextNumber.textSize = res.getDimension(R.dimen.draw_mark_number_text_size)

        this.previewResolution = res.getInteger(R.integer.preview_resolution)
        this.jpegQuality = res.getInteger(R.integer.jpeg_quality)
    }


    /**
     * Builds the saved image: the photo (or white) as background, with the rendered drawing on
     * top. It stores the full image through Utility.saveBitmapToStorage and a square,
     * centre-cropped, scaled copy as previewBitmap. All work happens inside the callback given to
     * Utility.getBitmapFromView, so previewBitmap and savedGallery change only when that callback
     * runs.
     */
    fun saveGallery(activity: Activity, iv: ImageView?, drawView: DrawView) {

        Utility.getBitmapFromView(drawView, activity, ({ drawBitmap  ->

            var b: Bitmap? = null
            // When iv is given, its drawable must be a BitmapDrawable, or the cast throws
            // ClassCastException.
            if (iv != null) {
                b = (iv.drawable as BitmapDrawable).bitmap
            }


            var sideSize = drawBitmap.width
            var offsetX = 0
            var offsetY = 0

            // Picks the centred square for the preview. A 1080x1920 drawing gives sideSize 1080,
            // offsetX 0 and offsetY (1920-1080)/2 = 420.
            if (drawBitmap.width < drawBitmap.height) {
                sideSize = drawBitmap.width
                offsetY = (drawBitmap.height - drawBitmap.width) / 2
            } else {
                sideSize = drawBitmap.height
                offsetX = (drawBitmap.width - drawBitmap.height) / 2
            }

            val bmp = Bitmap.createBitmap(drawBitmap.width, drawBitmap.height, drawBitmap.config)
            val canvas = Canvas(bmp)

            if (b != null) {

                var b_small: Bitmap = b

                var bw = b.width
                var bh = b.height

                // Rescales the photo only when it is larger than the drawing in both dimensions.
                // For a 4000x3000 photo and a 1080x1920 drawing, bw > bh, so the photo becomes
                // 4000 x (1920*4000/3000) = 4000x2560.
                if (bh > drawBitmap.height && bw > drawBitmap.width) {
                    if (bh > bw) {
                        b_small = Bitmap.createScaledBitmap(b, drawBitmap.width * bh / bw, bh, false)
                    } else {
                        b_small = Bitmap.createScaledBitmap(b, bw, drawBitmap.height * bw / bh, false)
                    }
                    bw = b_small.width
                    bh = b_small.height
                }

                var ox = 0
                var oy = 0

                // Centres the photo under the drawing. Continuing the example, ox = (4000-1080)/2
                // = 1460 and oy = (2560-1920)/2 = 320.
                if (bw > drawBitmap.width) {
                    ox = (bw - drawBitmap.width) / 2
                }

                if (bh > drawBitmap.height) {
                    oy = (bh - drawBitmap.height) / 2
                }

                if (drawBitmap.width > 0 && drawBitmap.height > 0 && ox >= 0 && oy >= 0) {

                    // Clamps the crop to the photo, so createBitmap never reads past its right or
                    // bottom edge. A photo smaller than the drawing leaves the rest of bmp
                    // unfilled.
                    val small_w = min(drawBitmap.width, bw - ox)
                    val small_h = min(drawBitmap.height, bh - oy)

                    if (small_w > 0 && small_h > 0) {
                        val crop = Bitmap.createBitmap(b_small, ox, oy, small_w, small_h)
                        canvas.drawBitmap(crop, 0f, 0f, null)
                    }
                }

            } else {
                val back = Paint()
                back.color = Color.WHITE
                back.style = Paint.Style.FILL
                canvas.drawPaint(back)
            }

            // The drawing goes over the background. Only after that is the square cut and scaled,
            // so the preview shows both layers.
            canvas.drawBitmap(drawBitmap, 0f, 0f, null)
            val bm = Bitmap.createBitmap(bmp, offsetX, offsetY, sideSize, sideSize)
            previewBitmap = Bitmap.createScaledBitmap(bm, previewResolution, previewResolution, false)
            savedGallery = Utility.saveBitmapToStorage(activity, bmp, title)
        }))

    }

    /**
     * Restores the most recent backup and removes it from the stack. With an empty stack, the
     * current draws stay unchanged.
     */
    fun undo() {
        if(this.backups.isEmpty()) {
            return
        }

        val index = this.backups.size -1
        this.draws = this.backups[index]
        this.backups.removeAt(index)
    }


    /**
     * Skips the push when the top backup already matches the current draws (isLikeAs), so repeated
     * calls without edits add no duplicate undo steps.
     */
    fun addBackup() {

        val index = this.backups.size-1
        if(index >= 0) {
            if(this.backups[index].isLikeAs(this.draws)) {
                return
            }
        }

        // The backup is a new GalleryDraws built from the current list, so the draws object itself
        // is not what goes on the stack.
        val gd = GalleryDraws(this.draws.galleryDraws)
        this.backups.add(gd)
    }


    /**
     * DRAW_PLAN previews are encoded as PNG at quality 100, other types as JPEG at jpegQuality.
     * With no preview, the result is "", which getPreviewFromBase64 reads back as null.
     */
    private fun getBase64FromPreview():String {
        val previewBitmap = this.previewBitmap
        if(previewBitmap != null) {
            if(this.type == Gallery.Type.DRAW_PLAN) {
                return Utility.encodeToBase64(
                    previewBitmap,
                    Bitmap.CompressFormat.PNG,
                    100
                )
            } else {
                return Utility.encodeToBase64(
                    previewBitmap,
                    Bitmap.CompressFormat.JPEG,
                    this.jpegQuality
                )
            }
        } else {
            return ""
        }
    }


    private fun getPreviewFromBase64(s: String) {
        if(s.length==0) {
            this.previewBitmap = null
        } else {
            this.previewBitmap = Utility.decodeBase64(s)
        }
    }


    /**
     * Writes the same keys the JSON constructor reads, so an element can be stored and restored.
     * drawWidth/drawHeight are saved so that x()/y() can later rescale to a different canvas size.
     */
    fun saveToJSON(): JSONObject {

        val jo: JSONObject = JSONObject()

        jo.put("type", if(this.type == Gallery.Type.DRAW_PLAN) "draw_plan"
        else "photo_sketch" )
        jo.put("title", this.title)
        jo.put("preview", this.getBase64FromPreview())

        jo.put("file_in_gallery", this.fileInGallery)
        jo.put("saved_gallery", this.savedGallery)

        jo.put("draws", this.draws.saveToJSON())

        jo.put("draw_width", this.drawWidth)
        jo.put("draw_height", this.drawHeight)

        jo.put("offset_x", this.offsetX)
        jo.put("offset_y", this.offsetY)

        return jo
    }


    /**
     * Exposes the horizontal_correct_distance dimension to callers as a Double.
     */
    fun getHorizontalCorrectDistance():Double {
        return this.horizontalCorrectDistance.toDouble()
    }

    /**
     * Reference canvas size for the stored draw coordinates. 0 means coordinates are used
     * unscaled.
     */
    private var drawWidth = 0
    private var drawHeight = 0

    /**
     * Translation applied in draw() when the caller does not supply its own matrix.
     */
    public var offsetX = 0
    public var offsetY = 0

    /**
     * Sets the reference size that x()/y() scale from, and that saveToJSON stores.
     */
    fun setDrawDimension(w:Int, h:Int) {
        this.drawWidth = w
        this.drawHeight = h
    }

    fun getSavedGallery()
            :String
    {
        return this.savedGallery
    }

    /**
     * Scales a stored x coordinate by drawWidth/maxX. With drawWidth 1080 and maxX 540, pos 100
     * becomes 200. It is unchanged when the sizes match or drawWidth is 0.
     */
    private fun x(pos:Double, maxX:Int):Float {
        var result = pos
        if(this.drawWidth != maxX && this.drawWidth != 0) {
            result *= (this.drawWidth.toFloat() / maxX.toFloat()).toDouble()
        }

        return result.toFloat()
    }


    /**
     * Same as x() for the vertical axis, using drawHeight and maxY.
     */
    private fun y(pos:Double, maxY:Int):Float {
        var result = pos
        if(this.drawHeight != maxY && this.drawHeight != 0) {
            result *= (this.drawHeight.toFloat() / maxY.toFloat()).toDouble()
        }

        return result.toFloat()
    }



    /**
     * Paints all draws in layers. Arrows, marks and endpoint dots come first, then every line in
     * one drawLines call, then the highlight for the last draw flagged isSelected, and finally the
     * text bubbles on top. When externalMatrix is false and an offset is set, the canvas matrix is
     * replaced by a pure translation and restored at the end. Both checks must stay identical, or
     * save/restore fall out of balance.
     */
    fun draw(canvas: Canvas, maxX:Int, maxY:Int, selectedDraw: GalleryDraw?, externalMatrix: Boolean) {

        var selection: GalleryDraw? = null

        if(!externalMatrix) {
            if(this.offsetX !=0 || this.offsetY != 0) {
                val mtx = Matrix()
                mtx.postTranslate(offsetX.toFloat(), offsetY.toFloat())

                canvas.save()
                canvas.setMatrix(mtx)
            }
        }

        val draws = this.draws.galleryDraws
        // Four floats per draw is an upper bound, because MARK and other types add nothing.
        // lineIndex counts the floats actually filled and is passed as the count to drawLines.
        val lines = FloatArray(draws.size*4)
        var lineIndex = 0

        // draws with a coordinate at this value are skipped
        val emptyPosition = DrawView.OUT_OF_SCREEN

        for (draw in draws) {

            if(draw.isSelected) {
                selection = draw
            }

            val drawType = draw.type
            val a = draw.a
            val b = draw.b


            // A draw with any coordinate within 1e-6 of DrawView.OUT_OF_SCREEN is not rendered at
            // all, in either pass.
            if(abs(a.x - emptyPosition) < 0.000001
                || abs(a.y - emptyPosition) < 0.000001
                || abs(b.x - emptyPosition) < 0.000001
                || abs(b.y - emptyPosition) < 0.000001) {
                continue
            }

            val ax = this.x(a.x, maxX)
            val ay = this.y(a.y, maxY)
            val bx = this.x(b.x, maxX)
            val by = this.y(b.y, maxY)

            when(drawType) {
                GalleryDraw.Type.MARK -> {
                    this.drawMark(canvas, ax, ay, draw)
                    continue
                }
                GalleryDraw.Type.LINE -> {
                    // For a LINE, both endpoints are stored as a segment, and a filled dot is
                    // drawn at each end.
                    lineIndex = saveFloat(lines, lineIndex, ax, ay, bx, by)
                    canvas.drawCircle(ax, ay, this.drawCircleWidth, circle)
                    canvas.drawCircle(bx, by, this.drawCircleWidth, circle)
                }
                GalleryDraw.Type.DIMENSION -> {

                    val edge = Edge(ax.toDouble(), ay.toDouble(), bx.toDouble(), by.toDouble())

                    val len = edge.length()

                    // For a DIMENSION, the stored segment comes from an Edge reshaped with the
                    // same two length calls drawArrow uses for its end dots, so the line lines up
                    // with those dots.
                    edge.setLengthOneFixed(len - (this.arrowSize/2).toDouble())
                    edge.setLengthTwoFixed(len - this.arrowSize.toDouble())

                    lineIndex = saveFloat(lines, lineIndex, edge)

                    drawArrow(canvas
                        , ax
                        , ay
                        , bx
                        , by)

                }
                else -> {}
            }

        }

        if(lineIndex > 0) {
            canvas.drawLines(lines, 0, lineIndex, line)
        }


        if(selection != null) {
            // The highlight is drawn with the lineSelected paint over the already painted lines.
            // Only the last draw flagged isSelected gets it.
            canvas.drawLine(
                x(selection.a.x, maxX),
                this.y(selection.a.y, maxY),
                this.x(selection.b.x, maxX),
                this.y(selection.b.y, maxY),
                this.lineSelected
            )
        }


        // Second pass so that bubbles sit above every line. It covers LINE and DIMENSION only.
        // Here the selected state comes from identity with selectedDraw, not from isSelected.
        for (draw in draws) {
            val drawType = draw.type

            if(drawType == GalleryDraw.Type.LINE
                || drawType == GalleryDraw.Type.DIMENSION) {
                val a = draw.a
                val b = draw.b

                if(abs(a.x - emptyPosition) < 0.000001
                    || abs(a.y - emptyPosition) < 0.000001
                    || abs(b.x - emptyPosition) < 0.000001
                    || abs(b.y - emptyPosition) < 0.000001) {
                    continue
                }

                this.drawBubble(
                    canvas,
                    x(a.x, maxX),
                    y(a.y, maxY),
                    x(b.x, maxX),
                    y(b.y, maxY),
                    draw === selectedDraw,
                    draw.text
                )



            }
        }

        if(!externalMatrix) {
            if(this.offsetX !=0 || this.offsetY != 0) {
                canvas.restore()
            }
        }
    }


    /**
     * Returns the 1-based position of draw among the MARK draws, in list order. For [LINE, MARK,
     * MARK], the last mark gets 2. A draw not found in the list returns "".
     */
    private fun getMarkNumber(draw: GalleryDraw):String {
        val draws = this.draws.galleryDraws
        var number = 1;
        for(iDraw in draws) {

            if (iDraw.type != GalleryDraw.Type.MARK) {
                continue
            }

            if (iDraw === draw) {
                return Utility.intToString(number)
            }

            number++
        }

        return ""
    }



    /**
     * Draws a numbered mark anchored at (ax, ay): a filled dot left of the anchor holding the
     * number, then a tag-shaped box to the right holding the text. It also writes the right end of
     * the tag into draw.b, in the scaled coordinates it was given.
     */
    private fun drawMark(canvas: Canvas, ax: Float, ay: Float, draw: GalleryDraw) {

        val textNumber = this.getMarkNumber(draw)

        // circle
        var radius = this.drawMarkHeight / 2
        var cx = ax - radius
        canvas.drawCircle(cx, ay, radius, circle)
        drawTextCentered(textNumber, cx, ay, markTextNumber, canvas);

        // The box width is 5 margins when there is no text, or the text width plus 3 margins
        // otherwise. With a margin of 4 and text measuring 50, the width is 62, so b.x = ax + 62.
        var bubbleWidth = this.drawMarkTextMargin*5
        val text = draw.text
        if(text.length > 0) {
            bubbleWidth = markText.measureText(text) + this.drawMarkTextMargin * 3
        }

        draw.b.setXY((ax + bubbleWidth).toDouble(), ay.toDouble())

        // The outline is a point at the anchor, widening to the full mark height one radius to the
        // right, then a rectangle bubbleWidth long.
        val path = Path()
        path.moveTo(ax, ay)
        path.lineTo(ax + radius, ay - radius)
        path.lineTo(ax + radius + bubbleWidth, ay - radius)
        path.lineTo(ax + radius + bubbleWidth, ay + radius)
        path.lineTo(ax + radius, ay + radius)
        path.lineTo(ax, ay)

        path.close()

        canvas.drawPath(path, mark)
        drawTextCenterLeft(text, ax + radius + this.drawMarkTextMargin, ay, markText, canvas)
        return
    }


    /**
     * Draws a label box centred on segment a-b, rotated to the segment's direction. When the
     * segment is too short for a full box, the text uses bubbleSmallText and no box is drawn.
     */
    private fun drawBubble(
        canvas: Canvas,
        ax: Float,
        ay: Float,
        bx: Float,
        by: Float,
        isSelected: Boolean,
        text: String
    ) {

        val edge = Edge(ax.toDouble(), ay.toDouble(), bx.toDouble(), by.toDouble())

        val len = edge.length()

        var width = this.drawBubbleWidth
        // The width shrinks to len minus 2 arrows minus 2 bubble heights when the segment is
        // short. With arrowSize 10 and drawBubbleHeight 20, len 100 gives 40. len 50 gives -10,
        // which marks the label as small and flips the width to 10.
        if(width > len - (this.arrowSize * 2).toDouble() - (this.drawBubbleHeight * 2).toDouble()) {
            width = len.toFloat() - this.arrowSize * 2 - this.drawBubbleHeight * 2
        }

        val smallBubble = width <= 0

        if(smallBubble) {
            width = -width
        }

        // oneVertex of the reshaped Edge becomes the box anchor (cx, cy), where the rotation and
        // the box both start.
        edge.setLengthOneFixed(len / 2 + width / 2)
        edge.setLengthTwoFixed(width.toDouble())

        var angle = edge.getAngleOne()
        // Maps the angle into [-π, π). For example, 5π/2 becomes π/2. In that range the second
        // test reduces to angle ≥ π/2, so any direction pointing left, e.g. 3π/4, swaps the
        // points. The rotation therefore stays between -90° and 90°, keeping the text upright.
        val normalizedAngle = angle - Math.floor((angle + Math.PI) / (2 * Math.PI)) * 2 * Math.PI

        if (normalizedAngle <= -Math.PI / 2 || (normalizedAngle >= Math.PI / 2 && normalizedAngle <= (Math.PI * 7.0) / 4.0)) {
            edge.swapPoints()
            angle = edge.getAngleOne()
        }

        // The rotation around (cx, cy) is undone by the matching restore below, so later draws are
        // not rotated.
        canvas.save()

        val cx = edge.oneVertex.x.toFloat()
        val cy = edge.oneVertex.y.toFloat()

        val radius = this.drawBubbleHeight / 2
        canvas.rotate((angle*180/Math.PI).toFloat(), cx, cy)

        // The box runs one radius before the anchor to one radius past width, with rounded ends of
        // that radius on Lollipop and later.
        val rectF = RectF(cx - radius, cy - radius, width + cx + radius, cy + radius)

        if(!smallBubble) {
            // Each branch paints a fill and then a stroke outline on the same rectangle. When
            // selected, both use bubbleSelect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                    rectF,
                    radius,
                    radius,
                    if (isSelected) this.bubbleSelect else this.bubble
                )
                canvas.drawRoundRect(
                    rectF,
                    radius,
                    radius,
                    if (isSelected) this.bubbleSelect else this.bubbleStroke
                )

            } else {
                canvas.drawRect(rectF, if (isSelected) this.bubbleSelect else this.bubble)
                canvas.drawRect(rectF, if (isSelected) this.bubbleSelect else this.bubbleStroke)
            }
        }

        if(text.length > 0) {
            drawTextCentered(
                text,
                cx + width / 2,
                cy,
                if(smallBubble) this.bubbleSmallText else this.bubbleText,
                canvas
            )
        }

        canvas.restore()

    }


    /**
     * Draws the ends of a dimension: a filled arrowhead at each end, then two small open circles
     * on the line. When both points coincide, only two circles at that point are drawn.
     */
    private fun drawArrow(canvas: Canvas,
                          ax:Float,
                          ay:Float,
                          bx:Float,
                          by:Float) {


        if(Math.abs(ax - bx) <= 0.0001f
           && Math.abs(ay - by) <= 0.0001f) {
            canvas.drawCircle(ax, ay, this.drawCircleArrowWidth, this.circleArrow)
            canvas.drawCircle(bx, by, this.drawCircleArrowWidth, this.circleArrow)
            return
        }

        val path = Path()

        // The first arrowhead takes its two outer corners from two copies of the edge, each set to
        // length arrowSize at the a end and turned by +30° and -30° (π/6). The path visits those
        // corners and closes into a filled triangle.
        Edge(
            ax.toDouble(),
            ay.toDouble(),
            bx.toDouble(),
            by.toDouble()
        ).apply {
            this.setLengthOneFixed(this@GalleryElement.arrowSize.toDouble())
            this.rotateOne(Math.PI/6)

            path.moveTo(this.oneVertex.x.toFloat(), this.oneVertex.y.toFloat())
            path.lineTo(this.twoVertex.x.toFloat(), this.twoVertex.y.toFloat())
        }


        Edge(
            ax.toDouble(),
            ay.toDouble(),
            bx.toDouble(),
            by.toDouble()
        ).apply {
            this.setLengthOneFixed(this@GalleryElement.arrowSize.toDouble())
            this.rotateOne(-Math.PI/6)

            path.lineTo(this.twoVertex.x.toFloat(), this.twoVertex.y.toFloat())
            path.lineTo(this.oneVertex.x.toFloat(), this.oneVertex.y.toFloat())
        }



        path.close()
        canvas.drawPath(path, circle)


        // The path is reset and reused for the arrowhead at the b end, built the same way with
        // setLengthTwoFixed and rotateTwo.
        path.reset()

        Edge(
            ax.toDouble(),
            ay.toDouble(),
            bx.toDouble(),
            by.toDouble()
        ).apply{
            this.setLengthTwoFixed(this@GalleryElement.arrowSize.toDouble())
            this.rotateTwo(Math.PI/(-6))

            path.moveTo(this.twoVertex.x.toFloat(), this.twoVertex.y.toFloat())
            path.lineTo(this.oneVertex.x.toFloat(), this.oneVertex.y.toFloat())
        }


        Edge(
            ax.toDouble(),
            ay.toDouble(),
            bx.toDouble(),
            by.toDouble()
        ).apply {
            this.setLengthTwoFixed(this@GalleryElement.arrowSize.toDouble())
            this.rotateTwo(Math.PI/(6))

            path.lineTo(this.oneVertex.x.toFloat(), this.oneVertex.y.toFloat())
            path.lineTo(this.twoVertex.x.toFloat(), this.twoVertex.y.toFloat())
        }


        path.close()
        canvas.drawPath(path, circle)






        // The same length calls as the DIMENSION branch of draw() place the two open circles at
        // the ends of the stored segment.
        val edge = Edge(
            ax.toDouble(),
            ay.toDouble(),
            bx.toDouble(),
            by.toDouble()
        )

        val len = edge.length()
        edge.setLengthOneFixed(len - (this.arrowSize / 2).toDouble())
        edge.setLengthTwoFixed(len - this.arrowSize.toDouble())

        canvas.drawCircle(edge.oneVertex.x.toFloat()
            , edge.oneVertex.y.toFloat()
            , this.drawCircleArrowWidth
            , this.circleArrow)

        canvas.drawCircle(edge.twoVertex.x.toFloat()
            , edge.twoVertex.y.toFloat()
            , this.drawCircleArrowWidth
            , this.circleArrow)
    }


    /**
     * Fills one PDF page: the title in colorPrimaryDark at the top-left, then the saved image 450
     * points wide, starting 20 points down. A 1000x800 image gets h = 450/1000*800 = 360, so its
     * rectangle spans y 20 to 380.
     */
    fun drawPDF(context: Context, pdf: PrintedPdfDocument) {

        val page = pdf.startPage(0)
        val canvas = page.canvas

        if(this.title.length > 0) {
            val pt = Paint()
            pt.color = ContextCompat.getColor(context, R.color.colorPrimaryDark)
            pt.style = Paint.Style.FILL
            pt.textSize = 15f
            canvas.drawText(this.title, 0f, 15f, pt)
        }

        if(this.savedGallery.length > 0) {

            // A load failure only prints the stack trace. The page is still finished, so startPage
            // and finishPage stay paired.
            try {
                val imageUri: Uri = Uri.parse(this.savedGallery)
                val b: Bitmap = Utility.getImagesFromGallery(context, imageUri)

                val w = 450f
                val h = (w / b.width * b.height).toInt()
                canvas.drawBitmap(b, null, RectF(0f, 20f, w, (20+h).toFloat()), null)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


        pdf.finishPage(page)
    }


    private fun isMedia():Boolean {

        return this.fileInGallery.indexOf("content://") == 0
    }


    /**
     * Loads the source image with EXIF rotation, scales it to the view's width keeping its aspect
     * ratio, and shows it center-cropped. It also creates previewBitmap if none exists yet. A
     * failed media load returns early, and any other exception is only printed.
     */
    fun setPhoto(context: Context, imageView: ImageView) {

        var b: Bitmap
        try {

            if (this.isMedia()) {

                try {
                    b = Utility.getImagesFromGallery(
                        context,
                        Uri.parse(this.fileInGallery)
                    )
                    b = ExifUtil.rotateBitmap(this.fileInGallery, b)

                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return
                }

            } else {
                b = BitmapFactory.decodeFile(this.fileInGallery)
                b = ExifUtil.rotateBitmap(this.fileInGallery, b)
            }

            val iw = imageView.width
            val ih = imageView.height

            val b_w = b.width
            val b_h = b.height


            // A landscape bitmap makes the current activity, taken from IxtatraApplication,
            // request landscape orientation unless the screen is already landscape.
            if (b_w > b_h) {
                val resources: Resources = context.resources
                val config: Configuration = resources.configuration
                if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                    val activity = (context.applicationContext as IxtatraApplication).getCurrentActivity()
                    if (activity != null) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    }
                }
            }


            // Width and height are 0 before the view is laid out, and then the bitmap is used at
            // its own size. With iw 1080 and a 4000x3000 bitmap, the result is 1080x810.
            if ((iw > 0 && ih > 0)) {
                val fixed = Bitmap.createScaledBitmap(b, iw, b_h * iw / b_w, false)
                b = fixed
            }


            // A preview restored from JSON or made by saveGallery is kept. Only a missing one is
            // built here, as an unbounded square scale of the photo.
            if(this.previewBitmap == null) {
                this.previewBitmap = Bitmap.createScaledBitmap(b, this.previewResolution, this.previewResolution, false)
            }

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageBitmap(b)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Returns the draw whose segment has the smallest absolute Edge.distance to (x, y), and only
     * when that distance is below searchPointDistance. On ties, the earlier draw in the list wins.
     */
    fun searchGalleryDraw(x:Double, y:Double) : GalleryDraw? {

        val selectionPoint = Vertex(x, y)

        var resultDraw: GalleryDraw? = null
        var distance = 0.0

        for (draw in this.draws.galleryDraws) {
            val signedDistance = Edge.distance(draw.a, draw.b, selectionPoint)
            val d = abs(signedDistance)

            if (resultDraw == null || distance > d) {
                distance = d
                resultDraw = draw
            }
        }

        // With no draws, resultDraw stays null, so null is returned even though distance is 0.
        if (distance < this.searchPointDistance) {
            return resultDraw
        }
        return null
    }

    /**
     * Returns the endpoint of draw within selectPointDistance of (x, y), or the nearer one when
     * both qualify (b on a tie), or null. The returned object is the draw's own Vertex, so
     * changing it moves the draw.
     */
    fun selectPoint(draw: GalleryDraw, x: Double, y:Double) : Vertex? {

        val p = Vertex(x, y)

        val dA = draw.a.distance(p)
        val dB = draw.b.distance(p)

        if(dA < this.selectPointDistance && dB < this.selectPointDistance) {
            return if(dA < dB) {
                draw.a
            } else {
                draw.b
            }

        } else if(dA < this.selectPointDistance) {
            return draw.a
        } else if(dB < this.selectPointDistance) {
            return draw.b
        }

        return null
    }


    /**
     * Writes one segment as x1, y1, x2, y2 at index and returns the next free index. The caller's
     * array must have 4 slots left.
     */
    private fun saveFloat(floats:FloatArray, index:Int, e: Edge):Int {
        floats[index + 0] = e.oneVertex.x.toFloat()
        floats[index + 1] = e.oneVertex.y.toFloat()
        floats[index + 2] = e.twoVertex.x.toFloat()
        floats[index + 3] = e.twoVertex.y.toFloat()

        return index + 4
    }


    private fun saveFloat(floats:FloatArray, index:Int, ax:Float, ay:Float, bx:Float, by:Float):Int {
        floats[index + 0] = ax
        floats[index + 1] = ay
        floats[index + 2] = bx
        floats[index + 3] = by

        return index + 4
    }


    /**
     * Finds the endpoint of any draw nearest to (x, y), skipping currentPoint by identity so a
     * dragged point cannot snap to itself. The result counts only when closer than
     * nearestPointDistance. On ties, the first endpoint found is kept.
     */
    fun searchNearestPoint(currentPoint:Vertex?, x: Double, y: Double): Vertex? {

        val selectionPoint = Vertex(x, y)

        var resultVertex: Vertex? = null
        // The starting value is replaced by the first closer endpoint; the final threshold check
        // decides whether anything is returned.
        var distance = 100500.0

        for (draw in this.draws.galleryDraws) {

            run {
                val v = draw.a
                if (v === currentPoint) {
                    return@run
                }

                val d = v.distance(selectionPoint)
                if (distance > d) {
                    distance = d
                    resultVertex = v
                }
            }

            run {
                val v = draw.b
                if (v === currentPoint) {
                    return@run
                }

                val d = v.distance(selectionPoint)
                if (distance > d) {
                    distance = d
                    resultVertex = v
                }
            }
        }

        if (distance < this.nearestPointDistance) {
            return resultVertex
        }
        return null

    }


    /**
     * Takes a backup before adding, so one undo removes the added draw.
     */
    fun add(draw: GalleryDraw) {
        this.addBackup()
        this.draws.addGalleryDraw(draw)
    }


    /**
     * Snaps currentPoint in place onto one coordinate of a nearby endpoint. If
     * nearestPointDistance were 20, a current point (100, 200) and an endpoint (103, 400) give dx
     * 3 < dy 200, so x becomes 103 and the segment turns vertical. Zero offsets are ignored, as
     * are candidates where dx equals dy.
     */
    fun correctHorizon(currentPoint: Vertex) {

        var resultXVertex: Vertex? = null
        var distanceX = 100500.0
        var resultYVertex: Vertex? = null
        var distanceY = 100500.0

        for (draw in this.draws.galleryDraws) {

            run {
                val vertex = draw.a

                if (vertex === currentPoint) {
                    return@run
                }

                val dx = abs(vertex.x - currentPoint.x)
                val dy = abs(vertex.y - currentPoint.y)

                if (dx > 0 && dx < this.nearestPointDistance && dx < dy) {
                    if (distanceX > dx) {
                        distanceX = dx
                        resultXVertex = vertex
                    }
                } else if (dy > 0 && dy < this.nearestPointDistance && dy < dx) {
                    if (distanceY > dy) {
                        distanceY = dy
                        resultYVertex = vertex
                    }
                }
            }


            run {
                val vertex = draw.b

                if (vertex === currentPoint) {
                    return@run
                }

                val dx = abs(vertex.x - currentPoint.x)
                val dy = abs(vertex.y - currentPoint.y)

                if (dx > 0 && dx < this.nearestPointDistance && dx < dy) {
                    if (distanceX > dx) {
                        distanceX = dx
                        resultXVertex = vertex
                    }
                } else if (dy > 0 && dy < this.nearestPointDistance && dy < dx) {
                    if (distanceY > dy) {
                        distanceY = dy
                        resultYVertex = vertex
                    }
                }
            }
        }

        // Only the axis with the smaller best offset is adjusted. When both are equal, including
        // when no candidate was found, currentPoint is left unchanged.
        if (distanceX < distanceY && resultXVertex != null) {
            currentPoint.x = resultXVertex!!.x
        } else if (distanceY < distanceX && resultYVertex != null) {
            currentPoint.y = resultYVertex!!.y
        }

    }

    companion object {

        /**
         * Centres text on (x, y). ascent is negative, so with ascent -20 and descent 5 the
         * baseline moves to y + 7.5, and x moves left by half the measured width.
         */
        private fun drawTextCentered(text: String, x: Float, y: Float, paint: Paint, canvas: Canvas) {
            val width = paint.measureText(text)
            val yPos = y - (paint.descent() + paint.ascent()) / 2.0f
            val xPos = x - width / 2.0f
            canvas.drawText(text, xPos, yPos, paint)
        }

        /**
         * Same vertical centring as drawTextCentered, but x is used as the left edge of the text.
         */
        private fun drawTextCenterLeft(text: String, x: Float, y: Float, paint: Paint, canvas: Canvas) {
            val yPos = y - (paint.descent() + paint.ascent()) / 2.0f
            canvas.drawText(text, x, yPos, paint)
        }
    }


}
