/*
 * Models either one measured value or a group that owns a nested Measurements list of children.
 * The value is stored raw and converted through Settings.units only when read, and saveToJSON and
 * loadFromJSON round-trip title, raw value, group flag, power and children. The constructor taking
 * values builds a leaf, and the context-only one builds an empty group; both generate names from
 * the application's lists.
 */
package com.ixtatra.ixtatra

import android.content.Context
import org.json.JSONObject

class Measurement {

    var title: String = ""

    // Raw stored value; the getter converts it to the selected units
    private var measureValue: Double = 0.0

    /**
     * Writes store the value unconverted, while reads pass through the current Settings.units, so
     * the same object reads differently after a unit change.
     */
    var measure: Double
        get() = getMeasure(measureValue)
        set(value) {
            measureValue = value
        }

    var power: String = ""
        private set

    var groupsElements: Measurements? = null
        private set

    var isGroup: Boolean = false
        private set
    /**
     * Set by Measurements.getFlatMeasurements while flattening, not by this class.
     */
    var isChild: Boolean = false

    var isEditMode: Boolean = false

    val measureString: String
        get() = Utility.doubleToString(measure)

    /////////////////////////////////////////////

    constructor(context: Context, measure: Double, title: String, power: String, list: Measurements?) {
        initMeasure(context, measure, title, power, list)
    }

    constructor(loadFromJSON: JSONObject) {
        init(loadFromJSON)
    }

    constructor(context: Context) {
        title = getNewGroupName(context)
        isGroup = true
    }

    ////////////////////////////////////////////////////////////////////////////

    private fun initMeasure(context: Context, measure: Double, title: String, power: String, list: Measurements?) {
        init(null)
        this.measure = measure
        // An empty title is replaced by a generated name checked against list, or left empty when
        // list is null.
        if (title.isNotEmpty())
            this.title = title
        else
            this.title = if (list == null) "" else getNewMeasureName(context, list)
        this.power = power
    }

    private fun init(loadFromJSON: JSONObject?) {
        if (loadFromJSON != null)
            loadFromJSON(loadFromJSON)
    }

    ////////////////////////////////////////////////////////////////////////////

    fun switchEditMode() {
        isEditMode = !isEditMode
    }

    fun add(measurement: Measurement) {
        if (groupsElements == null)
            groupsElements = Measurements()

        groupsElements?.addMeasurement(measurement)
    }

    /**
     * Creates the child list even when nothing is added, and turns only non-zero results into
     * children named against the current siblings; for results 0.0 and 2.5 it adds one child and
     * returns true.
     */
    fun addAllCalculations(context: Context, calculations: Iterable<Calculation>?): Boolean {
        if (groupsElements == null)
            groupsElements = Measurements()

        var isAdd = false
        if (calculations != null) {
            for (calculation in calculations) {
                val result = calculation.result()
                if (result != 0.0) {
                    groupsElements?.addMeasurement(Measurement(context, result, calculation.title, calculation.power, groupsElements))
                    isAdd = true
                }
            }
        }

        return isAdd
    }

    ////////////////////////////////////////////////////////////////////////////

    fun saveToJSON(): JSONObject {
        val result = JSONObject()

        result.put("title", title)
        // Saves the raw value, not the converted measure, so a reload restores the same raw
        // number.
        result.put("measure", measureValue)
        result.put("is_group", isGroup)
        result.put("power", power)
        if (isGroup) {
            if (groupsElements != null) {
                val array = groupsElements!!.saveToJSON()
                result.put("group", array)
            } else {
                // org.json put with a null value removes the key, so a childless group is written
                // without "group".
                result.put("group", null)
            }
        }

        return result
    }

    /**
     * Missing keys fall back to defaults, and children load only for groups whose "group" holds an
     * array; otherwise groupsElements stays or becomes null.
     */
    private fun loadFromJSON(jsonObject: JSONObject) {
        title = jsonObject.optString("title", "")
        // Goes through the measure setter, which stores it raw.
        measure = jsonObject.optDouble("measure", 0.0)
        isGroup = jsonObject.optBoolean("is_group", false)
        power = jsonObject.optString("power", "")
        if (isGroup) {
            if (jsonObject.has("group")) {
                val array = jsonObject.optJSONArray("group")
                groupsElements = if (array == null) null else Measurements(array)
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    companion object {

        private fun getMeasure(measure: Double): Double {
            return Settings.units.getMeasure(measure)
        }

        private fun getNewGroupName(context: Context): String {
            val groupName = context.getString(R.string.group_prefix)
            val application = context.applicationContext as IxtatraApplication

            // One more than the highest number after the prefix among top-level titles. For
            // example, groups 1 and 3 give prefix + "4".
            var maxIndex = 1
            for (measurement in application.getMeasurementsList()) {
                // Index 0 means the title starts with the prefix; starting maxIndex at 1 makes the
                // first group prefix + "1".
                val index = measurement.title.indexOf(groupName)
                if (index == 0)
                    maxIndex = maxOf(maxIndex, Utility.stringToInt(measurement.title.substring(groupName.length)) + 1)
            }
            return groupName + Utility.intToString(maxIndex)
        }

        private fun getNewMeasureName(context: Context, listMeasurements: Measurements): String {
            val application = context.applicationContext as IxtatraApplication
            val prefixMeasure = context.getString(R.string.measure_prefix)
            return application.getNewMeasureName(prefixMeasure, listMeasurements)
        }
    }
}
