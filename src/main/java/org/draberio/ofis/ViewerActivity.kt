/*
 * Shows a document passed to it by URI, with its name in a title bar and an edit button that opens
 * one of three editor activities chosen by FileTypes checks. PDFs are opened on the IO dispatcher
 * into a PdfRenderer kept in fields, and the page list gets a lazy list of page bitmaps. Every
 * other type is turned into an HTML string off the main thread, then written to the cache and
 * loaded into the WebView. Any exception while loading replaces the view with an error page.
 * onDestroy closes the renderer and descriptor that openPdf stored.
 */
package org.draberio.ofis

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.draberio.ofis.doc.esc as escHtml
import org.draberio.ofis.doc.htmlPage
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.renderCsv
import org.draberio.ofis.doc.renderDocx
import org.draberio.ofis.doc.renderOdf
import org.draberio.ofis.doc.renderPlain
import org.draberio.ofis.doc.renderPptx
import org.draberio.ofis.doc.renderXlsx

/** Belge görüntüleyici; belgeleri HTML'e çevirip WebView'de, PDF'leri PdfRenderer ile gösterir. */
class ViewerActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var pdfList: RecyclerView
    private lateinit var progress: ProgressBar
    /**
     * Set only by openPdf and null for non-PDF input, so the safe calls in onDestroy skip it.
     */
    private var renderer: PdfRenderer? = null
    private var pfd: ParcelFileDescriptor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewer)
        web = findViewById(R.id.web)
        pdfList = findViewById(R.id.pdfPages)
        progress = findViewById(R.id.progress)

        web.settings.apply {
            builtInZoomControls = true
            displayZoomControls = false
            javaScriptEnabled = false
            defaultTextEncodingName = "utf-8"
            allowFileAccess = true
        }
        web.setBackgroundColor(getColor(R.color.paper))

        val uri: Uri? = intent.data
        // The name falls back from the extra to the URI's last segment to the app name, and it
        // feeds every FileTypes check below.
        val name = intent.getStringExtra(EXTRA_NAME) ?: uri?.lastPathSegment ?: getString(R.string.app_name)
        findViewById<TextView>(R.id.title).text = name
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        if (uri == null) {
            Toast.makeText(this, R.string.acilamadi, Toast.LENGTH_LONG).show(); finish(); return
        }
        // The intent's type wins over the resolver's, and guessing from the name is the last
        // resort.
        val mime = intent.type ?: contentResolver.getType(uri) ?: FileTypes.guessMime(name)

        // Düzenle: dosya türüne göre uygun düzenleyiciyi açar
        val editBtn = findViewById<ImageButton>(R.id.btnEdit)
        // The first matching check wins, and each branch grants read permission so the editor can
        // open the same URI.
        when {
            FileTypes.canEditText(name, mime) -> { editBtn.visibility = View.VISIBLE
                editBtn.setOnClickListener {
                    startActivity(Intent(this, EditorActivity::class.java).setData(uri)
                        .putExtra(EXTRA_NAME, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } }
            FileTypes.canEditTable(name, mime) -> { editBtn.visibility = View.VISIBLE
                editBtn.setOnClickListener {
                    startActivity(Intent(this, TableEditorActivity::class.java).setData(uri)
                        .putExtra(EXTRA_NAME, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } }
            FileTypes.canEditSlides(name, mime) -> { editBtn.visibility = View.VISIBLE
                editBtn.setOnClickListener {
                    startActivity(Intent(this, SlideEditorActivity::class.java).setData(uri)
                        .putExtra(EXTRA_NAME, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } }
        }

        // Runs on the main thread; only the reading and parsing move to IO, so views are touched
        // after withContext returns.
        lifecycleScope.launch {
            try {
                if (FileTypes.isPdf(name, mime)) {
                    withContext(Dispatchers.IO) { openPdf(uri) }
                } else {
                    val html = withContext(Dispatchers.IO) { toHtml(uri, name, mime) }
                    progress.visibility = View.GONE
                    showHtml(html)
                }
            } catch (e: Exception) {
                progress.visibility = View.GONE
                // A null exception message gives an empty second paragraph.
                showHtml(htmlPage(name, """<p class="err">${escHtml(getString(R.string.acilamadi))}</p><p>${escHtml(e.message ?: "")}</p>"""))
            }
        }
    }

    /** PDF — Android PdfRenderer ile sayfa sayfa bitmap olarak gösterir. */
    private fun openPdf(uri: Uri) {
        // The duplicate keeps a descriptor open after the asset descriptor is closed; a null
        // result throws, and onCreate turns that into the error page.
        contentResolver.openAssetFileDescriptor(uri, "r")?.let { afd ->
            pfd = afd.parcelFileDescriptor.dup(); afd.close()
        } ?: throw IllegalStateException(getString(R.string.acilamadi))
        renderer = PdfRenderer(pfd!!)
        // A page is drawn when the list binds it, so only the shown pages hold bitmaps, and on the
        // UI thread, where onDestroy closes the renderer.
        val pages = renderer!!.let { r ->
            object : AbstractList<Bitmap>() {
                // The page count is read once, when the list is built.
                override val size = r.pageCount
                override fun get(index: Int): Bitmap = r.openPage(index).use { p ->
                    val w = p.width.coerceAtLeast(1) * 2; val h = p.height.coerceAtLeast(1) * 2
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    // With no clip or matrix, the page is scaled to fill the whole bitmap.
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bmp
                }
            }
        }
        // openPdf runs on the IO dispatcher, so view changes are posted to the UI thread.
        runOnUiThread {
            progress.visibility = View.GONE
            web.visibility = View.GONE
            pdfList.visibility = View.VISIBLE
            pdfList.layoutManager = LinearLayoutManager(this)
            pdfList.adapter = PdfAdapter(pages)
        }
    }

    /** Girdiyi okuyup türüne göre HTML'e çevirir. */
    private fun toHtml(uri: Uri, name: String, mime: String): String {
        // A non-null marker stops here, before any parsing.
        FileTypes.isLegacyBinary(name, mime)?.let { marker ->
            return htmlPage(name, """<p class="err">$marker</p>""")
        }
        // Checks run in order and the first match decides, so the ZIP-based formats are tested
        // before CSV, HTML and the plain-text fallback.
        return when {
            FileTypes.isDocx(name, mime) -> renderDocx(openZip(contentResolver, uri), name)
            FileTypes.isXlsx(name, mime) -> renderXlsx(openZip(contentResolver, uri), name)
            FileTypes.isPptx(name, mime) -> renderPptx(openZip(contentResolver, uri), name)
            FileTypes.isOdf(name, mime)  -> renderOdf(openZip(contentResolver, uri), name)
            FileTypes.isCsv(name, mime)  -> renderCsv(name, readText(uri))
            // HTML is returned unwrapped, not passed through htmlPage; scripts stay off because
            // JavaScript is disabled above.
            name.lowercase(Locale.ROOT).endsWith(".html") ||
                name.lowercase(Locale.ROOT).endsWith(".htm") ||
                mime.contains("html") -> readText(uri)            // saf HTML: olduğu gibi döndür
            else -> renderPlain(name, readText(uri))
        }
    }

    /**
     * The whole stream is read into memory before decoding, and a null stream throws.
     */
    private fun readText(uri: Uri): String =
        contentResolver.openInputStream(uri)?.use { decodeText(it.readBytes()) }
            ?: throw IllegalArgumentException(getString(R.string.acilamadi))

    /** HTML'i önce cache dosyası üzerinden yükler, olmazsa satır-içi base64 ile. */
    private fun showHtml(html: String) {
        try {
            // The fixed name means each call overwrites the last page, and loading it by file URI
            // relies on allowFileAccess set in onCreate.
            val f = File(cacheDir, "view.html")
            f.outputStream().use { it.writer(Charsets.UTF_8).use { w -> w.write(html) } }
            web.loadUrl(f.toURI().toString())
        } catch (e: Exception) {
            // Used when writing or loading the cache file throws; base64 keeps characters such as
            // # or % from being read as URL syntax.
            val b64 = Base64.encodeToString(html.toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP)
            web.loadData(b64, "text/html; charset=utf-8", "base64")
        }
    }

    /**
     * The renderer is closed before the descriptor it reads from.
     */
    override fun onDestroy() { renderer?.close(); pfd?.close(); super.onDestroy() }

    companion object {
        /**
         * The same key carries the display name to the editor activities.
         */
        const val EXTRA_NAME = "name"
    }
}
