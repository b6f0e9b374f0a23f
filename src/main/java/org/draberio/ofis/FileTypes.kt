/*
 * Sorts documents into categories and answers format questions from a file name and a MIME hint,
 * either of which may be enough. Each check lowercases the name and tests suffixes, while the MIME
 * is matched by equality or substring. `kind` is the main category chain: `chipColor` and
 * `chipLabel` map its result, and `friendlyType` repeats the same chain inline. `extOf` is shared
 * by the label methods, `guessMime` maps a name back to one of the MIME constants, and
 * `displayName` reads the name from a content provider. The object holds no state, so the calls
 * can be made in any order.
 */
package org.draberio.ofis

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * TR: Dosya türü sınıflandırması (ad + MIME ipucuyla).
 * EN: File type classification (by name + MIME hint).
 */
object FileTypes {

    /** The name that [uri]'s provider shows for it, or null when it gives none. */
    fun displayName(resolver: ContentResolver, uri: Uri): String? {
        // `use` closes the cursor on every path, including the early return inside the block, and
        // a null cursor from the query falls straight through to null.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A negative index means the provider left out the column, so the method
                    // returns null rather than reading a missing column.
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) return cursor.getString(idx)
                }
            }
        return null
    }

    /**
     * Returns the category label used as a key by `chipColor` and `chipLabel`. Branches are tried
     * in order and the first match wins: "liste.csv" with MIME "text/plain" gives "Tablo", because
     * the spreadsheet branch comes before the text branch. Anything unmatched, including an empty
     * name and MIME, gives "Belge".
     */
    fun kind(name: String, mime: String): String {
        val n = name.lowercase()
        val m = mime.lowercase()
        return when {
            n.endsWith(".pdf") || m == "application/pdf" -> "PDF"

            n.endsWith(".xlsx") || m.contains("spreadsheetml") ||
                n.endsWith(".xls") || m == "application/vnd.ms-excel" ||
                n.endsWith(".ods") || m.contains("opendocument.spreadsheet") ||
                n.endsWith(".csv") || m.contains("csv") -> "Tablo"

            n.endsWith(".docx") || m.contains("wordprocessingml") ||
                n.endsWith(".doc") || m == "application/msword" ||
                n.endsWith(".odt") || m.contains("opendocument.text") ||
                n.endsWith(".txt") || m.startsWith("text/plain") ||
                n.endsWith(".rtf") || m.contains("rtf") ||
                n.endsWith(".html") || n.endsWith(".htm") ||
                m.contains("html") -> "Yazı"

            n.endsWith(".pptx") || m.contains("presentationml") ||
                n.endsWith(".ppt") || m == "application/vnd.ms-powerpoint" ||
                n.endsWith(".odp") || m.contains("opendocument.presentation") -> "Sunum"

            n.endsWith(".odg") || m.contains("opendocument.graphics") -> "Çizim"

            else -> "Belge"
        }
    }

    /**
     * TR: Eski ikili Office biçimleri (.doc/.xls/.ppt) için kullanıcı mesajı, değilse null.
     * EN: User message for legacy binary Office formats (.doc/.xls/.ppt), else null.
     */
    fun isLegacyBinary(name: String, mime: String): String? {
        // The name is tested before the MIME: "a.xlsx" with MIME "application/vnd.ms-excel"
        // returns null, while "a.bin" with MIME "application/msword" returns the Word message.
        val n = name.lowercase(); val m = mime.lowercase()
        return when {
            // .xlsx ham ZIP'tir — "eski XLS" karmaşasına düşmesin
            n.endsWith(".xlsx") || n.endsWith(".docx") || n.endsWith(".pptx") -> null
            n.endsWith(".doc") || m == "application/msword" ->
                "Eski Word (.doc) biçimi bu sürümde açılamaz. Dosyayı .docx olarak kaydedip yeniden deneyin."
            (n.endsWith(".xls") || (m == "application/vnd.ms-excel" &&
                !m.contains("spreadsheetml"))) ->
                "Eski Excel (.xls) biçimi bu sürümde açılamaz. Dosyayı .xlsx olarak kaydedip yeniden deneyin."
            n.endsWith(".ppt") || m == "application/vnd.ms-powerpoint" ->
                "Eski PowerPoint (.ppt) biçimi bu sürümde açılamaz. Dosyayı .pptx olarak kaydedip yeniden deneyin."
            else -> null
        }
    }

    /**
     * The MIME is compared as given, not lowercased. Of the "Yazı" formats, only .txt, .docx and
     * .odt count as editable, so .doc, .rtf and .html do not.
     */
    fun canEditText(name: String, mime: String): Boolean {
        val n = name.lowercase(); val m = mime
        return n.endsWith(".txt") || n.endsWith(".docx") || n.endsWith(".odt") ||
            m.contains("wordprocessingml") || m.contains("opendocument.text") ||
            m.startsWith("text/plain")
    }

    // TR: Sade etiket rozeti için renk anahtarı
    // EN: Color key for the small label chip
    fun chipColor(name: String, mime: String): Int = when (kind(name, mime)) {
        "PDF" -> R.color.chip_pdf
        "Yazı" -> R.color.chip_yazi
        "Tablo" -> R.color.chip_tablo
        "Sunum" -> R.color.chip_sunum
        "Çizim" -> R.color.chip_cizim
        else -> R.color.chip_belge
    }

    /**
     * TR: Rozete sığan kısa etiket — uzantı (DOCX/XLSX/PDF...), yoksa kategori.
     * EN: Short chip label — the extension (DOCX/XLSX/PDF...), else the category.
     */
    fun chipLabel(name: String, mime: String): String {
        // The extension wins when it is 1–4 characters: "notlar.docx" gives "DOCX".
        val ext = extOf(name).uppercase()
        if (ext.isNotEmpty() && ext.length <= 4) return ext
        // A name without a dot, or one with a longer extension such as "yedek.backup", falls back
        // to the short category code, here "BEL".
        return when (kind(name, mime)) {
            "PDF" -> "PDF"; "Yazı" -> "YAZI"; "Tablo" -> "TBL"
            "Sunum" -> "SUN"; "Çizim" -> "ÇİZ"; else -> "BEL"
        }
    }

    /**
     * Takes the text after the last dot and lowercases it: "Rapor.Final.PDF" gives "pdf",
     * ".bashrc" gives "bashrc", and a name without a dot or ending in a dot gives "".
     */
    fun extOf(name: String): String {
        val i = name.lastIndexOf('.')
        return if (i >= 0) name.substring(i + 1).lowercase() else ""
    }

    /**
     * TR: Uzantıdan insan-okur tür adı: "Tablo · XLSX", "Yazı · DOCX" ...
     * EN: Human-readable type from the extension: "Spreadsheet · XLSX" ...
     */
    fun friendlyType(name: String, mime: String): String {
        val n = name.lowercase(); val m = mime.lowercase()
        // Must be kept the same as the `kind` chain, or the type text and the chip colour will
        // disagree for the same file.
        val cat = when {
            n.endsWith(".pdf") || m == "application/pdf" -> "PDF"
            n.endsWith(".xlsx") || m.contains("spreadsheetml") ||
                n.endsWith(".xls") || m == "application/vnd.ms-excel" ||
                n.endsWith(".ods") || m.contains("opendocument.spreadsheet") ||
                n.endsWith(".csv") || m.contains("csv") -> "Tablo"
            n.endsWith(".docx") || m.contains("wordprocessingml") ||
                n.endsWith(".doc") || m == "application/msword" ||
                n.endsWith(".odt") || m.contains("opendocument.text") ||
                n.endsWith(".txt") || m.startsWith("text/plain") ||
                n.endsWith(".rtf") || m.contains("rtf") ||
                n.endsWith(".html") || n.endsWith(".htm") ||
                m.contains("html") -> "Yazı"
            n.endsWith(".pptx") || m.contains("presentationml") ||
                n.endsWith(".ppt") || m == "application/vnd.ms-powerpoint" ||
                n.endsWith(".odp") || m.contains("opendocument.presentation") -> "Sunum"
            n.endsWith(".odg") || m.contains("opendocument.graphics") -> "Çizim"
            else -> "Belge"
        }
        val ext = extOf(name).uppercase()
        // Extensions up to 8 characters are added: "bütçe.xlsx" gives "Tablo · XLSX", and a name
        // without an extension gives just "Tablo".
        return if (ext.isNotEmpty() && ext.length <= 8) "$cat · $ext" else cat
    }

    /**
     * The MIME must equal "application/pdf" exactly; case is ignored only for the name.
     */
    fun isPdf(name: String, mime: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".pdf") || mime == "application/pdf"
    }

    /**
     * The MIME substring is case-sensitive, so only lowercase "spreadsheetml" hints match.
     */
    fun isXlsx(name: String, mime: String): Boolean {
        val n = name.lowercase(); val m = mime
        return n.endsWith(".xlsx") || m.contains("spreadsheetml")
    }

    /** TR: CSV dosyası mı? / EN: Is it a CSV file? */
    fun isCsv(name: String, mime: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".csv") || mime.contains("csv")
    }

    fun isPptx(name: String, mime: String): Boolean {
        val n = name.lowercase(); val m = mime
        return n.endsWith(".pptx") || m.contains("presentationml")
    }

    /**
     * The ".docx" suffix does not match ".doc", so legacy Word files return false unless their
     * MIME contains "wordprocessingml".
     */
    fun isDocx(name: String, mime: String): Boolean {
        val n = name.lowercase(); val m = mime
        return n.endsWith(".docx") || m.contains("wordprocessingml")
    }

    /**
     * Every OpenDocument MIME matches, including the graphics type that no editing check here
     * accepts.
     */
    fun isOdf(name: String, mime: String): Boolean {
        val n = name.lowercase(); val m = mime
        return n.endsWith(".odt") || n.endsWith(".ods") || n.endsWith(".odp") ||
            n.endsWith(".odg") || m.contains("opendocument")
    }

    /**
     * TR: Düzenlenebilir bir tablo mu (XLSX, CSV veya ODS)?
     * EN: An editable spreadsheet (XLSX, CSV or ODS)?
     */
    fun canEditTable(name: String, mime: String): Boolean {
        // Accepts the same suffixes and MIME hints as the "Tablo" branch of `kind`, except for
        // legacy .xls.
        val n = name.lowercase(); val m = mime
        return n.endsWith(".xlsx") || n.endsWith(".csv") || n.endsWith(".ods") || m.contains("spreadsheetml") ||
            m.contains("csv") || m.contains("opendocument.spreadsheet")
    }

    /**
     * TR: Düzenlenebilir bir sunum mu (PPTX veya ODP)?
     * EN: An editable presentation (PPTX or ODP)?
     */
    fun canEditSlides(name: String, mime: String): Boolean {
        // Legacy .ppt is left out here, unlike the "Sunum" category.
        val n = name.lowercase(); val m = mime
        return n.endsWith(".pptx") || n.endsWith(".odp") || m.contains("presentationml") ||
            m.contains("opendocument.presentation")
    }

    /**
     * TR: Uzantıdan MIME tahmini.
     * EN: Guess the MIME from the name.
     */
    fun guessMime(name: String): String {
        // Only the name is used. Any unrecognised name, including one without an extension, falls
        // back to `MIME_TXT`.
        val n = name.lowercase()
        return when {
            n.endsWith(".pdf") -> MIME_PDF
            n.endsWith(".docx") -> MIME_DOCX
            n.endsWith(".doc") -> "application/msword"
            n.endsWith(".xlsx") -> MIME_XLSX
            n.endsWith(".xls") -> "application/vnd.ms-excel"
            n.endsWith(".pptx") -> MIME_PPTX
            n.endsWith(".ppt") -> "application/vnd.ms-powerpoint"
            n.endsWith(".odt") -> MIME_ODT
            n.endsWith(".ods") -> MIME_ODS
            n.endsWith(".odp") -> MIME_ODP
            n.endsWith(".odg") -> "application/vnd.oasis.opendocument.graphics"
            n.endsWith(".csv") -> MIME_CSV
            n.endsWith(".html") || n.endsWith(".htm") -> "text/html"
            n.endsWith(".rtf") -> "application/rtf"
            else -> MIME_TXT
        }
    }

    /**
     * The MIME strings returned by `guessMime`. They also match the hints that the classification
     * checks look for, so a guessed MIME puts the file in the same category as its name would.
     */
    const val MIME_PDF = "application/pdf"
    const val MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    const val MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    const val MIME_ODT = "application/vnd.oasis.opendocument.text"
    const val MIME_ODS = "application/vnd.oasis.opendocument.spreadsheet"
    const val MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    const val MIME_ODP = "application/vnd.oasis.opendocument.presentation"
    const val MIME_CSV = "text/csv"
    const val MIME_TXT = "text/plain"
}
