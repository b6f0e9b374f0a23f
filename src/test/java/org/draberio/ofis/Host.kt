package org.draberio.ofis

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: the host's part of a run (the looper, started activities, pickers) and test files. */
val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, letting background work finish, until [done] holds. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun launchMain(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

/** Starts the activity that [from] asked the system for, as the system would. */
fun startNext(from: Activity): Activity {
    val next = shadowOf(from).nextStartedActivity ?: error("no activity started")
    val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(cls, next).setup().get()
}

/** Answers the picker (open or create document) that [activity] launched last with [uri]. */
fun answerPicker(activity: Activity, uri: Uri): Intent {
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    return request.intent
}

fun tempFile(name: String, bytes: ByteArray): File =
    File(Files.createTempDirectory("ofis").toFile(), name).apply { writeBytes(bytes) }

fun zipOf(vararg parts: Pair<String, Any>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        for ((path, data) in parts) {
            zip.putNextEntry(ZipEntry(path))
            zip.write(if (data is ByteArray) data else data.toString().toByteArray())
        }
    }
    return out.toByteArray()
}

/** The texts of the shown TextViews under [view]. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Picks item [index] of the latest choice dialog. */
fun chooseItem(index: Int) {
    val list = latestDialog().listView
    list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
}

/** Opens [file] through MainActivity's document picker; returns the viewer that the app starts. */
fun openFromPicker(main: MainActivity, file: File): ViewerActivity {
    main.findViewById<View>(R.id.btnOpen).performClick()
    answerPicker(main, Uri.fromFile(file))
    return startNext(main) as ViewerActivity
}

/** The page that [viewer]'s WebView loads, once the document is read. */
fun page(viewer: ViewerActivity): String {
    val web = viewer.findViewById<android.webkit.WebView>(R.id.web)
    idleUntil { shadowOf(web).lastLoadedUrl != null }
    return File(Uri.parse(shadowOf(web).lastLoadedUrl).path!!).readText()
}
