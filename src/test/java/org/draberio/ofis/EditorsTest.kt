package org.draberio.ofis

import android.app.Activity
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.nio.file.Files
import org.draberio.ofis.doc.SlideData
import org.draberio.ofis.doc.extractPlainTextFromDocx
import org.draberio.ofis.doc.extractSlidesFromPptx
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.parseCsv
import org.draberio.ofis.doc.parseXlsx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorsTest {
    private val main by lazy { launchMain() }
    private val dir: File by lazy { Files.createTempDirectory("kayit").toFile() }

    /** Opens a new document of the sheet's [card] from the main screen. */
    private fun openNew(card: Int): Activity {
        main.findViewById<View>(R.id.btnNew).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(card)!!.performClick()
        return startNext(main)
    }

    /** Opens [name] in the viewer and presses its Edit button. */
    private fun openForEdit(name: String, bytes: ByteArray): Activity {
        val viewer = openFromPicker(main, Fixtures.file(name, bytes))
        viewer.findViewById<View>(R.id.btnEdit).performClick()
        return startNext(viewer)
    }

    /** Saves through the save button, the format list (item [choice], if any) and the create-document picker. */
    private fun save(editor: Activity, choice: Int?, target: File): String {
        editor.findViewById<View>(R.id.btnSave).performClick()
        if (choice != null) chooseItem(choice)
        val before = ShadowToast.shownToastCount()
        answerPicker(editor, Uri.fromFile(target))
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    private fun zip(file: File) = openZip(app.contentResolver, Uri.fromFile(file))

    private fun topRecent() = RecentStore(app).list().first().name

    @Test
    fun textEditorSavesDocxAndTxt() {
        val editor = openNew(R.id.cardYazi)
        val text = "Başlık & <özet>\n\n  iki  boşluk"
        editor.findViewById<EditText>(R.id.editor).setText(text)
        val docx = File(dir, "yazi.docx")
        assertEquals("Dosya kaydedildi.", save(editor, 0, docx))
        assertEquals(text, extractPlainTextFromDocx(zip(docx)))
        assertEquals("yazi.docx", topRecent())
        assertTrue(page(openFromPicker(main, docx)).contains("<p>Başlık &amp; &lt;özet&gt;</p>"))
        val txt = File(dir, "yazi.txt")
        assertEquals("Dosya kaydedildi.", save(editor, 1, txt))
        assertEquals(text, txt.readText())
        assertEquals("Dosya kaydedilemedi.", save(editor, 1, File("/yok/klasor/yazi.txt")))
    }

    @Test
    fun textEditorOpensTxtDocxAndOdt() {
        for ((name, bytes, expected) in listOf(
            Triple("not.txt", "düz metin\nikinci".toByteArray(), "düz metin\nikinci"),
            Triple("rapor.docx", Fixtures.docx(), "Önce kalın sonraeğikdüz\nHücre1\nHücre2"),
            Triple("not.odt", Fixtures.odt(), "ODT Başlık\nMerhaba & hoşça kal"),
        )) {
            val editor = openForEdit(name, bytes) as EditorActivity
            assertEquals(name, editor.findViewById<TextView>(R.id.title).text.toString())
            idleUntil { editor.findViewById<EditText>(R.id.editor).text.toString() == expected }
        }
    }

    @Test
    fun damagedDocumentsOpenEmptyEditorsWithAnError() {
        for ((name, part) in listOf("bozuk.docx" to "word/document.xml", "bozuk.xlsx" to "xl/worksheets/sheet1.xml", "bozuk.pptx" to "ppt/slides/slide1.xml")) {
            val before = ShadowToast.shownToastCount()
            openForEdit(name, zipOf(part to "<belge></yarım>"))
            idleUntil { ShadowToast.shownToastCount() > before }
            assertEquals("Dosya açılamadı.", ShadowToast.getTextOfLatestToast().toString())
        }
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun tableEditorEditsCellsAddsRowsAndColumnsAndSaves() {
        val editor = openNew(R.id.cardTablo)
        val sheet = editor.findViewById<SpreadsheetView>(R.id.sheet)
        val name = editor.findViewById<TextView>(R.id.formulaName)
        val input = editor.findViewById<EditText>(R.id.formulaInput)
        idleUntil { sheet.width > 0 }
        val res = editor.resources
        val cellW = res.getDimension(R.dimen.cell_width)
        val cellH = res.getDimension(R.dimen.cell_height)
        fun cellAt(col: Int, row: Int) = tap(
            sheet, res.getDimension(R.dimen.row_header_width) + (col + 0.5f) * cellW,
            res.getDimension(R.dimen.col_header_height) + (row + 0.5f) * cellH,
        )
        cellAt(1, 1)
        assertEquals("B2", name.text.toString())
        input.setText("42")
        cellAt(0, 0)
        assertEquals("A1", name.text.toString())
        input.setText("Ad, Soyad")
        cellAt(1, 1)
        assertEquals("42", input.text.toString())

        val rows = sheet.rowCount
        val cols = sheet.colCount
        for (item in 1..2) {
            editor.findViewById<View>(R.id.btnMore).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        }
        assertEquals(rows + 1, sheet.rowCount)
        assertEquals(cols + 1, sheet.colCount)

        val written = listOf(listOf("Ad, Soyad", ""), listOf("", "42"))
        val xlsx = File(dir, "tablo.xlsx")
        assertEquals("Dosya kaydedildi.", save(editor, 0, xlsx))
        assertEquals(written, parseXlsx(zip(xlsx)).single().rows)
        assertEquals("tablo.xlsx", topRecent())
        val csv = File(dir, "tablo.csv")
        assertEquals("Dosya kaydedildi.", save(editor, 1, csv))
        assertEquals("\"Ad, Soyad\",\r\n,42\r\n", csv.readText())
        assertEquals(written, parseCsv(decodeText(csv.readBytes())))
    }

    @Test
    fun tableEditorOpensXlsxOdsAndCsv() {
        for ((name, bytes, expected) in listOf(
            Triple("hesap.xlsx", Fixtures.xlsx(), listOf(listOf("Ocak", "", "42"))),
            Triple("tablo.ods", Fixtures.ods(), listOf(listOf("Ad", "x", "x"), listOf("7", "", ""))),
            Triple("liste.csv", "ad;not\n\"Ali; Veli\";5".toByteArray(), listOf(listOf("ad", "not", ""), listOf("Ali; Veli", "5", ""))),
        )) {
            val sheet = openForEdit(name, bytes).findViewById<SpreadsheetView>(R.id.sheet)
            idleUntil { sheet.collect()[0][0].isNotEmpty() }
            assertEquals(expected, sheet.collect().take(expected.size).map { it.take(3) })
        }
    }

    private fun slides(editor: Activity): List<SlideData> {
        val host = editor.findViewById<LinearLayout>(R.id.slides)
        return (0 until host.childCount).map { host.getChildAt(it) }.map {
            SlideData(it.findViewById<EditText>(R.id.slideTitle).text.toString(), it.findViewById<EditText>(R.id.slideBody).text.toString())
        }
    }

    @Test
    fun slideEditorEditsAddsSlidesAndSavesPptx() {
        val editor = openNew(R.id.cardSunum)
        val host = editor.findViewById<LinearLayout>(R.id.slides)
        editor.findViewById<View>(R.id.btnAddSlide).performClick()
        assertEquals("Slayt 2", host.getChildAt(1).findViewById<TextView>(R.id.slideLabel).text.toString())
        val written = listOf(SlideData("Açılış", "birinci satır\nikinci satır"), SlideData("Son & söz", "teşekkürler"))
        written.forEachIndexed { i, slide ->
            host.getChildAt(i).findViewById<EditText>(R.id.slideTitle).setText(slide.title)
            host.getChildAt(i).findViewById<EditText>(R.id.slideBody).setText(slide.body)
        }
        val pptx = File(dir, "sunum.pptx")
        assertEquals("Dosya kaydedildi.", save(editor, null, pptx))
        assertEquals(written, extractSlidesFromPptx(zip(pptx)))
        assertEquals("sunum.pptx", topRecent())
        val page = page(openFromPicker(main, pptx))
        assertTrue(page, page.contains("Slayt 2") && page.contains("Son &amp; söz"))
    }

    @Test
    fun slideEditorOpensPptxAndOdp() {
        val pptx = openForEdit("sunum.pptx", Fixtures.pptx())
        idleUntil { slides(pptx).size == 2 }
        assertEquals(listOf(SlideData("Giriş", "Birinci madde"), SlideData("Resimli", "")), slides(pptx))
        val odp = openForEdit("sunu.odp", Fixtures.odp())
        idleUntil { slides(odp).first().title.isNotEmpty() }
        assertEquals(listOf(SlideData("ODP Başlık", "Gövde satırı")), slides(odp))
    }

    @Test
    fun infoStripStaysClosedForThatEditorOnly() {
        val first = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
        assertEquals(first.getString(R.string.duzen_uyari), first.findViewById<TextView>(R.id.infoStripText).text.toString())
        first.findViewById<View>(R.id.infoStripClose).performClick()
        assertFalse(first.findViewById<View>(R.id.infoStrip).isShown)
        assertFalse(Robolectric.buildActivity(EditorActivity::class.java).setup().get().findViewById<View>(R.id.infoStrip).isShown)
        assertTrue(Robolectric.buildActivity(TableEditorActivity::class.java).setup().get().findViewById<View>(R.id.infoStrip).isShown)
        assertTrue(Robolectric.buildActivity(SlideEditorActivity::class.java).setup().get().findViewById<View>(R.id.infoStrip).isShown)
    }
}
