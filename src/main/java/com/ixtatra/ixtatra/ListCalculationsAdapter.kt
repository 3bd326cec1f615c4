/*
 * Shows a list of Calculation entries, tracks one selected entry and writes new values into it.
 * Callers push values through setSelectedValue, which fills the selected entry, or the first empty
 * input when none is selected. In the painter calculation type it may also insert a new numbered
 * entry just before the last one. getView inflates or reuses row views and keeps a ViewHolder in
 * each view's tag; ViewHolder.updateView binds the row's listeners, highlight, edit-mode widgets
 * and texts. Every selection or value change calls notifyDataSetChanged, so all visible rows are
 * bound again through updateView.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

/**
 * ArrayAdapter keeps the given list as its storage, so clear and addAll in this class change that
 * same list.
 */
class ListCalculationsAdapter internal constructor(context: Context, calculations: MutableList<Calculation>) :
    ArrayAdapter<Calculation>(context, R.layout.list_calculations, calculations)
{
    /**
     * Null means nothing is selected; nothing in this class sets it back to null once an entry has
     * been chosen.
     */
    private var selected : Calculation? = null

    /**
     * Rows are redrawn only when the selection actually changes, judged by Calculation equality,
     * so selecting the same entry again costs nothing.
     */
    fun select(selectedCalculation: Calculation)
    {
        if (selected != selectedCalculation)
        {
            selected = selectedCalculation
            notifyDataSetChanged()
        }
    }

    /**
     * Returns a new list of the current items with nulls skipped, so changing the returned list
     * does not change the adapter.
     */
    fun getCalculations() : ArrayList<Calculation>
    {
        val result = arrayListOf<Calculation>()
        for (index in 0 until count)
        {
            val calculation = getItem(index)
            if (calculation != null)
                result.add(calculation)
        }

        return result
    }

    /**
     * With no selection this reports 0.0, the same value the empty-entry search in
     * setSelectedValue treats as empty.
     */
    fun getSelectedValue() = selected?.result() ?: 0.0

    fun getSelectedName() = selected?.title ?: ""

    /**
     * Puts newValue into the selected entry, or into the first input whose result is 0.0 when none
     * is selected; the title is replaced only when nameChanged is true. If no entry qualifies,
     * nothing is changed and the painter step is skipped.
     */
    fun setSelectedValue(newValue: Double, newName: String, nameChanged: Boolean)
    {
        // Highest number found after the painter name pattern in any title; the new entry is
        // numbered one above it, so with no numbered title it gets 1.
        var painterPower = 0

        // Working copy of the items, rebuilt and then put back into the adapter if a painter entry
        // is added.
        val calculations = arrayListOf<Calculation>()
        for (index in 0 until count)
        {
            val calculation = getItem(index)
            if (calculation != null)
                calculations.add(calculation)
        }

        val corrected : Calculation?
        val sel = selected
        if (sel == null)
        {
            // Without a selection, the first empty non-result calculation receives the value
            var empty : Calculation? = null
            for (value in calculations)
            {
                if (!value.isResult && value.result() == 0.0)
                {
                    empty = value
                    break
                }
            }
            corrected = empty
            if (empty != null)
            {
                empty.setValue(newValue)
                if (nameChanged)
                    empty.title = newName

                notifyDataSetChanged()
            }
        }
        else
        {
            sel.setValue(newValue)
            if (nameChanged)
                sel.title = newName

            notifyDataSetChanged()

            corrected = sel
        }

        // The application context must be a IxtatraApplication, or this cast throws.
        val application = context.applicationContext as IxtatraApplication
        // Only the painter calculation type grows the list; other types just take the value.
        if (application.calculationType == Calculation.Type.PAINTER)
        {
            if (corrected != null)
            {
                // Filling one of the last entries appends a new numbered painter entry before the result
                if (calculations.indexOf(corrected) >= calculations.size - 2)
                {
                    // Example with four entries, indices 0 to 3: size - 2 is 2, so writing into
                    // index 2 or 3 adds an entry. An entry not found in the list gives indexOf -1
                    // and adds nothing.
                    val pattern = context.getString(R.string.calculations_painter_name)
                    for (calculation in calculations)
                    {
                        // Every title must be non-null here or !! throws. For a title made of the
                        // pattern followed by 3, the text after the pattern is parsed to 3, and
                        // the new entry then gets the pattern followed by 4.
                        val startIndex = calculation.title!!.indexOf(pattern)
                        if (startIndex >= 0)
                        {
                            val name = calculation.title!!.substring(startIndex + pattern.length)
                            val digit = Utility.stringToInt(name)
                            if (painterPower < digit)
                                painterPower = digit
                        }
                        // The divider flag is cleared on every existing entry before the new one
                        // is inserted.
                        calculation.setNotDivider()
                    }

                    // Inserting at size - 1 keeps the last entry at the end: with four entries the
                    // new one goes to index 3 and the old last entry moves to index 4.
                    calculations.add(
                        calculations.size - 1,
                        Calculation(
                            context,
                            R.drawable.calculations_painter_4,
                            pattern + Utility.intToString(painterPower + 1),
                            0,
                            true,
                            calculations,
                            null
                        )
                    )
                    // The adapter's contents are replaced with the rebuilt copy in the same order.
                    clear()
                    addAll(calculations)
                    // Input counts are recomputed because the list length changed. The entries
                    // count the adapter's own list, so this comes after it is refilled.
                    for (calculation in calculations)
                        calculation.recalcInputCount()
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Caches the child views of one row and is stored in the row's tag. textWatcher remembers the
     * listener added to the name field so that a later binding can remove it.
     */
    internal inner class ViewHolder(form: View)
    {
        private val calculationBackground = form.findViewById<ConstraintLayout>(R.id.calculation_background)
        private val calculationImage = form.findViewById<ImageView>(R.id.calculation_image)
        val calculationName = form.findViewById<TextView>(R.id.calculation_name)
        val calculationNameEdit = form.findViewById<EditText>(R.id.calculation_name_edit)
        val calculationValue = form.findViewById<TextView>(R.id.calculation_value)
        private val unit = form.findViewById<TextView>(R.id.unit)
        private val unitPower = form.findViewById<TextView>(R.id.unit_power)
        private val endDivider = form.findViewById<View>(R.id.end_divider)
        val renameOk = form.findViewById<Button>(R.id.rename_ok)
        private var textWatcher: TextWatcher? = null

        /**
         * Each call replaces every listener with closures over the given calculation, so a reused
         * row always acts on the entry it now shows.
         */
        fun updateView(calculation: Calculation)
        {
            val application = context.applicationContext as IxtatraApplication
            val selectItemClickListener = View.OnClickListener { select(calculation) }
            // A long press selects the entry and toggles its edit mode. On entering edit mode, the
            // widget swap and focus are posted so they run after the current event. Returning
            // false reports the long click as not consumed.
            val switchEditStateClickListener = View.OnLongClickListener {
                select(calculation)
                calculation.switchEditMode()
                if (calculation.isEditMode)
                {
                    calculationNameEdit.post {
                        calculationValue.visibility = View.INVISIBLE
                        renameOk.visibility = View.VISIBLE

                        calculationName.visibility = View.INVISIBLE
                        calculationNameEdit.visibility = View.VISIBLE
                        calculationNameEdit.requestFocus()
                        calculationNameEdit.selectAll()
                    }
                }
                // Rebinding applies the edit-mode visibility through updateView, also when the
                // long press leaves edit mode.
                notifyDataSetChanged()
                false
            }
            // Confirms a rename: leaves edit mode, hides the keyboard, stores the field text as
            // the title and saves. It restores visibility directly rather than through
            // notifyDataSetChanged.
            val closeEditorClickListener = View.OnClickListener {
                calculation.isEditMode = false

                application.hideKeyboard(null)
                val inputName = calculationNameEdit.text.toString()
                calculation.title = inputName
                calculationName.text = inputName
                application.saveMeasurements()

                calculationName.visibility = View.VISIBLE
                calculationValue.visibility = View.VISIBLE
                renameOk.visibility = View.INVISIBLE
                calculationNameEdit.visibility = View.INVISIBLE
            }

            renameOk.setOnClickListener(closeEditorClickListener)
            calculationBackground.setOnClickListener(selectItemClickListener)
            calculationImage.setOnClickListener(selectItemClickListener)
            calculationName.setOnClickListener(selectItemClickListener)
            calculationNameEdit.setOnClickListener(selectItemClickListener)
            calculationValue.setOnClickListener(selectItemClickListener)
            unit.setOnClickListener(selectItemClickListener)
            unitPower.setOnClickListener(selectItemClickListener)
            endDivider.setOnClickListener(selectItemClickListener)
            calculationBackground.setOnLongClickListener(switchEditStateClickListener)
            calculationImage.setOnLongClickListener(switchEditStateClickListener)
            calculationName.setOnLongClickListener(switchEditStateClickListener)
            calculationNameEdit.setOnLongClickListener(switchEditStateClickListener)
            calculationValue.setOnLongClickListener(switchEditStateClickListener)
            unit.setOnLongClickListener(switchEditStateClickListener)
            unitPower.setOnLongClickListener(switchEditStateClickListener)
            endDivider.setOnLongClickListener(switchEditStateClickListener)

            // Only the entry equal to the adapter's selection is highlighted; every other row is
            // made transparent, so a reused row drops an old highlight.
            if (selected == calculation)
            {
                calculationBackground.background =
                    ContextCompat.getDrawable(context, R.drawable.measurements_list_selected)
            }
            else
                calculationBackground.setBackgroundColor(Color.TRANSPARENT)
            calculationImage.background = calculation.image

            // Edit mode swaps the name for its edit field and the value for the confirm button.
            if (calculation.isEditMode)
            {
                calculationName.visibility = View.INVISIBLE
                calculationNameEdit.visibility = View.VISIBLE

                calculationValue.visibility = View.INVISIBLE
                renameOk.visibility = View.VISIBLE
            }
            else
            {
                calculationName.visibility = View.VISIBLE
                calculationNameEdit.visibility = View.INVISIBLE

                calculationValue.visibility = View.VISIBLE
                renameOk.visibility = View.INVISIBLE
            }
            if (calculation.isEditMode)
            {
                // A reused row drops the watcher of its earlier binding, which would write this
                // text into that binding's title.
                calculationNameEdit.removeTextChangedListener(textWatcher)
                // The text is set before the new watcher is added, so filling the field does not
                // trigger a save.
                calculationNameEdit.setText(calculation.title)
                val textWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    // Every change to the text writes the title and saves, so a rename is kept
                    // even if the confirm button is never pressed.
                    override fun afterTextChanged(s: Editable) {
                        calculation.title = calculationNameEdit.text.toString()
                        application.saveMeasurements()
                    }
                }
                calculationNameEdit.addTextChangedListener(textWatcher)
                this.textWatcher = textWatcher
            }
            else
                calculationName.text = calculation.title
            calculationValue.text = calculation.resultString()
            // Result entries are shown in bold and inputs in normal type.
            if (calculation.isResult)
                calculationValue.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            else
                calculationValue.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            val units = Settings.units
            // The unit label is written from Settings only when the units are not meters.
            if (units != Units.METERS)
                unit.text = units.shortTitle
            unitPower.text = calculation.power
            // GONE also removes the divider's space from the layout, not just its drawing.
            endDivider.visibility = if (calculation.isDivider) View.VISIBLE else View.GONE
        }
    }

    /**
     * A position out of range or a null item returns convertView unchanged, or a blank View when
     * there is none, without binding anything.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        var view = convertView
        if (position >= 0 && count > position)
        {
            var viewHolder: ViewHolder
            val calculation = getItem(position) ?: return view ?: View(context)
            if (view == null)
            {
                view = LayoutInflater.from(context).inflate(R.layout.list_calculations, parent, false)
                viewHolder = ViewHolder(view)
                // Storing the holder lets a reused view skip the findViewById lookups; every
                // convertView reaching the else branch must carry a ViewHolder tag or the cast
                // throws.
                view.tag = viewHolder
            }
            else
                viewHolder = view.tag as ViewHolder
            viewHolder.updateView(calculation)
        }
        return view ?: View(context)
    }
}
