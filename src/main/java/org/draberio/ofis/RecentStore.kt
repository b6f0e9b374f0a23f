/*
 * Rereads the whole JSON array on every call and rewrites it after each change. add, insert and
 * remove all start from list() and drop entries with a matching uri before saving, so each uri
 * appears at most once.
 */
package org.draberio.ofis

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted list of recently opened files. Stored as JSON in SharedPreferences.
 * Max [max] entries; newest first.
 */
class RecentStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("ofis", Context.MODE_PRIVATE)

    fun list(): List<RecentItem> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RecentItem(
                uri = o.getString("uri"),
                name = o.optString("name"),
                mime = o.optString("mime"),
                at = o.optLong("at"),
            )
        }
    }

    /**
     * Reopening a file moves it to the front with a fresh timestamp; a 21st entry falls off the
     * end.
     */
    fun add(
        uri: Uri,
        name: String,
        mime: String,
    ) {
        val cur =
            list()
                .filterNot { it.uri == uri.toString() }
                .toMutableList()
        cur.add(0, RecentItem(uri.toString(), name, mime, System.currentTimeMillis()))
        save(cur.take(max))
    }

    /**
     * Re-insert a previously-removed item at its old position.
     * Drops any duplicate uri first.
     */
    fun insert(
        item: RecentItem,
        index: Int,
    ) {
        val cur =
            list()
                .filterNot { it.uri == item.uri }
                .toMutableList()
        // Clamped so a stale index still works: with 3 items left, index 5 inserts at 3 and -1 at
        // 0.
        cur.add(index.coerceIn(0, cur.size), item)
        save(cur.take(max))
    }

    /**
     * Returns the removed entry so it can be passed back to insert; when nothing matches, nothing
     * is saved.
     */
    fun remove(uri: String): RecentItem? {
        val cur = list()
        val match = cur.firstOrNull { it.uri == uri } ?: return null
        save(cur.filterNot { it.uri == uri })
        return match
    }

    private fun save(list: List<RecentItem>) {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(
                JSONObject()
                    .put("uri", r.uri)
                    .put("name", r.name)
                    .put("mime", r.mime)
                    .put("at", r.at),
            )
        }
        // apply writes to disk in the background, but the next list() already reads the new value.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "recent"
        private const val max = 20
    }
}
