/*
 * Stand-in for PdfDocument's native renderer, which is empty under Robolectric. Its pages draw onto
 * bitmaps, and writeTo hands them to PDFBox, which writes one PDF page per finished page with that
 * page's picture on it.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Bitmap>()
    private var current: Bitmap? = null

    /**
     * Unlike PdfDocument, it never throws for a closed document or a page still started.
     */
    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(Canvas(bitmap), pageInfo)
    }

    /**
     * Its page argument is ignored and the latest started page is kept, where PdfDocument throws
     * unless it is the current page.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        current?.let { pages.add(it) }
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for (bitmap in pages) {
                val width = bitmap.width
                val height = bitmap.height
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, width, height, pixels, 0, width)
                val page = PDPage(PDRectangle(width.toFloat(), height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, width.toFloat(), height.toFloat())
                }
            }
            document.save(out)
        }
    }

    @Implementation
    fun close() {
        pages.clear()
    }
}
