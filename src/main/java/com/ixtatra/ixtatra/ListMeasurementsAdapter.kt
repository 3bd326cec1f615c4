/*
 * Backs a list of measurements and measurement groups, shown as one flat list, and tracks which
 * rows are selected under one of four selection modes. Taps on a row go through the listeners set
 * in ViewHolder.updateView to select(), which edits the shared selected list according to the
 * current mode. Changes such as delete, move and newMeasure go through deleteProcess and
 * totalChange, which save through the application object, clear the selection and reload the flat
 * list. The first element of selected is the primary item read by the selected* properties.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * The callback is invoked only by select(), when a group is tapped in SELECT mode while at least
 * one non-group measurement is selected.
 */
class ListMeasurementsAdapter(
    context: Context,
    measurements: MutableList<Measurement>,
    private val selectGroupForMoveListener: () -> (Unit)
) 
    : ArrayAdapter<Measurement>(
    context, R.layout.list_measurements, measurements) {

    /**
     * Decides how select() treats a tap: NORMAL toggles a single selection, SELECT toggles many,
     * SELECT_GROUP picks a target group, and SELECT_LOAD keeps at most one non-group measurement.
     */
    enum class Mode {
        NORMAL,
        SELECT,
        SELECT_GROUP,
        SELECT_LOAD
    }

    // Written directly where the mode is reset without the setter's side effects
    private var mode: Mode = Mode.NORMAL

    /**
     * Assigning through this setter has side effects: switching to NORMAL trims the selection to
     * its first item so the single-selection rules hold, for example [a, b, c] becomes [a] and the
     * list is redrawn; switching to SELECT_GROUP forgets the previous move target.
     */
    var selectMode: Mode
        get() = mode
        set (value) {
            if (value == Mode.NORMAL)
                if (selected.size > 1) {
                    val measurement = selected[0]
                    selected.clear()
                    selected.add(measurement)
                    notifyDataSetChanged()
                }
            if (value == Mode.SELECT_GROUP) {
                groupForMove = null
            }
            mode = value
        }
    /**
     * Target group for move(), set by select() and cleared by totalChange().
     */
    private var groupForMove: Measurement? = null

    /**
     * Insertion-ordered selection; index 0 is the primary item used by selectedValue,
     * selectedName, selectedGroup, select, newMeasure and deleteSelected.
     */
    private val selected: ArrayList<Measurement> = ArrayList()

    /**
     * Yields 0.0 when nothing is selected or the primary item is a group.
     */
    val selectedValue: Double
        get () = if (selected.size < 1 || selected[0].isGroup) {
            0.0
        } else {
            selected[0].measure
        }

    /**
     * Yields an empty title when nothing is selected or the primary item is a group.
     */
    val selectedName: String
        get () = if (selected.size < 1 || selected[0].isGroup) {
            ""
        } else {
            selected[0].title
        }

    /**
     * Deletes only the primary item. deleteProcess acts on the whole selection and totalChange
     * clears it, so the other items are set aside first and restored afterwards; for example, with
     * [a, b, c], only a is deleted, the list reloads, and the selection ends as [b, c].
     */
    fun deleteSelected() {
        if (selected.size < 1)
            return
        val others = ArrayList(selected.subList(1, selected.size))
        selected.removeAll(others)
        deleteProcess()
        totalChange()
        selected.addAll(others)
        notifyDataSetChanged()
    }

    /**
     * A null collection leaves the adapter empty.
     */
    fun setNewList (measurements: Collection<Measurement>?) {
        clear()
        if (measurements != null)
            addAll(measurements)
        notifyDataSetChanged()
    }

    /**
     * The new measurement is added to the adapter and the application only when
     * Measurement.addAllCalculations reports success; it then becomes the only selection before
     * the reload. On failure nothing is added and false is returned.
     */
    fun addAllCalculations(calculationsName: String, calculations: Iterable<Calculation>): Boolean {
        val application = context.applicationContext as IxtatraApplication
        val measurement = Measurement(context)
        measurement.title = calculationsName
        if (measurement.addAllCalculations(context, calculations)) {
            add(measurement)
            application.addMeasurement(measurement)
            selected.clear()
            selected.add(measurement)
            totalChangeWithoutSelection()
            notifyDataSetChanged()
            return true
        }
        return false
    }

    /**
     * Any tap ends edit mode on the tapped item; change records whether this method itself has to
     * redraw.
     */
    private fun select(selectedMeasure: Measurement) {
        var change = false
        selectedMeasure.isEditMode = false
        when (selectMode) {
            Mode.SELECT -> {
                change = true
                if (selectedMeasure.isGroup) {
                    // A group tapped while plain measurements are selected becomes the move target
                    var isChild = false
                    // isChild here means that some selected item is not a group, not the
                    // Measurement.isChild flag.
                    if (selected.isNotEmpty()) {
                        for (measure in selected) {
                            if (!measure.isGroup) {
                                isChild = true
                                break
                            }
                        }
                    }
                    // With non-groups selected, the tapped group becomes the move target and the
                    // selection stays as it is; otherwise the group is toggled like a plain item.
                    if (isChild) {
                        groupForMove = selectedMeasure
                        selectGroupForMoveListener()
                    } else
                    if (!selected.contains(selectedMeasure)) {
                        selected.add(selectedMeasure)
                    } else {
                        selected.remove(selectedMeasure)
                    }
                } else
                if (!selected.contains(selectedMeasure)) {
                    selected.add(selectedMeasure)
                } else {
                    selected.remove(selectedMeasure)
                }
            }
            Mode.NORMAL -> {
                // Tapping the only selected item again clears the selection, and any other tap
                // replaces it. For example, with [a] selected, tapping a gives previous = a, so
                // nothing is re-added and the selection is empty. The comparison is by identity.
                val previous = if (selected.size != 1)
                    null
                else
                    selected[0]
                selected.clear()
                if (selectedMeasure !== previous)
                    selected.add(selectedMeasure)
                // A group tap reloads the list with the just-updated selectedGroup, which may be
                // null after a deselect; that reload already redraws, so change stays false.
                if (selectedMeasure.isGroup) {
                    totalChangeWithoutSelection()
                } else {
                    change = true
                }
            }
            // A group becomes both the move target and the only selection; any other item clears
            // both.
            Mode.SELECT_GROUP -> {
                change = true
                if (selectedMeasure.isGroup) {
                    groupForMove = selectedMeasure
                    selected.clear()
                    selected.add(selectedMeasure)
                } else {
                    groupForMove = null
                    selected.clear()
                }
            }
            // Only a non-group measurement can become the selection; tapping a group empties it.
            Mode.SELECT_LOAD -> {
                change = true
                selected.clear()
                if (!selectedMeasure.isGroup)
                    selected.add(selectedMeasure)
            }
        }
        if (change)
            notifyDataSetChanged()
    }

    /**
     * The primary item, but only when it is a group.
     */
    val selectedGroup: Measurement?
        get () {
            return if (selected.size < 1 || !selected[0].isGroup) {
                null
            } else {
                selected[0]
            }
        }

    /**
     * The primary item of either kind, or null when nothing is selected.
     */
    val select: Measurement?
        get() {
            return if (selected.isEmpty()) {
                null
            } else {
                selected[0]
            }
        }

    /**
     * Groups are dropped from the selection back to front so removeAt never shifts an index not
     * yet visited. The remaining measurements are detached from their current places by
     * deleteProcess, added to the target, and saved by totalChange. mode is then written directly,
     * skipping the setter's trimming, even when nothing was moved.
     */
    fun move() {
        // Local copy so the nullable property can be smart-cast.
        val groupForMove = groupForMove
        if (groupForMove != null && selected.isNotEmpty()) {
            var index = selected.size - 1
            while (index >= 0) {
                if (selected[index].isGroup)
                    selected.removeAt(index)
                index--
            }
            if (selected.isNotEmpty()) {
                deleteProcess()
                selected.forEach(groupForMove::add)
                totalChange()
            }
        }
        mode = Mode.NORMAL
    }

    /**
     * Run after every structural change: clears the move target and the selection, saves, then
     * rebuilds the flat list with no group passed.
     */
    private fun totalChange() {
        groupForMove = null
        selected.clear()
        val application = context.applicationContext as IxtatraApplication
        application.saveMeasurements()
        setNewList(application.getFlatMeasurements(false, null))
        notifyDataSetChanged()
    }

    /**
     * Reloads the flat list for the current selectedGroup, without saving or clearing the
     * selection.
     */
    private fun totalChangeWithoutSelection() {
        val application = context.applicationContext as IxtatraApplication
        setNewList(application.getFlatMeasurements(false, selectedGroup))
        notifyDataSetChanged()
    }

    /**
     * Removes every selected item, then returns to NORMAL by direct assignment, since the
     * selection is already empty after totalChange.
     */
    fun delete() {
        if (selected.isNotEmpty()) {
            deleteProcess()
            totalChange()
            mode = Mode.NORMAL
        }
    }

    /**
     * Collects the element collections of all groups returned by getMeasurementsList first, so
     * that selected children can be removed from whichever group holds them. Selected groups and
     * top-level measurements are removed through the application. Saving is left to the caller.
     */
    private fun deleteProcess() {
        val application = context.applicationContext as IxtatraApplication
        val measurementsList = ArrayList<Measurements>()
        for (measureGroupForDelete in application.getMeasurementsList())
            if (measureGroupForDelete.isGroup)
                measureGroupForDelete.groupsElements?.let { measurementsList.add(it) }
        for (measureForDelete in selected) {
            if (measureForDelete.isGroup) {
                measureForDelete.groupsElements?.let {
                    for (measureElementOfGroup in it.measurements)
                        application.removeMeasurement(measureForDelete)
                }
                application.removeMeasurement(measureForDelete)
            } else {
                if (measureForDelete.isChild) {
                    for (measurementsOfGroup in measurementsList)
                        if (measurementsOfGroup.contains(measureForDelete))
                            measurementsOfGroup.remove(measureForDelete)
                } else
                    application.removeMeasurement(measureForDelete)
            }
        }
    }

    /**
     * If the primary item is a non-group measurement, it is edited in place: the value is always
     * set and the title only when nameChanged is true. Otherwise a new measurement is created, at
     * top level when nothing is selected or inside the selected group. In every case totalChange
     * saves and clears the selection.
     */
    fun newMeasure(value: Double,
                   newName: String,
                   nameChanged: Boolean) {
        // Here isGroup means that a new measurement must be created, not the kind of any item.
        var isGroup = true
        var group: Measurement? = null
        if (selected.size >= 1) {
            if (!selected[0].isGroup) {
                isGroup = false
                selected[0].measure = value
                if (nameChanged)
                    selected[0].title = newName
            } else {
                group = selected[0]
            }
        }
        if (isGroup) {
            val application = context.applicationContext as IxtatraApplication
            if (group == null) {
                application.addMeasurement(
                    Measurement(context, value, newName, "", null)
                )
            } else {
                val groupsElements = group.groupsElements
                group.add(
                    Measurement(context, value, newName, "", groupsElements)
                )
            }
        }
        totalChange()
    }

    /**
     * A position out of range, or a null item, gets the recycled view or a blank View. Otherwise
     * the row is inflated once and its ViewHolder is kept in the view tag for reuse.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemCount = this.count
        if (position < 0 || itemCount <= position)
            return convertView ?: View(context)
        var view: View
        val measurement = getItem(position)
        if (measurement == null) {
            view = convertView ?: View(context)
            return view
        }
        val viewHolder: ListMeasurementsAdapter.ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.list_measurements, parent, false)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        viewHolder.updateView(measurement)
        return view
    }

    /**
     * Holds the child views of one row; it is an inner class so its listeners can call select()
     * and read selected.
     */
    private inner class ViewHolder(form: View) {
        private val measurementBackground: ConstraintLayout = form.findViewById(R.id.measurement_background)
        internal val measurementsName: TextView = form.findViewById(R.id.measurements_name)
        internal val measurementsNameChild: TextView = form.findViewById(R.id.measurements_name_child)
        private val measureGroup: ImageView = form.findViewById(R.id.measure_group)
        internal val measureValue: TextView = form.findViewById(R.id.measure_value)
        private val unit: TextView = form.findViewById(R.id.unit)
        internal val renameOk: Button = form.findViewById(R.id.rename_ok)
        private val unitPower: TextView = form.findViewById(R.id.unit_power)

        /**
         * Listeners are bound again on every call because a recycled row may now show a different
         * measurement.
         */
        fun updateView (measurement: Measurement) {
            val onClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    select(measurement)
                }
            }
            val application = context.applicationContext as IxtatraApplication
            // A long press selects the item and toggles edit mode. On entering edit mode, the
            // value and names are hidden, renameOk is shown, and a dialog prefilled with the
            // current name is opened; its callback stores the new title, saves, writes the title
            // into the name view and redraws.
            val onLongClickListener = object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    select(measurement)
                    measurement.switchEditMode()
                    if (measurement.isEditMode) {
                        measureValue.visibility = View.INVISIBLE
                        renameOk.visibility = View.VISIBLE
                        measurementsName.visibility = View.INVISIBLE
                        measurementsNameChild.visibility = View.INVISIBLE
                        val dialog = DialogEnterValue(context)
                        dialog.showDialog(
                            if (measurement.isChild)
                                measurementsNameChild.text.toString()
                            else
                                measurementsName.text.toString(),
                            ""
                        ) { value ->
                            measurement.title = value
                            application.saveMeasurements()
                            if (measurement.isGroup)
                                measurementsName.text = value
                            else {
                                measurementsNameChild.text = value
                            }
                            notifyDataSetChanged()
                        }

                    }
                    notifyDataSetChanged()
                    return true
                }
            }

            // Leaves edit mode, hides the keyboard, saves, and shows again the name view that
            // matches the item's child status, reusing the text it already holds.
            renameOk.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    measurement.isEditMode = false
                    application.hideKeyboard(null)
                    val title: String =
                        if (measurement.isChild)
                            measurementsNameChild.text.toString()
                        else
                            measurementsName.text.toString()
                    application.saveMeasurements()
                    if (measurement.isChild) {
                        measurementsNameChild.text = title
                        measurementsNameChild.visibility = View.VISIBLE
                        measurementsName.visibility = View.INVISIBLE
                    } else {
                        measurementsName.text = title
                        measurementsName.visibility = View.VISIBLE
                        measurementsNameChild.visibility = View.INVISIBLE
                    }
                    renameOk.visibility = View.INVISIBLE
                }
            })
            // A tap on any part of the row except unitPower and renameOk selects it.
            measurementBackground.setOnClickListener(onClickListener)
            measurementsName.setOnClickListener(onClickListener)
            measurementsNameChild.setOnClickListener(onClickListener)
            measureGroup.setOnClickListener(onClickListener)
            measureValue.setOnClickListener(onClickListener)
            unit.setOnClickListener(onClickListener)

            measurementBackground.setOnLongClickListener(onLongClickListener)
            measurementsName.setOnLongClickListener(onLongClickListener)
            measurementsNameChild.setOnLongClickListener(onLongClickListener)
            measureGroup.setOnLongClickListener(onLongClickListener)
            measureValue.setOnLongClickListener(onLongClickListener)
            unit.setOnLongClickListener(onLongClickListener)

            // Rows in the selection get the highlight drawable; all others are made transparent.
            if (selected.contains(measurement)) {
                val selectedColor = ContextCompat.getDrawable(context, R.drawable.measurements_list_selected)
                measurementBackground.background = selectedColor
            } else
                measurementBackground.setBackgroundColor(Color.TRANSPARENT)
            // The blocks below set the value, group icon, unitPower and name visibility again from
            // the item's kind. From this block, only renameOk being hidden and the unit visibility
            // remain in effect.
            if (measurement.isEditMode) {
                renameOk.visibility = View.INVISIBLE
                if (measurement.isGroup) {
                    measurementsName.visibility = View.VISIBLE
                    measurementsNameChild.visibility = View.INVISIBLE
                    measureValue.visibility = View.INVISIBLE
                    measureGroup.visibility = View.VISIBLE
                    unit.visibility = View.INVISIBLE
                    unitPower.visibility = View.INVISIBLE
                } else {
                    measureValue.text = measurement.measureString
                    measureValue.visibility = View.VISIBLE
                    measureGroup.visibility = View.INVISIBLE
                    unit.visibility = View.VISIBLE
                    unitPower.visibility = View.VISIBLE
                }
            }
            // Only non-group measurements show a value and its power; groups show the group icon.
            if (measurement.isGroup) {
                measureGroup.visibility = View.VISIBLE
                measureValue.visibility = View.INVISIBLE
                unitPower.visibility = View.INVISIBLE
            } else {
                measureGroup.visibility = View.INVISIBLE
                measureValue.visibility = View.VISIBLE
                measureValue.text = measurement.measureString
                unitPower.visibility = View.VISIBLE
            }
            // Children use the separate child name view, and every other item uses the main name
            // view.
            if (measurement.isChild) {
                measurementsNameChild.visibility = View.VISIBLE
                measurementsNameChild.text = measurement.title
                measurementsName.visibility = View.INVISIBLE
            } else {
                measurementsName.visibility = View.VISIBLE
                measurementsName.text = measurement.title
                measurementsNameChild.visibility = View.INVISIBLE
            }
            // The unit label comes from the shared Settings, so every row shows the same unit.
            unitPower.text = measurement.power
            unit.text = Settings.units.shortTitle
        }

    }
}
