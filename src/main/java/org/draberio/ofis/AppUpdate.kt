/*
 * Checks for an app update by fetching a JSON manifest over HTTP, verifying its Ed25519 signature
 * against a fixed public key, and extracting this product's release entry. check() calls fetch(),
 * rebuilds a canonical byte payload from only "products" and "updated" with dumpsSorted(),
 * verifies it, and then validates the entry. checkInBackground() runs check() on a new thread.
 * Back on the UI thread it records the check time, compares versionCodes, and either offers the
 * download page or shows a toast. shouldCheck() and markChecked() share one SharedPreferences
 * timestamp that limits automatic checks to one per day.
 */
package org.draberio.ofis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.security.Signature
import java.util.TreeMap
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Çevrimiçi güncelleme kontrolü.
 *
 * İmzalanmış bildirim çekilir ve Ed25519 ile doğrulanır; bu ProductId için daha yeni bir sürüm
 * varsa kullanıcıya indir sayfasını açmak teklif edilir.
 *
 * Otomatik kontrol en fazla 24 saatte bir yapılır.
 */
object AppUpdate {

    // Bildirimdeki products içinde bu uygulamanın anahtarı.
    const val ProductId = "ofis-android"

    // Bildirim imzasını doğrulayan Ed25519 açık anahtarı.
    const val PublicKeyBase64 = "nMZ8d4mlCPGodYSgGscPrHE1/CUmk+5QTkaHE+C1wco="

    /**
     * Default manifest location; check() uses it only when the system property
     * ofis.update.manifestUrl is unset.
     */
    const val ManifestUrl = "https://updates.example/indir/guncelleme.json"

    // Yeni sürüm varsa açılacak indir sayfası.
    const val DownloadPageUrl = "https://updates.example/ofis/"

    private const val UserAgent = "UpdateClient/1.2.4"
    /**
     * Prefs names the preferences file, and PrefLast is the key for the last check time in
     * milliseconds; DayMs works out to 86,400,000 ms.
     */
    private const val Prefs = "draberio_guncelleme"
    private const val PrefLast = "son_kontrol_ms"
    private const val DayMs = 24L * 60 * 60 * 1000

    /**
     * One product entry from a verified manifest; size is null when the entry has no "size" key,
     * and sha256 is stored trimmed and lowercased.
     */
    data class Release(
        val version: String,
        val versionCode: Int,
        val url: String,
        val sha256: String,
        val size: Long?,
        val notes: String,
    )

    // -- Kanonik JSON serileştirme --

