/*
 * Shows one calculator chosen by the application's calculation type as a list of rows: input rows,
 * plus formula rows whose lambdas combine input values into derived results. Lengths reach the
 * list by three paths: the application's measure listener, a measurement picked from the
 * measurements form, or a manual edit in DialogMeasure. All three end in newMeasurement, which
 * hands the value to the adapter's selected row. Saving stores the adapter's rows on the
 * application under a generated name and opens the measurements form in save state.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.sqrt

/**
 * The two false flags passed to FormControl are kept as given; their meaning lives in the
 * superclass.
 */
class FormCalculation : FormControl(false, false) {
    /**
     * The hint image is also a tap target: clicking it runs the same tap routine as the
     * tap_to_measure button.
     */
    private var tap: ImageView? = null
    /**
     * Stays null until the end of onCreate, so every use goes through a safe call and does nothing
     * before then.
     */
    private var calculationsAdapter: ListCalculationsAdapter? = null

    /**
     * Builds the prefix for the saved entry from the current calculation type plus a trailing
     * space, and asks the application for a name based on it.
     */
    private fun getCalculationsName(): String {
        val app = application as IxtatraApplication
        // This when is an expression over the enum, so it must list every Calculation.Type; adding
        // a type fails to compile until a branch is added here.
        return when (app.calculationType) {
            Calculation.Type.PAINTER -> app.getNewMeasureName("${getString(R.string.painter_prefix)} ", null)
            Calculation.Type.AREA -> app.getNewMeasureName("${getString(R.string.area_prefix)} ", null)
            Calculation.Type.VOLUME -> app.getNewMeasureName("${getString(R.string.volume_prefix)} ", null)
            Calculation.Type.PYTHAGORAS1 -> app.getNewMeasureName("${getString(R.string.pythagoras1_prefix)} ", null)
            Calculation.Type.PYTHAGORAS2 -> app.getNewMeasureName("${getString(R.string.pythagoras2_prefix)} ", null)
            Calculation.Type.PYTHAGORAS3 -> app.getNewMeasureName("${getString(R.string.pythagoras3_prefix)} ", null)
        }
    }

    /**
     * The order matters: click handlers are wired first, then the rows for the type are built, and
     * the adapter is attached last, once the list is complete.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_calculation)

        val app = application as IxtatraApplication

        tap = findViewById<ImageView>(R.id.tap)
        val tapToMeasure = findViewById<CustomImage>(R.id.tap_to_measure)
        // Shows the tap hint for three seconds and requests a measurement
        fun tap() {
            tap?.setVisibility(View.VISIBLE)
            // Each tap posts its own hide callback, three seconds after that tap, on the main
            // looper.
            Handler(Looper.getMainLooper()).postDelayed({
                tap?.setVisibility(View.GONE)
            }, 3000)
            // The measurement result comes back later through the listener registered in
            // activateBluetooth, not from this call.
            app.sendScan(true, true)
        }
        tap?.setOnClickListener { _: View -> tap() }
        tapToMeasure.setOnClickListener { _: View -> tap() }

        val load = findViewById<CustomImage>(R.id.load)
        // The state is set and the listener registered before the measurements form opens, so the
        // form starts in load mode. A picked measurement is passed on as its measure value, or 0.0
        // if null, with an empty name and nameChanged false.
        load.setOnClickListener { _: View ->
            app.measurementsState = FormMeasurements.State.LOAD
            app.setOnLoadedMeasureSelectListener { measurement: Measurement? ->
                newMeasurement(measurement?.measure ?: 0.0, "", false)
            }
            OpenForms.openMeasurements(this)
        }

        val save = findViewById<CustomImage>(R.id.save)
        save.setOnClickListener { _: View -> save() }
        // The menu control saves, which opens the measurements form, and then closes this form.
        findViewById<SomePictures>(R.id.menu).setOnClickListener { _: View -> save(); finish() }
        // Opens DialogMeasure on the selected row's current value and name; the dialog's result
        // comes back through newMeasurement.
        findViewById<CustomImage>(R.id.text).setOnClickListener { _: View ->
            calculationsAdapter?.let {
                DialogMeasure(this, it.getSelectedValue(),
                    it.getSelectedName(), this::newMeasurement, null)
            }
        }

        val formTitle = findViewById<TextView>(R.id.form_title)
        val caption = findViewById<SquareLayout>(R.id.caption)
        val calculations = ArrayList<Calculation>()
        // Each setup method sets the title and caption image and fills the list in order. A row's
        // position is the order in which it is added.
        when (app.calculationType) {
            Calculation.Type.PAINTER -> setupPainter(calculations, formTitle, caption)
            Calculation.Type.AREA -> setupArea(calculations, formTitle, caption)
            Calculation.Type.VOLUME -> setupVolume(calculations, formTitle, caption)
            Calculation.Type.PYTHAGORAS1 -> setupPythagoras1(calculations, formTitle, caption)
            Calculation.Type.PYTHAGORAS2 -> setupPythagoras2(calculations, formTitle, caption)
            Calculation.Type.PYTHAGORAS3 -> setupPythagoras3(calculations, formTitle, caption)
        }

        // Registered before the adapter exists, so a measurement that arrives in between is
        // dropped by the safe call in newMeasurement.
        activateBluetooth()
        val calculationsList = findViewById<ListView>(R.id.calculations_list)
        calculationsAdapter = ListCalculationsAdapter(this, calculations)
        calculationsList.adapter = calculationsAdapter
    }

    /**
     * If the adapter is missing, nothing is stored, but the measurements form still opens in save
     * state.
     */
    private fun save() {
        val app = application as IxtatraApplication
        calculationsAdapter?.let {
            app.setCalculations(getCalculationsName(), it.getCalculations())
        }
        app.measurementsState = FormMeasurements.State.SAVE
        OpenForms.openMeasurements(this)
    }

