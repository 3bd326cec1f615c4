/*
 * Keeps an ordered list of Measurement objects, converts it to and from a JSON array for storage,
 * and flattens groups into one list for display. The companion exports the application's whole
 * flattened list: share calls generatePDF, which draws pages with drawPDF, writes them under the
 * app's external files directory and returns the path; share wraps that path in a FileProvider URI
 * and offers it through a send chooser. An empty path makes share return false.
 */
package com.ixtatra.ixtatra

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

class Measurements {

    /**
     * Insertion order is kept, so saved JSON and flattened lists follow the order items were
     * added; contains and remove match by equals, which Measurement does not override, so by
     * identity.
     */
    val measurements: MutableCollection<Measurement> = ArrayList()

    val saveString: String
        get() = saveToJSON().toString()

    /////////////////////////////////////////////

    constructor(loadFromJSON: JSONArray) {
        loadFromJSON(loadFromJSON)
    }

    constructor() {

    }

    ////////////////////////////////////////////////////////////////////////////

    fun contains(measurement: Measurement): Boolean {
        return measurements.contains(measurement)
    }

    fun addMeasurement(measurement: Measurement) {
        measurements.add(measurement)
    }

    fun addAll(measurements: Collection<Measurement>) {
        this.measurements.addAll(measurements)
    }

    fun remove(removedMeasurement: Measurement) {
        measurements.remove(removedMeasurement)
    }

    /**
     * Lists each top-level item followed by its direct children when allGroups is true or it is
     * selectedGroup; for [G(a, b), m] with selectedGroup G the result is G, a, b, m, and with
     * neither it is G, m. It also rewrites isChild on the shared objects: false for top-level
     * items, true for children that are not groups.
     */
    fun getFlatMeasurements(allGroups: Boolean, selectedGroup: Measurement?): ArrayList<Measurement> {
        val flatList = ArrayList<Measurement>()
        for (measurement in measurements) {
            measurement.isChild = false
            flatList.add(measurement)
            if (allGroups || measurement == selectedGroup)
                if (measurement.isGroup && measurement.groupsElements != null) {
                    val groupElements = measurement.groupsElements
                    if (groupElements != null) {
                        flatList.addAll(groupElements.measurements)
                        for (child in groupElements.measurements)
                            child.isChild = !child.isGroup
                    }
                }
        }

        return flatList
    }

    ////////////////////////////////////////////////////////////////////////////

    fun saveToJSON(): JSONArray {
        // A JSONException ends the loop and the entries written so far are returned.
        val array = JSONArray()
        try {
            for (measurement in measurements) {
                array.put(measurement.saveToJSON())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return array
    }

    private fun loadFromJSON(jsonArray: JSONArray) {
        try {
            // Existing entries are dropped first; if an element is not an object, entries read
            // before it stay loaded.
            measurements.clear()
            val length = jsonArray.length()
            for (i in 0 until length) {
                val jsonObject = jsonArray.getJSONObject(i)
                measurements.add(Measurement(jsonObject))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    fun load(jsonString: String) {
        // An empty string or unparsable JSON leaves the current list untouched, since the
        // JSONArray constructor throws before loadFromJSON clears anything.
        if (jsonString.isEmpty())
            return

        try {
            loadFromJSON(JSONArray(jsonString))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    companion object {

        fun share(context: Context): Boolean {
            var result = false
            // Below Lollipop nothing is generated and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val path = generatePDF(context)
                if (path.isEmpty())
                    return false

                val pdf = File(path)

                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", pdf) ?: return false

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "vnd.android.cursor.dir/email"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.message_subject))

                val application = context.applicationContext as IxtatraApplication
                val activity = application.getCurrentActivity()
                // With no current activity no chooser opens, yet true is still returned.
                activity?.startActivity(Intent.createChooser(intent, context.getString(R.string.message_sending)))
                result = true
            }

            return result
        }

        private fun generatePDF(context: Context): String {
            // Monochrome ISO A4 at 600 dpi; Margins are in mils, so 700 gives 0.7 inch on each
            // side.
            val attributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("dpi600", "print", 600, 600))
                .setMinMargins(PrintAttributes.Margins(700, 700, 700, 700))
                .build()

            val pdf = PrintedPdfDocument(context, attributes)
            // All pages are drawn into memory before any file work; early returns inside the try
            // still pass through finally, so the document is closed on every path.
            drawPDF(context, pdf)

            var result = ""
            try {
                val path = context.getExternalFilesDir(null) ?: return result

                val root = File(path.absolutePath, "PDFs")
                if (!root.exists()) {
                    if (!root.mkdirs()) {
                        val application = context.applicationContext as IxtatraApplication
                        application.message("Error creating PDFs directory")
                        return result
                    }
                }

                // FileOutputStream replaces any existing file with the same name.
                val file = File(root, Utility.getDateString() + ".pdf")
                FileOutputStream(file).use { fos ->
                    pdf.writeTo(fos)
                }
                // Set only after writeTo succeeds, so any failure leaves the empty string.
                result = file.absolutePath

            } catch (e: IOException) {
                e.printStackTrace()
                val application = context.applicationContext as IxtatraApplication
                application.message("Error generating file")
            } finally {
                pdf.close()
            }


            return result
        }

        private fun drawPDF(context: Context, pdf: PrintedPdfDocument) {
            var pageNumber = 0

            var yPosition = 50f
            var page = pdf.startPage(pageNumber)
            var canvas = page.canvas

            val textPaint = Paint()
            textPaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = 10f
            textPaint.strokeWidth = 5f

            val groupTextPaint = Paint()
            groupTextPaint.color = ContextCompat.getColor(context, R.color.colorPrimaryDark)
            groupTextPaint.style = Paint.Style.FILL
            groupTextPaint.textSize = 15f
            groupTextPaint.strokeWidth = 5f

            val ixtatraLogoDrawable = ContextCompat.getDrawable(context, R.drawable.ixtatra)
            // The logo is drawn once, at the top-left of the first page only.
            ixtatraLogoDrawable?.setBounds(0, 0, 150, 15)
            ixtatraLogoDrawable?.draw(canvas)

            val application = context.applicationContext as IxtatraApplication
            // All groups are expanded, so children print right after their group.
            for (measurement in application.getFlatMeasurements(true, null)) {
                val isGroup = measurement.isGroup

                // Groups print at x 0, 10 units lower and larger; items print indented at x 10
                // with their converted value at x 400. A group at y 50 is drawn at 60 and moves y
                // to 80; the next item draws at 80 and moves y to 100.
                canvas.drawText(measurement.title, if (isGroup) 0f else 10f, if (isGroup) yPosition + 10 else yPosition, if (isGroup) groupTextPaint else textPaint)
                if (isGroup) {
                    yPosition += 30f
                } else {
                    canvas.drawText(measurement.measureString, 400f, yPosition, textPaint)
                    yPosition += 20f
                }

                // Once y passes 750 the page is finished and the next one starts at y 50; the
                // check runs after drawing, so each row lands on the current page.
                if (yPosition > 750) {
                    pageNumber++
                    pdf.finishPage(page)
                    page = pdf.startPage(pageNumber)
                    canvas = page.canvas
                    yPosition = 50f
                }

            }

            // Finishes the last page, which stays empty if the final row triggered a break.
            pdf.finishPage(page)
        }

    }

}
