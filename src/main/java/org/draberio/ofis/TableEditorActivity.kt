/*
 * Shows a spreadsheet grid for editing, filled from the intent's data URI or left empty, and
 * writes it out as XLSX or CSV to a document the user picks. onCreate wires the toolbar, a popup
 * for adding rows and columns, and a formula bar kept in two-way sync with the selected cell. The
 * updatingBar flag keeps the bar's own refresh from being written back into the cell. Loading runs
 * loadGrid on the IO dispatcher and hands the rows to sheet.setGrid on the main thread. Saving
 * goes from askSave to a create-document launcher to saveTo, which serializes off the main thread
 * and records the file in RecentStore.
 */
package org.draberio.ofis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.draberio.ofis.doc.extractOdsGrid
import org.draberio.ofis.doc.gridToCsv
import org.draberio.ofis.doc.gridToXlsx
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.parseCsv
import org.draberio.ofis.doc.parseXlsx

class TableEditorActivity : AppCompatActivity() {

    private lateinit var sheet: SpreadsheetView
    private lateinit var formulaName: TextView
    private lateinit var formulaInput: EditText
    private var sourceName = ""
    /**
     * True only while onSelectionChanged fills the formula bar, so afterTextChanged does not copy
     * that same text back into the cell.
     */
    private var updatingBar = false

    companion object {
        const val EXTRA_NAME = "name"
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * result API requires; a cancelled picker gives a null URI and nothing is saved.
     */
    private val createXlsx: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument(FileTypes.MIME_XLSX)
    ) { uri -> uri?.let { saveTo(it, xlsx = true) } }

    private val createCsv: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument(FileTypes.MIME_CSV)
    ) { uri -> uri?.let { saveTo(it, xlsx = false) } }

    private fun askSave() {
        // The suggested name drops only the last extension, so "report.ods" gives "report"; a name
        // with no dot is kept whole, and a blank result falls back to "tablo".
        val base = sourceName.substringBeforeLast('.').ifBlank { "tablo" }
        OfisDialogs.choices(
            this, R.string.kaydet,
            arrayOf(getString(R.string.xlsx_olarak), getString(R.string.csv_olarak)),
        ) { i -> if (i == 0) createXlsx.launch("$base.xlsx") else createCsv.launch("$base.csv") }
    }

    /**
     * Picks a parser by format. XLSX keeps only the first sheet's rows, ODS goes through
     * extractOdsGrid, and anything else is read whole and parsed as CSV text. It does blocking
     * I/O, so it is called on Dispatchers.IO.
     */
    private fun loadGrid(uri: Uri, name: String): List<List<String>> {
        // The provider's MIME type wins, and the name is used to guess one only when the provider
        // gives none.
        val mime = contentResolver.getType(uri) ?: FileTypes.guessMime(name)
        return when {
            // A workbook with no sheets yields an empty grid rather than failing.
            FileTypes.isXlsx(name, mime) -> parseXlsx(openZip(contentResolver, uri)).firstOrNull()?.rows ?: emptyList()
            name.lowercase().endsWith(".ods") || mime.contains("opendocument.spreadsheet") ->
                extractOdsGrid(openZip(contentResolver, uri))
            else -> {
                // A null stream is read as zero bytes instead of raising.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                parseCsv(decodeText(bytes))
            }
        }
    }

    private fun saveTo(uri: Uri, xlsx: Boolean) {
        lifecycleScope.launch {
            try {
                // The cells are read here on the UI thread, which edits them.
                val grid = sheet.collect()
                withContext(Dispatchers.IO) {
                    val bytes = if (xlsx) gridToXlsx(grid) else gridToCsv(grid)
                    // A null output stream becomes an exception, so the outer catch shows the
                    // failure toast and the file is not added to the recent list.
                    contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
                        ?: throw IllegalStateException("yazılamadı")
                }
                // Read access is kept across restarts where the provider allows it; a refusal is
                // ignored so the save still counts as done.
                try {
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (_: Exception) {
                }
                // The provider's display name first; else a document URI's last segment can hold a
                // path, so only the part after the last slash is kept for the recent list.
                val name = FileTypes.displayName(contentResolver, uri)
                    ?: uri.lastPathSegment?.substringAfterLast('/') ?: if (xlsx) "tablo.xlsx" else "tablo.csv"
                // The entry takes the MIME of the chosen output format, not of the source file.
                RecentStore(this@TableEditorActivity).add(
                    uri, name,
                    if (xlsx) FileTypes.MIME_XLSX else FileTypes.MIME_CSV,
                )
                Toast.makeText(this@TableEditorActivity, R.string.kaydedildi, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(this@TableEditorActivity, R.string.kaydedilemedi, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_table_editor)

        sheet = findViewById(R.id.sheet)
        formulaName = findViewById(R.id.formulaName)
        formulaInput = findViewById(R.id.formulaInput)

        // Without the name extra, the new-table string serves both as the title and as the base
        // for the suggested save name.
        sourceName = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.yeni_tablo)
        findViewById<TextView>(R.id.title).text = sourceName

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnSave).setOnClickListener { askSave() }
        // Item ids 1 and 2 add a row and a column; returning true marks every click as handled.
        findViewById<ImageButton>(R.id.btnMore).setOnClickListener { anchor ->
            PopupMenu(this, anchor).apply {
                menu.add(0, 1, 0, R.string.satir_ekle)
                menu.add(0, 2, 1, R.string.sutun_ekle)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        1 -> sheet.addRow()
                        2 -> sheet.addColumn()
                    }
                    true
                }
                show()
            }
        }

        EditorChrome.bindInfoStrip(this, R.string.tablo_uyari, EditorChrome.KEY_TABLO_INFO)

        // Formula bar ↔ sheet cell sync.
        sheet.onSelectionChanged = { _, _, addr, value ->
            updatingBar = true
            formulaName.text = addr
            formulaInput.setText(value)
            // Cursor to end.
            formulaInput.setSelection(formulaInput.text.length)
            updatingBar = false
        }
        // Typing in the bar goes straight into the selected cell, unless updatingBar shows that
        // the sheet itself is filling the bar.
        formulaInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!updatingBar) sheet.setSelectedValue(s?.toString().orEmpty())
            }
        })
        // The cursor move is posted so it runs after the focus change has been handled.
        formulaInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) formulaInput.post { formulaInput.setSelection(formulaInput.text.length) }
        }

        val uri = intent.data
        if (uri == null) {
            // With no data URI the editor opens an empty table.
            sheet.setGrid(emptyList())
        } else {
            lifecycleScope.launch {
                // A damaged or unreadable document shows the error and leaves an empty table.
                val grid = try {
                    withContext(Dispatchers.IO) { loadGrid(uri, sourceName) }
                } catch (_: Exception) {
                    Toast.makeText(this@TableEditorActivity, R.string.acilamadi, Toast.LENGTH_LONG).show()
                    emptyList()
                }
                sheet.setGrid(grid)
            }
        }
    }
}
