/*
 * Opens files of each supported kind through MainActivity's picker and checks what ViewerActivity
 * shows. For office and text files the result is the HTML page its WebView loads, which page()
 * reads back from disk. For PDFs it is the page bitmaps in a list, drawn through the
 * ShadowPdfRenderer stub. A last test checks which editor the edit button opens. Most checks are
 * plain substring matches on the page, so markup around the expected fragments may change freely.
 */
package org.draberio.ofis

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowPdfRenderer

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    /**
     * Created on first use and shared by every open within one test; each test gets its own
     * instance.
     */
    private val main by lazy { launchMain() }

    private fun view(name: String, bytes: ByteArray) = page(openFromPicker(main, Fixtures.file(name, bytes)))

    /**
     * The failure message includes the whole page, so a missing fragment can be seen in context.
     */
    private fun assertHas(page: String, vararg parts: String) = parts.forEach { assertTrue("$it in $page", page.contains(it)) }

    @Test
    fun officeDocumentsBecomePages() {
        // NO_WRAP keeps the base64 on one line, so it matches the data URI inlined for the fixture
        // image in both docx and pptx.
        val b64 = android.util.Base64.encodeToString(Fixtures.image, android.util.Base64.NO_WRAP)
        assertHas(
            view("rapor.docx", Fixtures.docx()),
            "<p>Önce <b>kalın</b> sonra<i>eğik</i>düz</p>", "<td><p>Hücre1</p></td>", "data:image/png;base64,$b64",
        )
        // Sheets appear as h2 headings in order, and the empty cell between "Ocak" and "42" must
        // be kept.
        assertHas(view("hesap.xlsx", Fixtures.xlsx()), "<h2>Gelir</h2>", "<td>Ocak</td><td></td><td>42</td>", "<h2>Gider</h2>", "<td>Kira</td>")
        // The rows and cells carry no position attributes; the expected output shows cells are
        // placed in order and the shorter second row is padded with an empty cell up to the widest
        // row.
        val unnumbered = "<worksheet><sheetData><row><c><v>a</v></c><c><v>b</v></c></row><row><c><v>c</v></c></row></sheetData></worksheet>"
        assertHas(view("sirasiz.xlsx", zipOf("xl/worksheets/sheet1.xml" to unnumbered)), "<tr><td>a</td><td>b</td></tr><tr><td>c</td><td></td></tr>")
        assertHas(view("sunum.pptx", Fixtures.pptx()), "Slayt 1", "Giriş", "Birinci madde", "Slayt 2", "Resimli", "data:image/png;base64,$b64")
        assertHas(view("not.odt", Fixtures.odt()), "ODT Başlık", "Merhaba &amp; hoşça kal")
        assertHas(view("tablo.ods", Fixtures.ods()), "<td><p>Ad</p></td><td><p>x</p></td><td></td>", "<td>7</td>")
        assertHas(view("sunu.odp", Fixtures.odp()), "ODP Başlık", "Gövde satırı")
    }

    @Test
    fun textFilesBecomePages() {
        // The semicolon is taken as separator, a quoted field keeps its inner semicolon, a doubled
        // quote inside quotes yields one quote, and the first row becomes th cells.
        assertHas(
            view("liste.csv", "ad;not\n\"Yılmaz; Ali\";\"9\"\"0\"\n".toByteArray()),
            "<th>ad</th><th>not</th>", "<td>Yılmaz; Ali</td><td>9\"0</td>",
        )
        assertHas(view("sayfa.html", "<html><body><h1>Merhaba</h1></body></html>".toByteArray()), "<h1>Merhaba</h1>")
        // The leading byte-order mark is dropped, and < and > are escaped inside the pre block.
        assertHas(view("utf8.txt", "\uFEFFçalışma <1>".toByteArray()), "<pre>çalışma &lt;1&gt;</pre>")
        // The bytes are not valid UTF-8 here, yet the letters must come out as written in
        // windows-1254.
        assertHas(view("eski.txt", "ğüşİıöç".toByteArray(charset("windows-1254"))), "<pre>ğüşİıöç</pre>")
    }

    @Test
    fun legacyAndBrokenFilesShowTheirMessage() {
        // Two bytes of content are enough, because the message for legacy formats follows from the
        // file name.
        assertHas(view("eski.doc", byteArrayOf(1, 2)), "Eski Word (.doc)")
        assertHas(view("eski.xls", byteArrayOf(1, 2)), "Eski Excel (.xls)")
        assertHas(view("eski.ppt", byteArrayOf(1, 2)), "Eski PowerPoint (.ppt)")
        assertHas(view("bozuk.docx", "bu bir zip değil".toByteArray()), "class=\"err\"")
        assertHas(view("bozuk.pdf", "bu bir pdf değil".toByteArray()), "class=\"err\"", "Dosya açılamadı.")
    }

    @Test
    fun pdfShowsOneImagePerPage() {
        // The stub renders through PDFBox, so the pixels come from the fixture's real drawing.
        val viewer = openFromPicker(main, Fixtures.file("iki.pdf", Fixtures.pdf()))
        val list = viewer.findViewById<RecyclerView>(R.id.pdfPages)
        idleUntil { list.adapter != null }
        assertTrue(list.isShown)
        val pages = (list.adapter as PdfAdapter).pages
        // Each page is 400 by 200; one pixel that must be black and one that must not show the
        // page was really drawn and not left blank.
        assertEquals(2, pages.size)
        for (bmp in pages) {
            assertEquals(400, bmp.width)
            assertEquals(200, bmp.height)
            assertEquals(Color.BLACK, bmp.getPixel(100, 100))
            assertNotEquals(Color.BLACK, bmp.getPixel(300, 20))
        }
        // A long document draws only the pages that the list shows.
        ShadowPdfRenderer.ShadowPage.renders = 0
        val long = openFromPicker(main, Fixtures.file("uzun.pdf", Fixtures.pdf(60))).findViewById<RecyclerView>(R.id.pdfPages)
        idleUntil { long.adapter != null && ShadowPdfRenderer.ShadowPage.renders > 0 }
        assertEquals(60, long.adapter!!.itemCount)
        // The adapter holds all 60 pages but fewer were drawn, so pages are rendered as rows are
        // bound, not all at load.
        assertTrue(ShadowPdfRenderer.ShadowPage.renders < 60)
    }

    @Test
    fun editButtonOpensTheMatchingEditor() {
        for ((name, bytes, editor) in listOf(
            Triple("a.docx", Fixtures.docx(), EditorActivity::class.java),
            Triple("b.csv", "a,b".toByteArray(), TableEditorActivity::class.java),
            Triple("c.odp", Fixtures.odp(), SlideEditorActivity::class.java),
        )) {
            val viewer = openFromPicker(main, Fixtures.file(name, bytes))
            val edit = viewer.findViewById<View>(R.id.btnEdit)
            assertTrue(edit.isShown)
            edit.performClick()
            val next = shadowOf(viewer).nextStartedActivity
            assertEquals(editor.name, next.component!!.className)
            // The editor receives the same file's URI, checked through its last path segment.
            assertEquals(name, next.data!!.lastPathSegment)
        }
        // A PDF gives no edit button, so the loop's three types are the editable ones.
        assertFalse(openFromPicker(main, Fixtures.file("d.pdf", Fixtures.pdf(1))).findViewById<View>(R.id.btnEdit).isShown)
    }
}
