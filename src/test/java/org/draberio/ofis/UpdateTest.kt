/*
 * Tests the update check against a local HTTP server from stubs.UpdateServer that serves one
 * manifest file, which each test rewrites to get a given reply. Before each test the server starts
 * on a free port (port 0) and the "ofis.update.manifestUrl" property is pointed at it. After each
 * test the server stops and the property gets back the value read when the test instance was
 * built, so the tests rely on the app reading that property when a check runs. The tests cover the
 * toast for each failure, the once-a-day automatic check, the Ed25519 signature over the canonical
 * payload, and where the offer dialog leads.
 */
package org.draberio.ofis

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: HttpServer
    private lateinit var manifest: File
    /**
     * JUnit builds a new instance per test, so this holds the property as it was before serve
     * changed it.
     */
    private val buildUrl = System.getProperty("ofis.update.manifestUrl")

    @Before
    fun serve() {
        manifest = tempFile("guncelleme.json", "{}".toByteArray())
        server = UpdateServer.start(0, manifest.toPath())
        System.setProperty("ofis.update.manifestUrl", "http://127.0.0.1:${server.address.port}/guncelleme.json")
    }

    @After
    fun stop() {
        server.stop(0)
        System.setProperty("ofis.update.manifestUrl", buildUrl)
    }

    /**
     * The toast count is taken before the click and waited past, so the returned text belongs to
     * this click's toast and not to an earlier one.
     */
    private fun updateButtonToast(): String {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val before = ShadowToast.shownToastCount()
        about.findViewById<View>(R.id.btnUpdate).performClick()
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /**
     * Wraps a minimal manifest around a given sig_ed25519 value.
     */
    private fun signed(sig: String) = """{"updated":"2026-12-01","products":{},"sig_ed25519":"$sig"}"""

    @Test
    fun updateButtonNamesEachFailure() {
        // Each step makes the check fail one stage further along: a missing file gives the 404
        // message, then no signature field, then a signature text that cannot be read, then a
        // well-formed 64-byte value that does not verify, and finally a stopped server, whose
        // message carries the error after a fixed prefix.
        manifest.delete()
        assertEquals("Güncelleme bildirimi alınamadı (404).", updateButtonToast())
        manifest.writeText("""{"updated":"2026-12-01","products":{}}""")
        assertEquals("Güncelleme bildiriminde imza yok.", updateButtonToast())
        manifest.writeText(signed("imza="))
        assertEquals("Güncelleme bildiriminin imzası okunamadı.", updateButtonToast())
        manifest.writeText(signed(android.util.Base64.encodeToString(ByteArray(64), android.util.Base64.NO_WRAP)))
        assertEquals("Güncelleme bildiriminin imzası geçersiz.", updateButtonToast())
        server.stop(0)
        assertTrue(updateButtonToast().startsWith("Güncelleme kontrolü yapılamadı: "))
    }

    @Test
    fun automaticCheckRunsAtMostOnceADay() {
        // UpdateServer.requests is shared across tests, so the count is compared with its value at
        // the start rather than with zero.
        val before = UpdateServer.requests.get()
        val prefs = app.getSharedPreferences("draberio_guncelleme", Context.MODE_PRIVATE)
        launchMain()
        // Waiting until the first launch has stored its check time guarantees the second launch
        // sees it.
        idleUntil { prefs.contains("son_kontrol_ms") }
        launchMain()
        // idleUntil { true } returns after one step, so this loop only gives the app about half a
        // second to make a request it should not make; one request in total means the second
        // launch skipped its check.
        repeat(25) { idleUntil { true }; Thread.sleep(20) }
        assertEquals(before + 1, UpdateServer.requests.get())
    }

    @Test
    fun signatureCoversTheCanonicalPayload() {
        val keys = KeyPairGenerator().generateKeyPair()
        // The input has sig_ed25519 and unsorted keys. The expected payload shows canonicalPayload
        // drops the signature field and sorts keys at every level, so the signature never covers
        // itself and key order in the file does not matter.
        val doc = JSONObject("""{"sig_ed25519":"x","updated":"2026-12-01","products":{"ofis-android":{"versionCode":7,"version":"1.3.0"}}}""")
        val payload = AppUpdate.canonicalPayload(doc)
        assertEquals("""{"products":{"ofis-android":{"version":"1.3.0","versionCode":7}},"updated":"2026-12-01"}""", String(payload))
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        engine.initSign(keys.private)
        engine.update(payload)
        val signature = engine.sign()
        val pub = (keys.public as EdDSAPublicKey).abyte
        assertTrue(AppUpdate.verifyEd25519(pub, payload, signature))
        // Changing one number after signing must make verification fail, which shows the signature
        // covers the product fields.
        doc.getJSONObject("products").getJSONObject("ofis-android").put("versionCode", 8)
        assertFalse(AppUpdate.verifyEd25519(pub, AppUpdate.canonicalPayload(doc), signature))
    }

    @Test
    fun offerOpensTheDownloadPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        AppUpdate.offer(about, AppUpdate.Release("1.3.0", 7, "https://x/ofis.apk", "a".repeat(64), null, "Hızlı açılış"))
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The start of the browser intent may be posted, so the looper runs once before it is
        // read; the intent opens DownloadPageUrl, not the URL in the Release.
        idleUntil { true }
        val next = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(AppUpdate.DownloadPageUrl, next.dataString)
    }
}
