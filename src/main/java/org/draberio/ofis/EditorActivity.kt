package org.draberio.ofis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.draberio.ofis.doc.extractPlainTextFromDocx
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.odfTextLines
import org.draberio.ofis.doc.textToDocx

/**
 * Düzenleyici.
 * İntent'ten gelen belgeyi (tür uzantıdan çıkar) açar; içeriği düz metin (EditText) olarak
 * verir. Kaydederken biçim seçilir: docx veya txt.
 */
class EditorActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_NAME = "name"
    }

    private lateinit var editor: EditText
    private var sourceName = ""
    private var sourceIsDocx = false

    private val createDocx =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument(FileTypes.MIME_DOCX),
        ) { uri -> uri?.let { saveTo(it, true) } }

    private val createTxt =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument(FileTypes.MIME_TXT),
        ) { uri -> uri?.let { saveTo(it, false) } }

    private fun askSave() {
        // Drops only the last extension, so "rapor.v2.docx" gives "rapor.v2". A name with no dot
        // stays whole, and a blank result falls back to "yazi".
        val base = sourceName.substringBeforeLast('.').ifBlank { "yazi" }
        OfisDialogs.choices(
            this,
            R.string.kaydet,
            arrayOf<CharSequence>(getString(R.string.docx_olarak), getString(R.string.txt_olarak)),
        ) { which ->
            if (which == 0) createDocx.launch("$base.docx") else createTxt.launch("$base.txt")
        }
    }

    private fun loadText(uri: Uri, name: String): String {
        val lower = name.lowercase()
        // The format comes from the name's extension, not the content, and the check ignores case.
        // ".docx" and ".odt" are read as documents (ODT as SlideEditorActivity reads ODF); anything
        // else is read as UTF-8 text.
        return if (lower.endsWith(".docx")) {
            sourceIsDocx = true
            extractPlainTextFromDocx(openZip(contentResolver, uri))
        } else if (lower.endsWith(".odt")) {
            odfTextLines(openZip(contentResolver, uri), name).joinToString("\n")
        } else {
            // A null stream yields an empty string instead of an error.
            contentResolver.openInputStream(uri)?.use {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
            }.orEmpty()
        }
    }

    private fun saveTo(uri: Uri, docx: Boolean) {
        lifecycleScope.launch {
            try {
                // The text is read here on the UI thread, which edits it.
                val text = editor.text.toString()
                withContext(Dispatchers.IO) {
                    val bytes = if (docx) textToDocx(text)
                    else text.toByteArray(Charsets.UTF_8)
                    // Mode "w" writes over any existing content. A null stream throws, so the
                    // failure toast is shown.
                    contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
                        ?: throw IllegalStateException("yazılamadı")
                }
                // uygulama içi kayıtlara al (yeni konuma)
                try {
                    // Asks for lasting read access for the recent list only. If this fails, the
                    // save still counts as done.
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                } catch (_: Exception) {}
                // The provider's display name first; else the text after the last '/', e.g.
                // "x/y/a.docx" gives "a.docx". The fixed name is used only when there is no path
                // segment.
                val name =
                    FileTypes.displayName(contentResolver, uri)
                        ?: uri.lastPathSegment?.substringAfterLast('/')
                        ?: if (docx) "belge.docx" else "belge.txt"
                val mime = if (docx) FileTypes.MIME_DOCX else FileTypes.MIME_TXT
                RecentStore(this@EditorActivity).add(uri, name, mime)
                Toast.makeText(this@EditorActivity, R.string.kaydedildi, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@EditorActivity, R.string.kaydedilemedi, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        editor = findViewById(R.id.editor)
        // This name also picks the load format. A missing extra gives the new-document title,
        // which is then read as text.
        sourceName = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.yeni_belge)
        findViewById<TextView>(R.id.title).text = sourceName
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnSave).setOnClickListener { askSave() }
        EditorChrome.bindInfoStrip(this, R.string.duzen_uyari, EditorChrome.KEY_YAZI_INFO)

        // With no data URI the editor starts empty.
        intent.data?.let { uri ->
            lifecycleScope.launch {
                // A damaged or unreadable document shows the error and leaves the editor empty.
                val text =
                    try {
                        withContext(Dispatchers.IO) {
                            loadText(uri, sourceName)
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@EditorActivity, R.string.acilamadi, Toast.LENGTH_LONG).show()
                        ""
                    }
                editor.setText(text)
            }
        }
    }
}