    /**
     * Registers the measure listener again each time the form returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        activateBluetooth()
    }

    /**
     * Back saves first, which opens the measurements form, and then opens the calculations form.
     */
    override fun onBack() {
        save()
        OpenForms.openCalculations(this)
    }

    private fun setupPainter(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_painter)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_painter)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_1,
            R.string.calculations_painter_1_name,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_2,
            R.string.calculations_painter_2_name,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_3,
            R.string.calculations_painter_3_name,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_4,
            R.string.calculations_painter_4_name,
            0,
            false,
            calculations,
            null
        ))
        // In every setup exactly one row gets the true flag. Here, and in the area and Pythagoras
        // setups, it is the last input row.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_4,
            R.string.calculations_painter_5_name,
            0,
            true,
            calculations,
            null
        ))
        // Multiplies the first value by the sum of all the others. For example, values 3, 2, 4 and
        // 1.5 with size 4 give 3 × (2 + 4 + 1.5) = 22.5. A null array counts as all zeros.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_painter_result,
            R.string.result,
            2,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            var other = 0.0
            for (i in 1 until size) {
                other += values?.get(i) ?: 0.0
            }
            (values?.get(0) ?: 0.0) * other
        })
    }

    private fun setupArea(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_area)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_area)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_area_1,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_area_2,
            0,
            0,
            true,
            calculations,
            null
        ))
        // Rectangle area from the first two values; for example, 4 and 2.5 give 10.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_area_result,
            R.string.result,
            2,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            (values?.get(0) ?: 0.0) * (values?.get(1) ?: 0.0)
        })
    }

    private fun setupVolume(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_volume)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_volume)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_1,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_2,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_3,
            0,
            0,
            false,
            calculations,
            null
        ))
        // The volume rows pass the name as a String from getString, not as a resource id, so
        // Calculation accepts both forms.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_result_1,
            getString(R.string.floor_square),
            2,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            (values?.get(0) ?: 0.0) * (values?.get(1) ?: 0.0)
        })
        // Adds up every value except the last and doubles the product with the last. With size 3
        // and values 4, 3 and 2.5, this gives 2 × 2.5 × (4 + 3) = 35.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_result_2,
            getString(R.string.walls_square),
            2,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            var other = 0.0
            for (i in 0 until size - 1) {
                other += values?.get(i) ?: 0.0
            }
            2 * (values?.get(size - 1) ?: 0.0) * other
        })
        // The only formula row that carries the true flag. With 4 and 3 it gives 2 × 4 + 2 × 3 =
        // 14.
        calculations.add(Calculation(
            this,
            R.drawable.calculations_volume_result_3,
            getString(R.string.floor_perimeter),
            0,
            true,
            calculations
        ) { values: DoubleArray?, size: Int ->
            2 * (values?.get(0) ?: 0.0) + 2 * (values?.get(1) ?: 0.0)
        })
        // The product of the first three values; 4, 3 and 2.5 give 30.
        calculations.add(Calculation(
            this,
            0,
            R.string.result,
            3,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            (values?.get(0) ?: 0.0) * (values?.get(1) ?: 0.0) * (values?.get(2) ?: 0.0)
        })
    }

    private fun setupPythagoras1(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_pythagoras_1)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_pythagoras_1)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_1_1,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_1_2,
            0,
            0,
            true,
            calculations,
            null
        ))
        // Finds the other leg from a hypotenuse (the first value) and a leg (the second value); 5
        // and 3 give 4.
        calculations.add(Calculation(
            this,
            0,
            R.string.result,
            0,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            var result = 0.0
            val a = values?.get(0) ?: 0.0
            val b = values?.get(1) ?: 0.0
            val expression = a * a - b * b
            // If the second value is larger than the first, the square root would be NaN. The
            // result then stays 0.0.
            if (expression >= 0) {
                result = sqrt(expression)
            }
            result
        })
    }

    private fun setupPythagoras2(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_pythagoras_2)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_pythagoras_2)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_2_1,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_2_2,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_2_3,
            0,
            0,
            true,
            calculations,
            null
        ))
        // The second value is the shared leg. The first and third are the two hypotenuses, and
        // their other legs are added together.
        calculations.add(Calculation(
            this,
            0,
            R.string.result,
            0,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            var result = 0.0
            val a1 = values?.get(1) ?: 0.0
            val a2 = values?.get(0) ?: 0.0
            val b = values?.get(2) ?: 0.0
            val a1Sqrt = a1 * a1
            val expression1 = a2 * a2 - a1Sqrt
            val expression2 = b * b - a1Sqrt
            // Both differences must be non-negative; otherwise the result is 0.0, not NaN. For
            // example, the first value 13, the second 12 and the third 15 give 5 + 9 = 14.
            if (expression1 >= 0 && expression2 >= 0) {
                result = sqrt(expression1) + sqrt(expression2)
            }
            result
        })
    }

    private fun setupPythagoras3(calculations: ArrayList<Calculation>, formTitle: TextView, caption: SquareLayout) {
        formTitle.setText(R.string.calculation_pythagoras_3)
        caption.background = ContextCompat.getDrawable(this, R.drawable.calculations_caption_pythagoras_3)
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_3_1,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_3_2,
            0,
            0,
            false,
            calculations,
            null
        ))
        calculations.add(Calculation(
            this,
            R.drawable.calculations_pythagoras_3_3,
            0,
            0,
            true,
            calculations,
            null
        ))
        // The third value is the shared leg, and the other leg of the second triangle is
        // subtracted from that of the first.
        calculations.add(Calculation(
            this,
            0,
            R.string.result,
            0,
            false,
            calculations
        ) { values: DoubleArray?, size: Int ->
            var result = 0.0
            val b = values?.get(2) ?: 0.0
            val a1 = values?.get(0) ?: 0.0
            val a2 = values?.get(1) ?: 0.0
            val bSqrt = b * b
            val expression1 = a1 * a1 - bSqrt
            val expression2 = a2 * a2 - bSqrt
            if (expression1 >= 0 && expression2 >= 0) {
                // With 15, 13 and 12 this gives 9 − 5 = 4. The result is negative when the second
                // value is larger than the first. As above, a negative difference gives 0.0.
                result = sqrt(expression1) - sqrt(expression2)
            }
            result
        })
    }

    /**
     * The shared entry point for Bluetooth, loaded and dialog values. An empty name together with
     * nameChanged false is how the Bluetooth and load paths pass only a value.
     */
    fun newMeasurement(length: Double, newName: String, nameChanged: Boolean) {
        calculationsAdapter?.setSelectedValue(length, newName, nameChanged)
    }

    /**
     * Only the first of the three floats from the listener is used, as the length.
     */
    private fun activateBluetooth() {
        val application = (application as IxtatraApplication)
        application.setOnMeasureListener { length: Float, _: Float, _: Float ->
            runOnUiThread {
                newMeasurement(length.toDouble(), "", false)
            }
        }
    }

    companion object {
        private val TAP_SHOW = false
    }
}
