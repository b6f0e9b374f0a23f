package org.draberio.ofis

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

/** Test documents, written here as office programs lay them out. */
object Fixtures {
    private const val W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
    private const val R = "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
    private const val A = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
    private const val P = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
    private const val S = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
    private const val REL = "xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\""
    private const val OD = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" " +
        "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" " +
        "xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" " +
        "xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
    val image = "RESIM".toByteArray()

    private fun rel(id: String, target: String) = "<Relationship Id=\"$id\" Type=\"t\" Target=\"$target\"/>"

    fun docx(): ByteArray = zipOf(
        "word/document.xml" to "<w:document $W $R $A><w:body>" +
            "<w:p><w:r><w:t xml:space=\"preserve\">Önce </w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>kalın</w:t></w:r>" +
            "<w:r><w:t xml:space=\"preserve\"> sonra</w:t></w:r><w:r><w:rPr><w:i/></w:rPr><w:t>eğik</w:t></w:r><w:r><w:t>düz</w:t></w:r></w:p>" +
            "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Hücre1</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>Hücre2</w:t></w:r></w:p></w:tc></w:tr></w:tbl>" +
            "<w:p><w:r><w:drawing><a:blip r:embed=\"rId7\"/></w:drawing></w:r></w:p></w:body></w:document>",
        "word/_rels/document.xml.rels" to "<Relationships $REL>${rel("rId7", "media/image1.png")}</Relationships>",
        "word/media/image1.png" to image,
    )

    fun xlsx(): ByteArray = zipOf(
        "xl/workbook.xml" to "<workbook $S $R><sheets><sheet name=\"Gelir\" r:id=\"rId1\"/><sheet name=\"Gider\" r:id=\"rId2\"/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "<Relationships $REL>${rel("rId1", "worksheets/sheet1.xml")}${rel("rId2", "worksheets/sheet2.xml")}</Relationships>",
        "xl/sharedStrings.xml" to "<sst $S><si><t>Ocak</t></si><si><r><t>Ki</t></r><r><t>ra</t></r></si></sst>",
        "xl/worksheets/sheet1.xml" to "<worksheet $S><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\"><v>42</v></c></row></sheetData></worksheet>",
        "xl/worksheets/sheet2.xml" to "<worksheet $S><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>1</v></c></row></sheetData></worksheet>",
    )

    private fun slide(vararg paragraphs: String, extra: String = "") =
        "<p:sld $P $A $R><p:cSld><p:spTree><p:sp><p:txBody>" +
            paragraphs.joinToString("") { "<a:p><a:r><a:t>$it</a:t></a:r></a:p>" } +
            "</p:txBody></p:sp>$extra</p:spTree></p:cSld></p:sld>"

    fun pptx(): ByteArray = zipOf(
        "ppt/slides/slide1.xml" to slide("Giriş", "Birinci madde"),
        "ppt/slides/slide2.xml" to slide("Resimli", extra = "<p:pic><p:blipFill><a:blip r:embed=\"rId2\"/></p:blipFill></p:pic>"),
        "ppt/slides/_rels/slide2.xml.rels" to "<Relationships $REL>${rel("rId2", "../media/image1.png")}</Relationships>",
        "ppt/media/image1.png" to image,
    )

    private fun odf(body: String) = zipOf("content.xml" to "<office:document-content $OD><office:body>$body</office:body></office:document-content>")

    fun odt() = odf("<office:text><text:h>ODT Başlık</text:h><text:p>Merhaba &amp; hoşça kal</text:p></office:text>")

    fun ods() = odf(
        "<office:spreadsheet><table:table><table:table-row><table:table-cell><text:p>Ad</text:p></table:table-cell>" +
            "<table:table-cell table:number-columns-repeated=\"2\"><text:p>x</text:p></table:table-cell></table:table-row>" +
            "<table:table-row><table:table-cell office:value=\"7\"/></table:table-row></table:table></office:spreadsheet>",
    )

    fun odp() = odf(
        "<office:presentation><draw:page><draw:frame><draw:text-box><text:p>ODP Başlık</text:p></draw:text-box></draw:frame>" +
            "<draw:frame><draw:text-box><text:p>Gövde satırı</text:p></draw:text-box></draw:frame></draw:page></office:presentation>",
    )

    /** A PDF of [pages] pages of 200 × 100 points, each with a black box at 20..120 × 20..70 (from the bottom). */
    fun pdf(pages: Int = 2): ByteArray = PDDocument().use { doc ->
        repeat(pages) {
            val page = PDPage(PDRectangle(200f, 100f))
            doc.addPage(page)
            PDPageContentStream(doc, page).use { it.setNonStrokingColor(0f, 0f, 0f); it.addRect(20f, 20f, 100f, 50f); it.fill() }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    fun file(name: String, bytes: ByteArray): File = tempFile(name, bytes)
}