    private fun encodeString(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    // ASCII dışı karakterler olduğu gibi yazılır; yalnızca kontrol karakterleri kaçırılır.
                    if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /** Anahtarları sıralı, boşluksuz (',' ve ':') JSON serileştirme. */
    private fun dumpsSorted(value: Any?): String {
        // Output must match the signed bytes exactly, so key order, separators and number
        // formatting all affect verification.
        return when (value) {
            // Both Kotlin null and the org.json null sentinel serialize as null.
            null, JSONObject.NULL -> "null"
            is Boolean -> if (value) "true" else "false"
            is Number -> {
                // Whole numbers within Long range print without a fraction, so 5.0 gives "5",
                // while 2.5 falls to toString() and gives "2.5".
                val d = value.toDouble()
                if (d % 1.0 == 0.0 && d in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble()) value.toLong().toString() else value.toString()
            }
            is String -> encodeString(value)
            is JSONObject -> {
                // Keys sort in String natural order, and sorting repeats at every nesting level
                // through the recursive call.
                val sortedKeys = value.keys().asSequence().toList().sorted()
                sortedKeys.joinToString(",", "{", "}") { key -> encodeString(key) + ":" + dumpsSorted(value.get(key)) }
            }
            is Map<*, *> -> {
                // Keys are sorted after conversion to strings; if two keys share a string form,
                // the later entry wins.
                val sortedEntries = TreeMap<String, Any?>()
                for ((key, entryValue) in value) {
                    sortedEntries[key.toString()] = entryValue
                }
                sortedEntries.entries.joinToString(",", "{", "}") { entry -> encodeString(entry.key) + ":" + dumpsSorted(entry.value) }
            }
            is JSONArray -> {
                // Array elements keep their order; only object keys are sorted.
                val sb = StringBuilder("[")
                for (i in 0 until value.length()) {
                    if (i > 0) sb.append(',')
                    sb.append(dumpsSorted(value.get(i)))
                }
                sb.append(']')
                sb.toString()
            }
            is Iterable<*> -> value.joinToString(",", "[", "]") { dumpsSorted(it) }
            else -> encodeString(value.toString())
        }
    }

    /** İmzalanan iskelet: yalnızca products + updated, tüm seviyelerde anahtarı sıralı. */
    internal fun canonicalPayload(root: JSONObject): ByteArray {
        // Only these two fields form the signed payload, so other top-level fields, including
        // sig_ed25519 itself, are not covered. A missing products becomes {} and a missing updated
        // becomes null.
        val products = if (root.has("products")) root.get("products") else JSONObject()
        val updated = if (root.has("updated")) root.get("updated") else JSONObject.NULL
        val payloadObj = JSONObject().apply {
            put("products", products)
            put("updated", updated)
        }
        return dumpsSorted(payloadObj).toByteArray(Charsets.UTF_8)
    }

    /**
     * Any failure, such as a wrong-length key or a malformed signature, returns false instead of
     * throwing, so callers see it as an invalid signature.
     */
    internal fun verifyEd25519(pub: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        return try {
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val pubKey = EdDSAPublicKey(EdDSAPublicKeySpec(pub, spec))
            val verifier: Signature = EdDSAEngine()
            verifier.initVerify(pubKey)
            verifier.update(message)
            verifier.verify(signature)
        } catch (e: Exception) {
            false
        }
    }

    // -- Ağ: HttpURLConnection --

    private fun fetch(url: String): Pair<Int, String> {
        // Timeouts are 15 s to connect and 20 s per read; any exception propagates to the catch in
        // check().
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 20_000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", UserAgent)
        val code = c.responseCode
        // An error status has no input stream; check() reports the status itself.
        val text = if (code in 200..299) c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else ""
        c.disconnect()
        return code to text
    }

    /** Bildirimi çeker + imzasını doğrular ve ürün kaydını döndürür. Başarısızlıkta hata metni. */
    fun check(): Pair<Release?, String?> {
        // Returns (release, null) on success and (null, message) on failure. It returns (null,
        // null) when the signed manifest has no entry for ProductId.
        return try {
            // The system property points the check at another server (a test's or the start's).
            val (status, rawBody) = fetch(System.getProperty("ofis.update.manifestUrl", ManifestUrl))
            if (status !in 200..299) {
                return null to "Güncelleme bildirimi alınamadı ($status)."
            }
            // A body that is not JSON throws here and is reported through the outer catch with the
            // exception message.
            val doc = JSONObject(rawBody)

            val sigB64 = doc.optString("sig_ed25519", "")
            if (sigB64.isNullOrBlank()) {
                return null to "Güncelleme bildiriminde imza yok."
            }
            val signature: ByteArray = try {
                // Invalid Base64 throws IllegalArgumentException, which is reported as an
                // unreadable signature.
                Base64.decode(sigB64, Base64.DEFAULT)
            } catch (e: Exception) {
                return null to "Güncelleme bildiriminin imzası okunamadı."
            }
            val pub = Base64.decode(PublicKeyBase64, Base64.DEFAULT)
            // The signature is checked before any product data is read, so a manifest that fails
            // verification never yields a Release.
            if (!verifyEd25519(pub, canonicalPayload(doc), signature)) {
                return null to "Güncelleme bildiriminin imzası geçersiz."
            }

            // Missing products or a missing entry is not an error, so no message is returned.
            val products = doc.optJSONObject("products") ?: return null to null
            if (!products.has(ProductId)) {
                return null to null
            }
            // Throws if the entry is not an object, which the outer catch turns into an error
            // message.
            val entry = products.getJSONObject(ProductId)
            val release = Release(
                version = entry.optString("version"),
                versionCode = entry.optInt("versionCode"),
                url = entry.optString("url"),
                sha256 = entry.optString("sha256").trim().lowercase(),
                size = if (entry.has("size")) entry.optLong("size") else null,
                notes = entry.optString("notes"),
            )
            // A hex SHA-256 digest has 64 characters. optString returns an empty string for an
            // absent key, so a missing sha256 or url rejects the entry.
            if (release.url.isBlank() || release.sha256.length != 64) {
                return null to "Güncelleme bildirimi eksik."
            }
            release to null
        } catch (e: Exception) {
            null to "Güncelleme kontrolü yapılamadı: ${e.message}"
        }
    }

    // -- Sürüm bilgisi, teklif ve indir sayfası --

    fun currentCode(ctx: Context): Int {
        return try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // On API 28 and later it reads longVersionCode converted to Int; older versions use
            // the deprecated field, and any exception returns the fixed fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (e: Exception) {
            6
        }
    }

