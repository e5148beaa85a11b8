// Stand-in for the app's backend (stubs/). PDF rendering is an outside service; this plain
// stand-in lays the report document out with OpenPDF: title, filters, KPIs, tables and notes.
package stub

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import java.awt.Color
import java.io.ByteArrayOutputStream

private val titleFont = Font(Font.HELVETICA, 16f, Font.BOLD)
private val headFont = Font(Font.HELVETICA, 9f, Font.BOLD)
private val bodyFont = Font(Font.HELVETICA, 9f)
private val smallFont = Font(Font.HELVETICA, 8f, Font.NORMAL, Color.GRAY)

/** The same document the app shows, so the PDF and the screen never disagree. */
fun renderPdf(r: ReportDocument): ByteArray {
    val out = ByteArrayOutputStream()
    val wide = r.tables.any { it.columns.size > 5 }
    val doc = Document(if (wide) PageSize.A4.rotate() else PageSize.A4, 36f, 36f, 36f, 36f)
    com.lowagie.text.pdf.PdfWriter.getInstance(doc, out)
    doc.open()
    doc.add(Paragraph(r.title, titleFont))
    doc.add(Paragraph("${r.company} · ${r.subtitle} · amounts in ${r.currency}", smallFont))
    r.filters.forEach { doc.add(Paragraph("${it.label}: ${it.value}", bodyFont)) }
    if (r.kpis.isNotEmpty()) {
        val k = PdfPTable(r.kpis.size).apply { widthPercentage = 100f; setSpacingBefore(10f) }
        r.kpis.forEach { k.addCell(cell("${it.label}\n${it.value}", headFont, Element.ALIGN_LEFT, null)) }
        doc.add(k)
    }
    r.tables.forEach { t ->
        doc.add(Paragraph(t.title, Font(Font.HELVETICA, 11f, Font.BOLD)).apply { spacingBefore = 12f; spacingAfter = 4f })
        val p = PdfPTable(t.columns.size).apply { widthPercentage = 100f; headerRows = 1 }
        fun align(i: Int) = if (t.columns[i].numeric) Element.ALIGN_RIGHT else Element.ALIGN_LEFT
        t.columns.forEachIndexed { i, c -> p.addCell(cell(c.header, headFont, align(i), Color(230, 230, 230))) }
        (t.rows + listOfNotNull(t.total)).forEach { row ->
            row.cells.forEachIndexed { i, v -> p.addCell(cell(v, if (row.bold) headFont else bodyFont, align(i), null)) }
        }
        doc.add(p)
        if (t.rows.isEmpty()) doc.add(Paragraph("No entries in this period.", bodyFont))
    }
    r.notes.forEach { doc.add(Paragraph(it, smallFont).apply { spacingBefore = 4f }) }
    doc.add(Paragraph("Generated ${r.generatedAt}", smallFont).apply { spacingBefore = 8f })
    doc.close()
    return out.toByteArray()
}

private fun cell(text: String, font: Font, align: Int, bg: Color?) = PdfPCell(Phrase(text, font)).apply {
    horizontalAlignment = align
    setPadding(4f)
    if (bg != null) backgroundColor = bg
}
