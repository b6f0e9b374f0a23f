package org.draberio.ofis

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the default test run): launches MainActivity as the launcher would, or
 * hands it a file as an incoming ACTION_VIEW (-Dfile=PATH), starts each activity that the app then
 * starts, and prints the screen it ends on (its visible texts and the WebView's page) and saves it
 * as target/start.png.  mvn -B test -Dtest=Start [-Dfile=PATH]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val file = System.getProperty("file")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val intent = if (file == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        var activity: Activity = launchMain(intent)
        while (true) {
            settle()
            val next = shadowOf(activity).nextStartedActivity ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).filter { it.isNotBlank() }.forEach { println(it) }
        root.findViewById<WebView>(R.id.web)?.takeIf { it.isShown }?.let { web ->
            val url = shadowOf(web).lastLoadedUrl
            println("== WebView: $url")
            if (url != null && url.startsWith("file:")) println(File(Uri.parse(url).path!!).readText())
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${png.absolutePath}")
    }

    /** Lets the app's background work (documents are read off the main thread) finish. */
    private fun settle() {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
