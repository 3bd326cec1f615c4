/*
 * Keeps the app's two user settings as mutable values on enum constants and stores them as one
 * JSON object in settings.json. readSettings loads the file at most once per process. Each setter
 * updates its constant and then rewrites the whole file from the current values of all constants.
 * Because of that full rewrite, readSettings has to run before any setter, or the stored values of
 * the other settings are replaced by their in-memory defaults.
 */
package com.ixtatra.ixtatra

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

enum class Settings constructor(private val settingID: String, _value: String) {
    UNIT("unit", "meters"),
    ALREADY_READ_MENU("already_read_menu", "0");

    private var value: String

    init {
        value = _value
    }

    companion object {
        private const val FILE = "settings.json"

        private var read = false
        private fun writeToJSON(): JSONObject {
            val json = JSONObject()
            try {
                for (i in values()) {
                    json.put(i.settingID, i.value)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json
        }

        private fun loadFromJSON(json: JSONObject) {
            for (i in values()) {
                // Keys missing from the file keep their current value, so a file that lacks a
                // setting still loads.
                val settingValue = json.optString(i.settingID, i.value)
                i.value = settingValue
            }
            // Only a successful parse sets the flag. A missing, empty or malformed file leaves it
            // false, so a later call tries again.
            read = true
        }

        fun setAlreadyReadMenuHint(context: Context) {
            ALREADY_READ_MENU.value = "1"
            saveSettings(context)
        }

        fun isAlreadyReadMenuHint(): Boolean {
            // Any value other than exactly "1", including the default "0", counts as not read.
            return ALREADY_READ_MENU.value == "1"
        }

        val units: Units
            get() = Units.getUnit(UNIT.value)

        fun setUnits(context: Context, units: Units) {
            UNIT.value = units.id
            saveSettings(context)
        }

        fun readSettings(context: Context) {
            if (read) return
            if (!FileUtility.isFileExists(context, FILE)) return
            val settings = FileUtility.readFile(context, FILE)
            if (settings.length <= 0) return
            try {
                val json = JSONObject(settings)
                loadFromJSON(json)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        private fun saveSettings(context: Context) {
            val json = writeToJSON()
            val settings = json.toString()
            FileUtility.writeFile(context, FILE, settings)
        }
    }
}
