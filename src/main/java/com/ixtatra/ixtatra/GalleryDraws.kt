/*
 * Holds an ordered list of drawn items, with deep copying, JSON array save/load and an
 * order-sensitive likeness check built on each item's own methods.
 */
package com.ixtatra.ixtatra

import org.json.JSONArray
import org.json.JSONException

class GalleryDraws {

    val galleryDraws: ArrayList<GalleryDraw> = arrayListOf()

    constructor()

    /**
     * Copies every item through GalleryDraw.copy, so edits to the new list's items don't reach the
     * source items.
     */
    constructor(copy: Iterable<GalleryDraw>) {
        for (gd in copy) {
            galleryDraws.add(gd.copy())
        }
    }

    fun addGalleryDraw(galleryDraw: GalleryDraw) {
        galleryDraws.add(galleryDraw)
    }

    /**
     * GalleryDraw declares no equals, so removal and contains match the same instance, not an item
     * with equal values.
     */
    fun removeGalleryDraw(removedGalleryDraw: GalleryDraw) {
        galleryDraws.remove(removedGalleryDraw)
    }

    fun contains(galleryDraw: GalleryDraw): Boolean {
        return galleryDraws.contains(galleryDraw)
    }

    fun saveToJSON(): JSONArray {
        val result = JSONArray()
        try {
            for (gd in galleryDraws) {
                val jsonObject = gd.saveToJSON()
                result.put(jsonObject)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Clears first. If entry i fails, entries before it stay and later ones are lost.
     */
    fun loadFromJSON(jsonArray: JSONArray?) {
        try {
            galleryDraws.clear()
            if (jsonArray == null || jsonArray.length() == 0) {
                return
            }
            val count = jsonArray.length()
            for (i in 0..<count) {
                val jsonObject = jsonArray.getJSONObject(i)
                galleryDraws.add(GalleryDraw(jsonObject))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Compares item by item at equal indexes, so the same items in a different order are reported
     * as unlike.
     */
    fun isLikeAs(compare: GalleryDraws): Boolean {
        if (compare.galleryDraws.size != galleryDraws.size) {
            return false
        }

        for (i in galleryDraws.indices) {
            val thisGalleryDraw = galleryDraws[i]
            val compareGalleryDraw = compare.galleryDraws[i]
            if (!(thisGalleryDraw.isLikeAs(compareGalleryDraw))) {
                return false
            }
        }
        return true
    }
}
