/*
 * Drives MainActivity through Robolectric to check the home screen: the intro card and empty-list
 * text, the recent-files list fed by the picker, by incoming VIEW and EDIT intents and by a
 * RecentStore filled before launch, the new-document sheet, the about screen and the generated
 * binding classes. Each test launches its own activity with launchMain and reads results back
 * through shadows. The next started activity stands for what the system would start, and the
 * latest dialog is the one a click just opened. rows and names idle the main looper first, so work
 * posted by the activity has landed before the list is read.
 */
package org.draberio.ofis

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.draberio.ofis.databinding.ItemSlideBinding
import org.draberio.ofis.databinding.SheetNewDocumentBinding
import org.draberio.ofis.databinding.ViewInfoStripBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Returns holders only for rows the RecyclerView has laid out, not for every item, so callers
     * index only near the top. idleUntil { true } returns after one 20 ms looper step. measure and
     * layout then run with the list's current size, because Robolectric does not run the next
     * frame by itself and childCount would otherwise reflect a stale layout.
     */
    private fun rows(main: MainActivity): List<RecentAdapter.VH> {
        val list = main.findViewById<RecyclerView>(R.id.recentList)
        idleUntil { true }
        // Lays the list out now, as the next frame would.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as RecentAdapter.VH }
    }

    /**
     * Reads names from the adapter rather than from the views, so every item is covered, including
     * rows not laid out; the !! assumes each index below itemCount has an item.
     */
    private fun names(main: MainActivity): List<String> {
        idleUntil { true }
        val adapter = main.findViewById<RecyclerView>(R.id.recentList).adapter as RecentAdapter
        return (0 until adapter.itemCount).map { adapter.itemAt(it)!!.name }
    }

    @Test
    fun emptyListTextAndIntroCardStaysDismissed() {
        val main = launchMain()
        assertTrue(main.findViewById<View>(R.id.emptyRecent).isShown)
        main.findViewById<View>(R.id.btnDismissIntro).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.introCard).visibility)
        // A second, fresh launch shows that the dismissal is kept beyond the first activity
        // instance and is not only a view state.
        assertEquals(View.GONE, launchMain().findViewById<View>(R.id.introCard).visibility)
    }

    @Test
    fun pickedFileTopsTheRecentListAndOpensInTheViewer() {
        val main = launchMain()
        // The .txt opened first gives the list a second entry, so the later names check shows the
        // newest pick goes on top: "rapor.docx" before "not.txt".
        openFromPicker(main, Fixtures.file("not.txt", "x".toByteArray()))
        val viewer = openFromPicker(main, Fixtures.file("rapor.docx", Fixtures.docx()))
        assertEquals("rapor.docx", viewer.findViewById<TextView>(R.id.title).text.toString())
        val top = rows(main).first()
        assertEquals(listOf("rapor.docx", "Yazı · DOCX", "DOCX"), listOf(top.name, top.meta, top.chip).map { it.text.toString() })
        assertEquals(listOf("rapor.docx", "not.txt"), names(main))
        assertFalse(main.findViewById<View>(R.id.emptyRecent).isShown)
    }

    @Test
    fun filesSentByOtherAppsAreListedAndViewed() {
        // Both actions must reach the viewer. Each pass uses a fresh activity and a file name
        // holding the action, so the top name proves the list took this pass's file.
        for (action in listOf(Intent.ACTION_VIEW, Intent.ACTION_EDIT)) {
            val main = launchMain(Intent(action, Uri.fromFile(Fixtures.file("gelen-$action.csv", "a,b".toByteArray()))))
            assertEquals(ViewerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertEquals("gelen-$action.csv", names(main).first())
            assertEquals("Tablo · CSV", rows(main).first().meta.text.toString())
        }
        // The controller is kept so the lifecycle can be driven step by step instead of only
        // through setup().
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // As the system does: the list is in the background (stopped) when another app sends a file.
        controller.pause().stop().newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(Fixtures.file("ikinci.pptx", Fixtures.pptx()))))
        // newIntent hands the file to the existing instance; the checks after restart and resume
        // show it is both opened and listed.
        controller.restart().resume()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals("ikinci.pptx", next.getStringExtra("name"))
        assertEquals("ikinci.pptx", names(controller.get()).first())
        // Turning the device recreates the screen; the file it was started with is not opened again.
        val started = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(Fixtures.file("bir.csv", "a".toByteArray()))).setClass(app, MainActivity::class.java)).setup()
        assertEquals("bir.csv", shadowOf(started.get()).nextStartedActivity.getStringExtra("name"))
        // nextStartedActivity takes the intent off the shared queue, so the read above emptied it;
        // recreate keeps the same launch intent, and a null here means the viewer was not started
        // a second time.
        started.recreate()
        assertNull(shadowOf(started.get()).nextStartedActivity)
    }

    @Test
    fun recentListTapLongPressAndSwipeWithUndo() {
        // Entries are added a, b, c before launch, so the list shows them on first load with the
        // last added, c.txt, on top.
        val store = RecentStore(app)
        for (name in listOf("a.txt", "b.txt", "c.txt")) store.add(Uri.fromFile(Fixtures.file(name, "x".toByteArray())), name, "text/plain")
        val main = launchMain()
        assertEquals(listOf("c.txt", "b.txt", "a.txt"), names(main))

        rows(main)[0].root.performClick()
        assertEquals("c.txt", shadowOf(main).nextStartedActivity.getStringExtra("name"))

        // A long press on the middle row opens a confirm dialog; its positive button removes
        // b.txt.
        rows(main)[1].root.performLongClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("c.txt", "a.txt"), names(main))

        val list = main.findViewById<RecyclerView>(R.id.recentList)
        // ItemTouchHelper attaches itself as an item decoration, taken here to be the first one.
        // Its callback is read from the private mCallback field by reflection because no getter
        // exists, and onSwiped is called directly instead of simulating a drag.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(rows(main)[0], ItemTouchHelper.LEFT)
        assertEquals(listOf("a.txt"), names(main))
        // The Snackbar appears asynchronously, so the test waits for its action view to exist;
        // clicking it undoes the swipe and c.txt comes back in its old place.
        idleUntil { main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(listOf("c.txt", "a.txt"), names(main))
    }

    @Test
    fun newDocumentSheetOpensEachEditor() {
        val main = launchMain()
        // Cards and editors are paired by position through zip, so the two lists must keep the
        // same order.
        val cards = listOf(R.id.cardYazi, R.id.cardTablo, R.id.cardSunum)
        val editors = listOf(EditorActivity::class.java, TableEditorActivity::class.java, SlideEditorActivity::class.java)
        for ((card, editor) in cards.zip(editors)) {
            // The sheet is reopened on each pass because choosing a card dismisses it.
            main.findViewById<View>(R.id.btnNew).performClick()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            // Each card is its own included layout holding a typeTitle, so the id is looked up
            // inside each card rather than on the sheet.
            assertEquals(listOf("Yazı", "Tablo", "Sunum"), cards.map { sheet.findViewById<View>(it)!!.findViewById<TextView>(R.id.typeTitle).text.toString() })
            sheet.findViewById<View>(card)!!.performClick()
            assertFalse(sheet.isShowing)
            assertEquals(editor.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aboutShowsVersionAndTextAndBackCloses() {
        val main = launchMain()
        main.findViewById<View>(R.id.btnAbout).performClick()
        // startNext builds the activity the click requested, since Robolectric does not start it
        // on its own.
        val about = startNext(main)
        val body = about.findViewById<TextView>(R.id.aboutBody).text.toString()
        // The body is passed as the failure message so a mismatch prints the whole text.
        assertTrue(body, body.startsWith("Örnek Ofis 1.2.4\n") && body.contains("Açılabilen türler"))
        about.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun bindingClassesBindTheirLayouts() {
        // Inflation runs under the app's theme through a ContextThemeWrapper, as the layouts would
        // inside the app.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_DrabeRioOfis))
        val slide = ItemSlideBinding.inflate(inflater)
        assertSame(slide.slideBody, slide.root.findViewById(R.id.slideBody))
        val sheet = SheetNewDocumentBinding.inflate(inflater)
        assertSame(sheet.cardTablo.root, sheet.root.findViewById(R.id.cardTablo))
        // The three cards include the same layout, yet each binding must reach its own title view.
        assertNotSame(sheet.cardYazi.typeTitle, sheet.cardSunum.typeTitle)
        assertSame(sheet.cardSunum.typeIcon, sheet.cardSunum.root.findViewById(R.id.typeIcon))
        val strip = ViewInfoStripBinding.inflate(inflater)
        // The strip's root view is itself the view with id infoStrip, so both fields are one
        // object.
        assertSame(strip.root, strip.infoStrip)
        assertSame(strip.infoStripClose, strip.root.findViewById(R.id.infoStripClose))
    }
}
