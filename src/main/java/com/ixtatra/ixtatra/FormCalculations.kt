/*
 * Six CustomImage tiles are looked up by id once the layout is set: painter, area, volume and
 * three Pythagoras variants. Each tile gets a click listener that passes its fixed type to
 * OpenForms.openCalculation, and back leads to the home form.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.view.View

/**
 * Menu screen: each tile opens the calculation screen with its own Calculation.Type.
 */
class FormCalculations : FormControl(false, true) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_calculations)

        (application as IxtatraApplication).setStandardMeasureListener()

        // The lookups must follow setContentView, because before it these ids are not in the view
        // hierarchy.
        val painter = findViewById<CustomImage>(R.id.painter)
        painter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.PAINTER)
            }
        })

        val area = findViewById<CustomImage>(R.id.area)
        area.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.AREA)
            }
        })

        val volume = findViewById<CustomImage>(R.id.volume)
        volume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.VOLUME)
            }
        })

        // The three Pythagoras tiles differ only in the Calculation.Type they pass; the ids
        // pythagoras_1 to pythagoras_3 map in order to PYTHAGORAS1 to PYTHAGORAS3.
        val pythagoras1 = findViewById<CustomImage>(R.id.pythagoras_1)
        pythagoras1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.PYTHAGORAS1)
            }
        })

        val pythagoras2 = findViewById<CustomImage>(R.id.pythagoras_2)
        pythagoras2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.PYTHAGORAS2)
            }
        })

        val pythagoras3 = findViewById<CustomImage>(R.id.pythagoras_3)
        pythagoras3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                OpenForms.openCalculation(this@FormCalculations, Calculation.Type.PYTHAGORAS3)
            }
        })
    }

    /**
     * Back from this menu always opens the home form, whichever screen was shown before it.
     */
    override fun onBack() {
        OpenForms.openHome(this)
    }
}