    fun currentName(ctx: Context): String {
        return try {
            // The fixed name is used when the lookup throws or versionName is null.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.2.4"
        } catch (e: Exception) {
            "1.2.4"
        }
    }

    /**
     * Only the integer codes are compared, so an equal code counts as not newer whatever the
     * version string says.
     */
    fun isNewer(ctx: Context, rel: Release): Boolean = rel.versionCode > currentCode(ctx)

    // -- Günde en fazla bir otomatik kontrol --

    fun shouldCheck(ctx: Context, force: Boolean): Boolean {
        if (force) return true
        // A key that was never written reads as 0, which makes the first check always run.
        val last = ctx.getSharedPreferences(Prefs, Context.MODE_PRIVATE).getLong(PrefLast, 0L)
        // For example, a last check 23 h 59 min ago gives a difference below DayMs, so the result
        // is false.
        return System.currentTimeMillis() - last >= DayMs
    }

    fun markChecked(ctx: Context) {
        ctx.getSharedPreferences(Prefs, Context.MODE_PRIVATE)
            .edit().putLong(PrefLast, System.currentTimeMillis()).apply()
    }

    /** Kullanıcıya yeni sürümü sorar; onaylarsa indir sayfasını açar. */
    fun offer(activity: Activity, rel: Release) {
        val notes = if (rel.notes.isNotBlank()) rel.notes else ""
        // The version and notes fill the question text, and the trailing lambda opens the download
        // page when the user accepts.
        OfisDialogs.offer(
            activity, R.string.yeni_surum_var,
            activity.getString(R.string.yeni_surum_soru, rel.version, notes),
            R.string.indir_sayfasini_ac
        ) { openDownloadPage(activity) }
    }

    fun openDownloadPage(activity: Activity) {
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DownloadPageUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            // If starting the view intent throws, for example when no app can open the page, a
            // toast is shown instead of crashing.
            Toast.makeText(activity, R.string.guncelle_alınamadı, Toast.LENGTH_LONG).show()
        }
    }

    /** Arka planda kontrol eder; notify ile hata ya da "zaten güncel" sonucu da gösterilir. */
    fun checkInBackground(activity: Activity, force: Boolean = false, notify: Boolean = false) {
        // force bypasses the daily limit; otherwise the stored timestamp alone decides.
        if (!force && !shouldCheck(activity, false)) return
        // Network I/O runs off the main thread, and results return through runOnUiThread because
        // the dialog and toasts need the UI thread.
        Thread {
            val (rel, err) = check()
            activity.runOnUiThread {
                // The timestamp is stored after every finished check, whatever the result.
                markChecked(activity)
                // A newer release is offered first. Error and "already up to date" toasts appear
                // only when notify is set, and an equal or older release with notify shows the
                // up-to-date toast.
                when {
                    rel != null && isNewer(activity, rel) -> offer(activity, rel)
                    notify && err != null -> Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
                    notify -> Toast.makeText(
                        activity,
                        activity.getString(R.string.guncelle_guncel, currentName(activity)),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }
}
