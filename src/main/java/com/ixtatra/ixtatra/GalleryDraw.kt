/*
 * Models one drawn item as two endpoints a and b, a kind and optional text. It saves to a compact
 * JSON object and restores from one, with deep copy, tolerant comparison and axis snapping. Saving
 * leaves out zero coordinates and empty text because loading fills those same defaults back in, so
 * a save/load round trip keeps the values. Unknown or missing type names load as LINE.
 */
package com.ixtatra.ixtatra

import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

class GalleryDraw {

    val a: Vertex = Vertex()
    val b: Vertex = Vertex()
    var isSelected = false
    var type: Type = Type.LINE
        private set
    var text: String = ""

    /**
     * True only when both coordinates of a are within 0.0001 of DrawView.OUT_OF_SCREEN; b is not
     * checked.
     */
    val isNewbie: Boolean
        get() = abs(a.x - DrawView.OUT_OF_SCREEN) < 0.0001 && abs(a.y - DrawView.OUT_OF_SCREEN) < 0.0001

    @Suppress("SameParameterValue")
    private constructor(x1: Double, y1: Double, x2: Double, y2: Double, type: Type, text: String) {
        a.setXY(x1, y1)
        b.setXY(x2, y2)
        this.type = type
        this.text = text
    }

    /**
     * Only the first point is given here. b starts at (0.0, 0.0) until setB is called.
     */
    constructor(x1: Double, y1: Double, type: Type, text: String) {
        this.type = type
        a.setXY(x1, y1)
        b.setXY(0.0, 0.0)
        this.text = text
    }

    constructor(jsonObject: JSONObject) {
        loadFromJSON(jsonObject)
    }

    fun setA(x: Double, y: Double) {
        a.setXY(x, y)
    }

    fun setB(x: Double, y: Double) {
        b.setXY(x, y)
    }

    /**
     * Coordinates match within 0.0001 per component, while type and text must be exactly equal.
     */
    fun isLikeAs(compare: GalleryDraw): Boolean {
        return (abs(a.x - compare.a.x) < 0.0001) &&
                (abs(a.y - compare.a.y) < 0.0001) &&
                (abs(b.x - compare.b.x) < 0.0001) &&
                (abs(b.y - compare.b.y) < 0.0001) &&
                type == compare.type &&
                text == compare.text
    }


    fun copy(): GalleryDraw {
        return GalleryDraw(a.x, a.y, b.x, b.y, type, text)
    }

    @Throws(JSONException::class)
    fun saveToJSON(): JSONObject {
        val result = JSONObject()
        if (a.x != 0.0) {
            result.put("x1", a.x)
        }
        if (a.y != 0.0) {
            result.put("y1", a.y)
        }
        if (b.x != 0.0) {
            result.put("x2", b.x)
        }
        if (b.y != 0.0) {
            result.put("y2", b.y)
        }
        result.put("type", type.drawName)
        if (text.isNotEmpty()) {
            result.put("text", text)
        }
        return result
    }

    /**
     * Each missing key falls back to 0.0, "line" or "" respectively.
     */
    private fun loadFromJSON(jsonObject: JSONObject) {
        a.x = jsonObject.optDouble("x1", 0.0)
        a.y = jsonObject.optDouble("y1", 0.0)
        b.x = jsonObject.optDouble("x2", 0.0)
        b.y = jsonObject.optDouble("y2", 0.0)
        val drawName = jsonObject.optString("type", "line")
        type = getType(drawName)
        text = jsonObject.optString("text", "")
    }

    /**
     * The point not passed (by identity) is the reference. dx and dy are measured before any
     * change. Example: a=(0,0), b=(10,1), threshold 2, correctPoint b gives dx=10 and dy=1. Since
     * 10 > 3 and 1 < 2, b.y becomes 0. When neither test passes, nothing moves.
     */
    fun correctHorizon(correctPoint: Vertex, horizontalCorrect: Double) {
        val mutableCorrectPoint = if (correctPoint === a) {
            b
        } else {
            a
        }
        val dx = abs(a.x - b.x)
        val dy = abs(a.y - b.y)
        if ((dx > dy * 3.0) && (dy < horizontalCorrect)) {
            // Horizontal correct
            correctPoint.y = mutableCorrectPoint.y
        } else if ((dy > dx * 3.0) && (dx < horizontalCorrect)) {
            // Vertical correct
            correctPoint.x = mutableCorrectPoint.x
        }
    }

    enum class Type(val drawName: String) {
        NONE("none"), LINE("line"), DIMENSION("dimension"), MARK("mark")
    }

    companion object {
        private fun getType(savedValue: String): Type {
            return Type.values().firstOrNull { it.drawName == savedValue } ?: Type.LINE
        }
    }
}
