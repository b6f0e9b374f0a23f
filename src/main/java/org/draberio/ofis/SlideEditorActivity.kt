/*
 * Runs a slide editor that shows each slide as a card with a title field and a body field, stacked
 * in one vertical container. onCreate reads the intent's uri on the IO dispatcher, then adds one
 * card per loaded slide back on the main thread. The save button opens a create-document picker,
 * and saveTo gathers the fields, builds the pptx bytes and writes them off the main thread. It
 * then records the file in RecentStore. The titles and bodies lists stay in step with the
 * container's children, so slide i is the same card in all three.
 */
package org.draberio.ofis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.draberio.ofis.doc.SlideData
import org.draberio.ofis.doc.extractSlidesFromPptx
import org.draberio.ofis.doc.openZip
import org.draberio.ofis.doc.odfTextLines
import org.draberio.ofis.doc.slidesToPptx

/**
 * Sunum düzenleyici. Slaytlar düzenlenebilir başlık + gövde çiftleridir;
 * kaydederken tek bir .pptx olarak yazılır.
 */
class SlideEditorActivity : AppCompatActivity() {

    /**
     * Container whose children are the slide cards, in order. It is assigned in onCreate before
     * any card is added.
     */
    private lateinit var host: LinearLayout
    /**
     * Parallel to bodies: index i in both lists is the same card. Only addSlide appends to them
     * and nothing removes from them, so the two lists always have equal sizes.
     */
    private val titles = ArrayList<EditText>()
    private val bodies = ArrayList<EditText>()
    /**
     * Shown as the screen title and used to derive the suggested save name.
     */
    private var sourceName: String = ""

    /**
     * Registered as a field initializer so it exists before the activity starts. A null uri means
     * the picker was cancelled, and then nothing is written.
     */
    private val createPptx =
        registerForActivityResult(ActivityResultContracts.CreateDocument(FileTypes.MIME_PPTX)) { uri ->
            if (uri != null) saveTo(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_editor)
        host = findViewById(R.id.slides)

        sourceName = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.yeni_sunum)
        findViewById<TextView>(R.id.title).text = sourceName
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnSave).setOnClickListener {
            // For example, "rapor.odp" gives "rapor.pptx", and a name with no dot is kept whole.
            // ".pptx" becomes blank, so the suggestion is "sunum.pptx".
            val base = sourceName.substringBeforeLast('.').ifBlank { "sunum" }
            createPptx.launch("$base.pptx")
        }
        findViewById<ImageButton>(R.id.btnAddSlide).setOnClickListener { addSlide("", "") }

        EditorChrome.bindInfoStrip(this, R.string.sunum_uyari, EditorChrome.KEY_SUNUM_INFO)

        val uri = intent.data
        if (uri != null) {
            lifecycleScope.launch {
                val slides = try {
                    withContext(Dispatchers.IO) { loadSlides(uri, sourceName) }
                } catch (_: Exception) {
                    Toast.makeText(this@SlideEditorActivity, R.string.acilamadi, Toast.LENGTH_LONG).show()
                    emptyList()
                }
                // Runs on the main thread after withContext returns, so every card is created on
                // the UI thread.
                if (slides.isEmpty()) addSlide("", "") else slides.forEach { addSlide(it.title, it.body) }
            }
        } else {
            addSlide("", "")
        }
    }

    private fun addSlide(title: String, body: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_slide, host, false)
        // The label uses the count before this card is added, so the first card reads 1; renumber
        // then rewrites every label by position.
        view.findViewById<TextView>(R.id.slideLabel).text = getString(R.string.slayt_n, titles.size + 1)
        val t = view.findViewById<EditText>(R.id.slideTitle)
        val b = view.findViewById<EditText>(R.id.slideBody)
        t.setText(title)
        b.setText(body)
        titles.add(t)
        bodies.add(b)
        host.addView(view)
        renumber()
    }

    private fun renumber() {
        for (i in 0 until host.childCount) {
            host.getChildAt(i).findViewById<TextView>(R.id.slideLabel).text =
                getString(R.string.slayt_n, i + 1)
        }
    }

    /**
     * Pairs titles and bodies by index into SlideData, in on-screen order.
     */
    private fun collect(): List<SlideData> =
        titles.indices.map { SlideData(titles[it].text.toString(), bodies[it].text.toString()) }

    private fun loadSlides(uri: Uri, name: String): List<SlideData> {
        // When the provider reports no type, the type is guessed from the file name instead.
        val mime = contentResolver.getType(uri) ?: FileTypes.guessMime(name)
        if (FileTypes.isPptx(name, mime)) {
            return extractSlidesFromPptx(openZip(contentResolver, uri))
        }
        // ODF belgesi düz metne indirgenir: ilk satır başlık, kalanı gövde olur.
        val text = odfTextLines(openZip(contentResolver, uri), name)
        // An empty result makes onCreate add a single blank slide.
        if (text.isEmpty()) return emptyList()
        // For example, lines ["Plan", "a", "b"] give title "Plan" and body "a\nb".
        return listOf(SlideData(text.first(), text.drop(1).joinToString("\n")))
    }

    private fun saveTo(uri: Uri) {
        lifecycleScope.launch {
            try {
                // The slides are read here on the UI thread, which edits them.
                val slides = collect()
                withContext(Dispatchers.IO) {
                    val bytes = slidesToPptx(slides)
                    // A null stream raises an error that the outer catch turns into the failure
                    // toast.
                    contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
                        ?: error("yazılamadı")
                }
                try {
                    // Any failure here is swallowed, so it never turns a completed write into a
                    // failure toast.
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (_: Exception) {}
                // The provider's display name first; else "primary:Docs/deck.pptx" gives
                // "deck.pptx", and a uri with no path falls back to the default name.
                val newName = FileTypes.displayName(contentResolver, uri)
                    ?: uri.lastPathSegment?.substringAfterLast('/') ?: "sunum.pptx"
                // Records the saved file with the pptx type, whatever type the source file had.
                RecentStore(this@SlideEditorActivity).add(
                    uri,
                    newName,
                    FileTypes.MIME_PPTX
                )
                Toast.makeText(this@SlideEditorActivity, R.string.kaydedildi, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@SlideEditorActivity, R.string.kaydedilemedi, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * Intent extra carrying the display name; without it, the new-presentation string is used.
         */
        const val EXTRA_NAME = "name"
    }
}
