package org.draberio.ofis.doc

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.util.zip.ZipInputStream

/** An office file's ZIP archive, read whole: entry path → bytes. */
class ZipBundle(private val entries: Map<String, ByteArray>) {
    fun names(): Set<String> = entries.keys

    fun bytes(path: String): ByteArray? = entries[path]

    fun text(path: String): String? = bytes(path)?.toString(Charsets.UTF_8)
}

/** Reads the whole archive behind [uri] through the resolver. */
fun openZip(resolver: ContentResolver, uri: Uri): ZipBundle {
    val input = resolver.openInputStream(uri) ?: throw IOException("Dosya okunamadı: $uri")
    val entries = LinkedHashMap<String, ByteArray>()
    ZipInputStream(input.buffered()).use { zip ->
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory) entries[entry.name] = zip.readBytes()
        }
    }
    return ZipBundle(entries)
}

/** A path inside an archive: a leading "/" dropped, "." and ".." resolved ("word/../media/a.png" → "media/a.png"). */
fun normPath(path: String): String {
    val parts = ArrayList<String>()
    for (part in path.split('/')) {
        when (part) {
            "", "." -> {}
            ".." -> parts.removeLastOrNull()
            else -> parts.add(part)
        }
    }
    return parts.joinToString("/")
}

/** HTML escaping for text content (the pages put no escaped text in attributes). */
fun esc(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * The whole page that the viewer's WebView loads. Its look comes from the stylesheet it links to,
 * so the page holds no text outside the body but the title (SlideEditorActivity reads it as text).
 */
fun htmlPage(title: String, body: String): String =
    "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\"/>\n" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n" +
        "<title>${esc(title)}</title>\n" +
        "<link rel=\"stylesheet\" href=\"file:///android_asset/ofis.css\"/>\n" +
        "</head>\n<body>\n$body\n</body>\n</html>\n"

data class SheetData(val name: String, val rows: List<List<String>>)

data class SlideData(val title: String, val body: String)

/** Column letters: 0 → A, 25 → Z, 26 → AA; the reverse of colIndex in Renderers.kt. */
fun colName(col: Int): String {
    val sb = StringBuilder()
    var n = col + 1
    while (n > 0) {
        sb.append('A' + (n - 1) % 26)
        n = (n - 1) / 26
    }
    return sb.reverse().toString()
}
