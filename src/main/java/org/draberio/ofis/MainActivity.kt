/*
 * Serves as the home screen: a list of recent documents kept in RecentStore, plus ways to open,
 * receive or create documents. A document chosen in the system picker, or sent by another app as a
 * VIEW or EDIT intent, gets a display name and a MIME type, is recorded in the store, and is then
 * opened in ViewerActivity. refresh() redraws the list from store.list() after each change to the
 * store and on every onResume. Swipe and dialog removal both go through removeFromList, which
 * offers an undo that puts the item back at its old position. A bottom sheet starts one of three
 * editor activities for a new document.
 */
package org.draberio.ofis

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar

class MainActivity : AppCompatActivity() {

    private lateinit var store: RecentStore
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    /**
     * The first callback opens a tapped item and the second asks before removing it. Both run only
     * after onCreate, so the lateinit store is set by the time they use it.
     */
    private val adapter = RecentAdapter(
        { item -> openUri(Uri.parse(item.uri), item.name, item.mime) },
        { item -> confirmRemove(item) },
    )

    /**
     * A result launcher has to be registered before the activity starts, and a field initializer
     * does that. Any exception from the persistable grant is ignored, so the document is still
     * recorded and opened without a lasting permission.
     */
    private val openDoc = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: Exception) {
            }
            val name = queryName(uri)
            // The MIME type comes from the resolver first and is guessed from the name only when
            // the resolver returns null.
            val mime = contentResolver.getType(uri) ?: FileTypes.guessMime(name)
            store.add(uri, name, mime)
            refresh()
            openUri(uri, name, mime)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        store = RecentStore(this)
        empty = findViewById(R.id.emptyRecent)
        list = findViewById(R.id.recentList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // "Belge Aç" butonu - Android Belge Seçici
        findViewById<Button>(R.id.btnOpen).setOnClickListener {
            openDoc.launch(arrayOf("*/*"))
        }

        // "Yeni Belge" butonu - Tür seçim paneli aç
        findViewById<Button>(R.id.btnNew).setOnClickListener {
            showNewChooser()
        }

        // Hakkında butonu - Hakkında ekranını aç
        findViewById<ImageButton>(R.id.btnAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // Bilgilendirme kartı - "Anladım" butonuyla bir daha gösterme (hatırla)
        val introCard = findViewById<View>(R.id.introCard)
        val introPrefs = getSharedPreferences(PREFS_UI, MODE_PRIVATE)
        // Once the flag is stored, the card stays hidden every time the activity is created.
        // apply() writes the flag in the background.
        if (introPrefs.getBoolean(KEY_INTRO_DISMISSED, false)) {
            introCard.visibility = View.GONE
        }
        findViewById<View>(R.id.btnDismissIntro).setOnClickListener {
            introCard.visibility = View.GONE
            introPrefs.edit().putBoolean(KEY_INTRO_DISMISSED, true).apply()
        }

        // Listede kaydırarak kaldırma (dokunmatik cihazlarda)
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Nothing happens when itemAt returns null for the holder's current position.
                val item = adapter.itemAt(viewHolder.bindingAdapterPosition) ?: return
                removeFromList(item)
            }
        }).attachToRecyclerView(list)

        refresh()
        AppUpdate.checkInBackground(this)
        // handleIncoming does not refresh the list itself; onResume, which follows, does. A
        // recreated activity (after rotation) has handled its intent already.
        if (savedInstanceState == null) handleIncoming(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    // Başka uygulamalardan gelen ACTION_VIEW / ACTION_EDIT niyetlerini
    // son belgelere ekler ve görüntüleyicide açar.
    private fun handleIncoming(intent: Intent?) {
        val uri = intent?.data ?: return
        // An intent that carries data but has any other action is ignored.
        if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_EDIT) return
        val name = queryName(uri)
        // The MIME type is taken from the intent first, then from the resolver, then guessed from
        // the name.
        val mime = intent.type ?: contentResolver.getType(uri) ?: FileTypes.guessMime(name)
        store.add(uri, name, mime)
        openUri(uri, name, mime)
    }

    /**
     * Belgeleri uygulamanın içinde (ViewerActivity) açar.
     */
    private fun openUri(uri: Uri, name: String, mime: String) {
        startActivity(
            Intent(this, ViewerActivity::class.java)
                .setDataAndType(uri, mime)
                .putExtra(ViewerActivity.EXTRA_NAME, name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    // A missing or null display name falls back to the last path segment, then to "belge".
    private fun queryName(uri: Uri): String =
        FileTypes.displayName(contentResolver, uri) ?: uri.lastPathSegment ?: "belge"

    private fun refresh() {
        val items = store.list()
        empty.isVisible = items.isEmpty()
        adapter.submit(items)
    }

    private fun removeFromList(item: RecentItem) {
        // The position is looked up before the removal so undo can put the item back in the same
        // place. For example, the third entry gives 2. An item that is not in the list gives -1,
        // which becomes 0, so undo puts it at the top.
        val position = store.list().indexOfFirst { it.uri == item.uri }.coerceAtLeast(0)
        // When the store returns null, the item passed in is kept for undo instead.
        val removed = store.remove(item.uri) ?: item
        refresh()
        // Geri al (Undo) desteği - Kullanıcı yanlışlıkla sildiğinde geri getirebilsin
        Snackbar.make(list, R.string.listeden_kaldirildi, Snackbar.LENGTH_LONG)
            .setAction(R.string.geri_al) {
                // The undo action puts the saved item back at the saved index and redraws the
                // list.
                store.insert(removed, position)
                refresh()
            }.show()
    }

    private fun confirmRemove(item: RecentItem) {
        OfisDialogs.confirm(
            this, item.name, R.string.listeden_kaldir_soru, R.string.listeden_kaldir,
        ) { removeFromList(item) }
    }

    private fun showNewChooser() {
        val dialog = BottomSheetDialog(this, R.style.ThemeOverlay_DrabeRioOfis_BottomSheet)
        // The view is inflated with a null parent, and dialog.setContentView then places it in the
        // sheet container.
        val sheet = layoutInflater.inflate(R.layout.sheet_new_document, null).also { dialog.setContentView(it) }

        // Kart yapılandırması için yardımcı fonksiyon
        fun bindTypeCard(
            root: View,
            tileBg: Int,
            iconRes: Int,
            title: Int,
            subtitle: Int,
            onClick: () -> Unit,
        ) {
            root.findViewById<View>(R.id.typeTile).setBackgroundResource(tileBg)
            root.findViewById<ImageView>(R.id.typeIcon).setImageResource(iconRes)
            root.findViewById<TextView>(R.id.typeTitle).setText(title)
            root.findViewById<TextView>(R.id.typeSubtitle).setText(subtitle)
            // Screen readers read the title and subtitle together, for example "Title. Subtitle".
            root.contentDescription = "${getString(title)}. ${getString(subtitle)}"
            root.setOnClickListener { onClick() }
        }

        bindTypeCard(
            sheet.findViewById(R.id.cardYazi), R.drawable.bg_tile_yazi, R.drawable.ic_type_yazi,
            R.string.baslik_yazi, R.string.tur_yazi_alt,
        ) { dialog.dismiss(); startActivity(Intent(this, EditorActivity::class.java)) }

        bindTypeCard(
            sheet.findViewById(R.id.cardTablo), R.drawable.bg_tile_tablo, R.drawable.ic_type_tablo,
            R.string.baslik_tablo, R.string.tur_tablo_alt,
        ) { dialog.dismiss(); startActivity(Intent(this, TableEditorActivity::class.java)) }

        bindTypeCard(
            sheet.findViewById(R.id.cardSunum), R.drawable.bg_tile_sunum, R.drawable.ic_type_sunum,
            R.string.baslik_sunum, R.string.tur_sunum_alt,
        ) { dialog.dismiss(); startActivity(Intent(this, SlideEditorActivity::class.java)) }

        sheet.findViewById<View>(R.id.btnCloseSheet).setOnClickListener { dialog.dismiss() }

        // Açıldığında paneli şeffaf arka planla, tamamen açık gösterir.
        dialog.setOnShowListener {
            // design_bottom_sheet is the Material container view around the content. Making it
            // transparent lets the layout's own background show through.
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                BottomSheetBehavior.from(bottomSheet).apply {
                    // skipCollapsed together with STATE_EXPANDED opens the sheet at full height,
                    // and on dismissal it skips the collapsed state.
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        dialog.show()
    }

    companion object {
        /**
         * This is the preferences file name and the key that remember that the intro card was
         * dismissed.
         */
        private const val PREFS_UI = "draberio_ofis_ui"
        private const val KEY_INTRO_DISMISSED = "intro_dismissed"
    }
}
