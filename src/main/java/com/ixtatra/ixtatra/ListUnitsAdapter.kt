/*
 * Each row binds one unit through a ViewHolder kept in the row's tag, so recycled rows skip
 * inflation and view lookups. Clicking a row stores its unit through Settings.setUnits and then
 * calls notifyDataSetChanged, which rebinds every visible row so the highlight moves to the new
 * choice.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Rows come from Units.unitsList, and the unit held in Settings is highlighted.
 */
class ListUnitsAdapter(context: Context) : ArrayAdapter<Units>(context, R.layout.list_unit, Units.unitsList) {

    /**
     * Loaded once and shared by whichever row is selected; if it resolves to null, the selected
     * row simply gets no background.
     */
    private val background = context.let { ContextCompat.getDrawable(it, R.drawable.measurements_list_selected) }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Out-of-range positions skip binding and return the recycled view, or an empty View if
        // there is none.
        if (position >= 0 && count > position) {
            val item = getItem(position) ?: return convertView ?: View(context)

            val viewHolder: ViewHolder
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_unit, parent, false)

                viewHolder = ViewHolder(convertView)
                convertView.tag = viewHolder
            } else {
                // Assumes every recycled view was inflated here and so carries a ViewHolder tag.
                viewHolder = convertView.tag as ViewHolder
            }

            viewHolder.updateView(item)
        }
        return convertView ?: View(context)
    }

    inner class ViewHolder(form: View) {

        private val unitBackground: LinearLayout = form.findViewById(R.id.unit_background)
        private val unitName: TextView = form.findViewById(R.id.unit_name)


        fun updateView(unit: Units) {
            // Identity check, so only the very instance held in Settings is highlighted; the else
            // branch clears a highlight left on a recycled row.
            if (Settings.units === unit)
                unitBackground.background = background
            else
                unitBackground.background = null

            unitName.setText(unit.titleID)

            val listener = View.OnClickListener {
                Settings.setUnits(context, unit)
                notifyDataSetChanged()
            }
            unitBackground.setOnClickListener(listener)
            unitName.setOnClickListener(listener)
        }

    }

}
