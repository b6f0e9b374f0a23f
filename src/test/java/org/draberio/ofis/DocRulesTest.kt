package org.draberio.ofis

import android.net.Uri
import org.draberio.ofis.doc.SlideData
import org.draberio.ofis.doc.ZipBundle
import org.draberio.ofis.doc.colName
import org.draberio.ofis.doc.extractPlainTextFromDocx
import org.draberio.ofis.doc.extractSlidesFromPptx
import org.draberio.ofis.doc.gridToCsv
import org.draberio.ofis.doc.gridToXlsx
import org.draberio.ofis.doc.normPath
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.parseXlsx
import org.draberio.ofis.doc.resolveZipEntry
import org.draberio.ofis.doc.slidesToPptx
import org.draberio.ofis.doc.textToDocx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the viewer and the editors: archive paths, column names, the writers, the recent list. */
@RunWith(RobolectricTestRunner::class)
class DocRulesTest {
    private fun read(bytes: ByteArray): ZipBundle = openZip(app.contentResolver, Uri.fromFile(tempFile("x.zip", bytes)))

    @Test
    fun archivePathsAndColumnNames() {
        assertEquals("word/media/a.png", normPath("/word/./media/../media/a.png"))
        assertEquals("a.png", normPath("../../a.png"))
        val zip = read(zipOf("xl/worksheets/sheet1.xml" to "x"))
        assertEquals("xl/worksheets/sheet1.xml", resolveZipEntry(zip, "", "/xl/worksheets/../worksheets/sheet1.xml"))
        assertEquals("xl/worksheets/sheet1.xml", resolveZipEntry(zip, "worksheets/sheet1.xml"))
        assertEquals(listOf("A", "Z", "AA", "AZ", "BA", "ZZ", "AAA"), listOf(0, 25, 26, 51, 52, 701, 702).map { colName(it) })
    }

    @Test
    fun writersKeepTheGridAndDropTrailingEmptyCells() {
        val wide = List(28) { "h$it" }
        val grid = listOf(wide, List(30) { "" }, listOf("", "son") + List(28) { "" }, List(30) { "" })
        // Column AB (27) is read back in its place, and the empty middle row stays.
        assertEquals(listOf(wide, List(28) { "" }, listOf("", "son") + List(26) { "" }), parseXlsx(read(gridToXlsx(grid))).single().rows)
        val csv = gridToCsv(listOf(listOf("düz", "a;b", "\"tırnak\"", "iki\nsatır", ""), listOf("", "", "", "", "")))
        assertEquals("düz,\"a;b\",\"\"\"tırnak\"\"\",\"iki\nsatır\"\r\n", String(csv, Charsets.UTF_8))
    }

    @Test
    fun docxAndPptxHoldWhatWasWritten() {
        val text = "  girintili <b>\n\nTab\tve & işareti"
        assertEquals(text.trim(), extractPlainTextFromDocx(read(textToDocx(text))))
        val slides = listOf(SlideData("Bir", "a\nb"), SlideData("İki <2>", ""), SlideData("Üç", "c"))
        val pptx = read(slidesToPptx(slides))
        assertEquals(slides, extractSlidesFromPptx(pptx))
        val types = pptx.text("[Content_Types].xml")!!
        for (part in listOf("ppt/presentation.xml", "ppt/slideMasters/slideMaster1.xml", "ppt/slideLayouts/slideLayout1.xml", "ppt/theme/theme1.xml", "ppt/slides/slide3.xml")) {
            assertTrue(part, pptx.bytes(part) != null && types.contains("PartName=\"/$part\""))
        }
        assertTrue(pptx.text("ppt/_rels/presentation.xml.rels")!!.contains("Target=\"slides/slide3.xml\""))
    }

    @Test
    fun recentListMovesReopenedFilesUpKeepsTwentyAndClampsUndo() {
        val store = RecentStore(app)
        for (i in 1..22) store.add(Uri.parse("content://belge/$i"), "$i.txt", "text/plain")
        store.add(Uri.parse("content://belge/5"), "5.txt", "text/plain")
        val names = store.list().map { it.name }
        assertEquals(20, names.size)
        assertEquals(listOf("5.txt", "22.txt", "21.txt"), names.take(3))
        val removed = store.remove("content://belge/21")!!
        store.insert(removed, 99)
        assertEquals("21.txt", store.list().last().name)
    }
}
