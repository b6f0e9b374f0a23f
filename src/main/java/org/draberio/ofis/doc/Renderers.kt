/*
 * Turns office files held in a ZipBundle (Word, Excel and PowerPoint packages, OpenDocument text
 * and spreadsheets) plus CSV and plain text into HTML pages through htmlPage, or into plain text,
 * cell grids and slide data. Each XML part is read in one forward pass by a namespace-aware pull
 * parser from createParser, with local flags and counters tracking which element is open. Excel
 * workbooks go through parseXlsx: shared strings, the workbook's sheet list and its relationships
 * are read first, then each worksheet is laid out by sheetToRows. Pictures in Word and PowerPoint
 * parts are found through relationship ids and inlined as base64 data URIs. Repeat counts, row
 * counts and column counts are capped throughout.
 */
package org.draberio.ofis.doc

import android.util.Base64
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream

/**
 * Relationship namespace, used by attr to find r:id and r:embed attributes before falling back to
 * an unqualified lookup.
 */
internal const val NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
private const val NS_OD_TABLE = "urn:oasis:names:tc:opendocument:xmlns:table:1.0"
private const val NS_OD_TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0"
private const val NS_OD_OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0"

// Largest number of columns a spreadsheet sheet can hold; also bounds other repeat counts.
private const val MAX_REPEAT = 16384

// Looks an attribute up by namespace, then without one, then by any prefixed name ignoring case.
private fun attr(parser: XmlPullParser, local: String, namespace: String? = null): String? {
    // The namespaced lookup runs first, so a qualified match wins over an unqualified one of the
    // same name.
    if (namespace != null) {
        parser.getAttributeValue(namespace, local)?.let { return it }
    }
    parser.getAttributeValue(null, local)?.let { return it }
    // Last resort: a case-insensitive scan over all attributes, so "Id" also finds "ID"; the first
    // match in document order wins, whatever its namespace.
    for (index in 0 until parser.attributeCount) {
        val name = parser.getAttributeName(index) ?: continue
        if (name.equals(local, ignoreCase = true) || name.endsWith(":$local", ignoreCase = true)) {
            return parser.getAttributeValue(index)
        }
    }
    return null
}

// Turns the letter part of a cell reference such as "B12" into a zero-based column index.
private fun colIndex(ref: String): Int {
    // Letters are read as a base-26 number with A=1: "B12" gives 2 and stops at '1', so 1 is
    // returned; "AA1" gives 1*26+1=27, so 26.
    var col = 0
    for (c in ref) {
        if (c.isLetter()) {
            col = col * 26 + (c.uppercaseChar() - 'A' + 1)
        } else break
    }
    // A reference with no leading letter leaves col at 0, and the coercion turns the -1 into
    // column 0.
    return (col - 1).coerceAtLeast(0)
}

/**
 * Flattens every table row in content.xml into one list of cell strings, expanding repeated
 * columns and rows; a file without content.xml yields an empty list.
 */
fun extractOdsGrid(zip: ZipBundle): List<List<String>> {
    val contentXml = zip.text("content.xml") ?: return emptyList()
    val parser = createParser(contentXml)
    val rows = mutableListOf<MutableList<String>>()
    var currentRow: MutableList<String>? = null
    var repeatRows = 1
    var inCell = false
    var cellText = ""
    var cellRepeat = 1
    val cellBuf = StringBuilder()
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            XmlPullParser.START_TAG -> when (parser.local()) {
                "table-row" -> {
                    currentRow = mutableListOf()
                    // Stored now but applied only when the row closes, where it is clamped to
                    // 1..50.
                    repeatRows = attr(parser, "number-rows-repeated", NS_OD_TABLE)?.toIntOrNull() ?: 1
                }
                "covered-table-cell", "table-cell" -> {
                    inCell = true
                    cellBuf.setLength(0)
                    // May be missing, zero, negative or very large; the end tag corrects and caps
                    // it.
                    cellRepeat = attr(parser, "number-columns-repeated", NS_OD_TABLE)?.toIntOrNull() ?: 1
                    // Fallback value used only when the cell's visible text is blank, preferring
                    // value, then date-value, then string-value.
                    cellText = attr(parser, "value", NS_OD_OFFICE)
                        ?: attr(parser, "date-value", NS_OD_OFFICE)
                        ?: attr(parser, "string-value", NS_OD_OFFICE)
                        ?: ""
                }
            }
            // Text from every nested element of the cell, such as several paragraphs, is
            // concatenated with no separator.
            XmlPullParser.TEXT -> if (inCell) cellBuf.append(parser.text ?: "")
            XmlPullParser.END_TAG -> when (parser.local()) {
                "table-cell", "covered-table-cell" -> {
                    // Visible text wins; the attribute value stands in for cells whose text is
                    // blank.
                    val text = cellBuf.toString().takeIf { it.isNotBlank() } ?: cellText
                    if (cellRepeat < 1) cellRepeat = 1
                    // Keeps a row at MAX_REPEAT cells at most: with 16380 cells already present, a
                    // cell repeated 10 times adds only 4, and once room is zero or less nothing is
                    // added.
                    val room = MAX_REPEAT - (currentRow?.size ?: 0)
                    repeat(cellRepeat.coerceAtMost(room)) { currentRow?.add(text) }
                    inCell = false
                    cellText = ""
                    cellRepeat = 1
                }
                "table-row" -> {
                    val row = currentRow
                    // Rows whose cells are all blank are dropped whatever their repeat count.
                    if (row != null && row.any { it.isNotBlank() }) {
                        // Each repeat gets its own copy of the row; a repeat count of 1000 yields
                        // 50 rows, and 0 or less yields 1.
                        repeat(repeatRows.coerceIn(1, 50)) { rows.add(ArrayList(row)) }
                    }
                    currentRow = null
                }
            }
        }
        e = parser.next()
        // Checked after every event, so a final repeated row can push the list past 400, to 450 at
        // most.
        if (rows.size > 400) break
    }
    return rows
}

/**
 * Plain text of a Word document: text runs joined directly, a newline for each break and each
 * paragraph end, then trimmed.
 */
fun extractPlainTextFromDocx(zip: ZipBundle): String {
    val xml = zip.text("word/document.xml") ?: return ""
    val parser = createParser(xml)
    val text = StringBuilder()
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            // For a "t" element the parser is advanced here to read its text; the loop's own
            // next() then steps past it, so the text is never seen twice.
            XmlPullParser.START_TAG -> when (parser.local()) {
                "t" -> if (parser.next() == XmlPullParser.TEXT) {
                    text.append(parser.text ?: "")
                }
                "br" -> text.append("\n")
                else -> {}
            }
            XmlPullParser.END_TAG -> if (parser.local() == "p") {
                text.append("\n")
            }
        }
        e = parser.next()
    }
    return text.toString().trim()
}

/**
 * Slides are ordered by the number in their path, since "ppt/slides/slide" holds no digits: slide2
 * comes before slide10, unlike a plain string sort.
 */
fun extractSlidesFromPptx(zip: ZipBundle): List<SlideData> {
    val slidePaths = zip.names()
        .filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml", RegexOption.IGNORE_CASE)) }
        .sortedBy { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
    // The empty relationship map means no image target resolves, so slides contribute only text.
    return slidePaths.map { path ->
        val xml = zip.text(path) ?: ""
        // The slide's HTML is flattened back to non-blank text lines by pageLines.
        val lines = pageLines(slideText(zip, xml, emptyMap()))
        // The first text line becomes the first argument and the remaining lines, joined with
        // newlines, the second; a slide with no text gives two empty strings.
        SlideData(
            lines.firstOrNull().orEmpty(),
            lines.drop(1).joinToString("\n"),
        )
    }
}

/**
 * The name is null before the first start tag and at text events; the empty string lets the when
 * branches compare without null checks.
 */
private fun XmlPullParser.local(): String = name ?: ""

/**
 * Each physical line is parsed on its own, with no quote state carried across lines, and rows
 * whose fields are all blank are dropped.
 */
fun parseCsv(text: String): List<List<String>> = text.lineSequence()
    .map { parseCsvLine(it) }
    .filter { row -> row.any { it.isNotBlank() } }
    .toList()

// Splits one CSV line on ';' or ',', whichever occurs more often (',' on a tie), honouring quotes.
private fun parseCsvLine(line: String): List<String> {
    val out = ArrayList<String>()
    var current = StringBuilder()
    var quoted = false
    // Counts cover the whole line, quoted parts included: "a;b,c;d" has two ';' against one ',',
    // so ';' is used.
    val delim = if (line.count { it == ';' } > line.count { it == ',' }) ';' else ','
    var index = 0
    while (index < line.length) {
        val ch = line[index]
        when {
            ch == '"' -> {
                // Inside quotes a doubled quote adds one literal quote; any other quote only
                // toggles the state and is not kept.
                if (quoted && index + 1 < line.length && line[index + 1] == '"') {
                    current.append('"')
                    index++
                } else {
                    quoted = !quoted
                }
            }
            ch == delim && !quoted -> {
                out.add(current.toString())
                current = StringBuilder()
            }
            else -> current.append(ch)
        }
        index++
    }
    // The last field is always added, so a trailing delimiter yields a trailing empty field and an
    // empty line yields one empty field.
    out.add(current.toString())
    return out
}

/**
 * Maps each Relationship Id to its Target exactly as stored, still relative; a repeated Id keeps
 * its last Target.
 */
private fun parseRels(xml: String): Map<String, String> {
    if (xml.isEmpty()) return emptyMap()
    val map = HashMap<String, String>()
    val parser = createParser(xml)
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        if (e == XmlPullParser.START_TAG && parser.local().equals("Relationship", ignoreCase = true)) {
            val id = attr(parser, "Id")
            val target = attr(parser, "Target")
            if (id != null && target != null) map[id] = target
        }
        e = parser.next()
    }
    return map
}

/**
 * One string per si element, its position being the index worksheets refer to; rich text made of
 * several t runs is joined into one string.
 */
private fun parseSharedStrings(xml: String): List<String> {
    if (xml.isEmpty()) return emptyList()
    val strings = ArrayList<String>()
    val parser = createParser(xml)
    var inSi = false
    val current = StringBuilder()
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        when {
            e == XmlPullParser.START_TAG && parser.local() == "si" -> {
                inSi = true
                current.setLength(0)
            }
            // Only t elements inside an si count; the same next() step as in the Word text reader
            // consumes the text event.
            e == XmlPullParser.START_TAG && parser.local() == "t" && inSi -> {
                if (parser.next() == XmlPullParser.TEXT) {
                    current.append(parser.text ?: "")
                }
            }
            e == XmlPullParser.END_TAG && parser.local() == "si" -> {
                inSi = false
                strings.add(current.toString())
            }
        }
        e = parser.next()
    }
    return strings
}

/**
 * Lists each sheet's name and relationship id in workbook order; a missing name gets the default
 * name and a missing id becomes "".
 */
private fun parseWorkbookSheets(xml: String): List<Pair<String, String>> {
    if (xml.isEmpty()) return emptyList()
    val list = ArrayList<Pair<String, String>>()
    val parser = createParser(xml)
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        if (e == XmlPullParser.START_TAG && parser.local() == "sheet") {
            val name = attr(parser, "name") ?: "Sayfa"
            // The id is tried in the relationship namespace first, then under any name ending in
            // "id".
            val rid = attr(parser, "id", NS_R)
                ?: attr(parser, "id")
                ?: ""
            list.add(name to rid)
        }
        e = parser.next()
    }
    return list
}

/**
 * Reads shared strings, the workbook sheet list and its relationships before any worksheet,
 * because cell values and sheet paths depend on them.
 */
fun parseXlsx(zip: ZipBundle): List<SheetData> {
    // Both spellings of the shared-strings part are tried; without one, string cells keep their
    // raw index text.
    val sharedXml = zip.text("xl/sharedStrings.xml") ?: zip.text("xl/SharedStrings.xml") ?: ""
    val shared = parseSharedStrings(sharedXml)
    val workbookPath = resolveZipEntry(zip, "xl/workbook.xml", "workbook.xml")
    val relsPath = resolveZipEntry(zip, "xl/_rels/workbook.xml.rels", "_rels/workbook.xml.rels")
    val workbookXml = workbookPath?.let { zip.text(it) } ?: ""
    val sheetRefs = parseWorkbookSheets(workbookXml)
    val relsXml = relsPath?.let { zip.text(it) } ?: ""
    val rels = parseRels(relsXml)
    val result = ArrayList<SheetData>()
    // Fallback list of worksheet parts, sorted as strings, so sheet10.xml comes before sheet2.xml.
    val sheetFiles = zip.names()
        .filter { it.contains("worksheets/", ignoreCase = true) && it.endsWith(".xml", ignoreCase = true) && !it.contains("_rels") }
        .sorted()
    // With no sheet list, every worksheet part is read in that sorted order and named by its
    // position.
    if (sheetRefs.isEmpty()) {
        sheetFiles.forEachIndexed { index, path ->
            val xml = zip.text(path) ?: return@forEachIndexed
            result.add(SheetData("Sayfa ${index + 1}", sheetToRows(xml, shared)))
        }
        return result
    }
    sheetRefs.forEachIndexed { index, pair ->
        val (sheetName, rid) = pair
        // A sheet without an id, or with an id missing from the relationships, gets an empty
        // target, which resolveZipEntry skips.
        val target = (if (rid.isNotEmpty()) rels[rid] else null).orEmpty()
        // A target such as "worksheets/sheet1.xml" is relative to xl/ and is found through the xl/
        // prefixing; failing that, positional guesses by the sheet's index are tried.
        val path = resolveZipEntry(
            zip,
            target,
            "xl/$target",
            "xl/worksheets/sheet${index + 1}.xml",
            sheetFiles.getOrNull(index).orEmpty(),
        ) ?: sheetFiles.getOrNull(index) ?: return@forEachIndexed
        // Sheets whose part cannot be read as text are skipped, so later sheets keep their own
        // names but not their index.
        val xml = zip.text(path) ?: return@forEachIndexed
        result.add(SheetData(sheetName.ifBlank { "Sayfa ${index + 1}" }, sheetToRows(xml, shared)))
    }
    return result
}

/**
 * Namespace processing is on, so name gives local names and attributes can be looked up by
 * namespace URI; the string is re-encoded as UTF-8 and the encoding is passed explicitly.
 */
private fun createParser(xml: String): XmlPullParser {
    val parser = Xml.newPullParser()
    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true)
    parser.setInput(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)), "UTF-8")
    return parser
}

/**
 * Only parseXlsx runs inside the try, so a parse exception becomes an error page showing its
 * escaped message instead of propagating.
 */
fun renderXlsx(zip: ZipBundle, title: String): String {
    val sheets = try {
        parseXlsx(zip)
    } catch (e: Exception) {
        return htmlPage(
            title,
            "<p class=\"err\">Tablo okunamadı. ${esc(e.message.orEmpty())}</p>",
        )
    }
    if (sheets.isEmpty()) {
        return htmlPage(
            title,
            "<p class=\"err\">Tablo okunamadı. Dosya bozuk olabilir veya desteklenmeyen bir Excel biçimi olabilir.</p>",
        )
    }
    val html = StringBuilder()
    sheets.forEach { sheet ->
        html.append("<h2>").append(esc(sheet.name)).append("</h2>")
        html.append(rowsToTableHtml(sheet.rows))
    }
    return htmlPage(title, html.toString())
}

/**
 * Tries the candidates in order and returns the first path whose bytes exist, checking each as
 * normalised and then under an xl/ prefix: "worksheets/sheet1.xml" resolves to
 * "xl/worksheets/sheet1.xml" when only that exists.
 */
fun resolveZipEntry(zip: ZipBundle, vararg candidates: String): String? {
    for (candidate in candidates) {
        if (candidate.isBlank()) continue
        val norm = normPath(candidate)
        if (zip.bytes(norm) != null) return norm
        if (zip.bytes("xl/$norm") != null) return "xl/$norm"
        val stripped = norm.removePrefix("xl/")
        if (zip.bytes("xl/$stripped") != null) return "xl/$stripped"
    }
    return null
}

/**
 * Every cell is HTML-escaped; rows are written at their own length with no padding, and with
 * header set only the first row uses th.
 */
private fun rowsToTableHtml(rows: List<List<String>>, header: Boolean = false): String {
    if (rows.isEmpty()) return "<p>(Boş sayfa)</p>"
    val sb = StringBuilder("<div class=\"table-wrap\"><table>")
    rows.forEachIndexed { idx, row ->
        val tag = if (header && idx == 0) "th" else "td"
        sb.append("<tr>")
        // The cell tag is chosen once per row, so a header row is all th.
        row.forEach { cell -> sb.append("<$tag>").append(esc(cell)).append("</$tag>") }
        sb.append("</tr>")
    }
    sb.append("</table></div>")
    return sb.toString()
}

/**
 * The first CSV row is treated as the header.
 */
fun renderCsv(title: String, text: String): String {
    val rows = parseCsv(text)
    if (rows.isEmpty()) return htmlPage(title, "<p class=\"err\">CSV tablosunda gösterilecek satır yok.</p>")
    return htmlPage(title, rowsToTableHtml(rows, header = true))
}

/**
 * Text is escaped before any markup is added, so the inserted pre and br tags stay real tags.
 */
fun renderPlain(title: String, text: String, monospace: Boolean = true): String {
    val body = esc(text)
    val block = if (monospace) "<pre>$body</pre>" else "<p>${body.replace("\n", "<br/>")}</p>"
    return htmlPage(title, block)
}

/**
 * Streams document.xml into HTML paragraphs, tables, bold and italic runs, breaks and inline
 * pictures; inP guards against nested or duplicate paragraph tags.
 */
fun renderDocx(zip: ZipBundle, title: String): String {
    val xml = zip.text("word/document.xml") ?: return htmlPage(title, "<p class=\"err\">Belge içeriği okunamadı.</p>")
    val relsXml = zip.text("word/_rels/document.xml.rels") ?: ""
    val rels = parseRels(relsXml)
    val parser = createParser(xml)
    val sb = StringBuilder()
    // Bold and italic of the current run, raised by its <w:b>/<w:i> and lowered where the run (or
    // the paragraph's own properties) ends. Each text run is wrapped in its own tags, so every
    // run's markup is balanced on its own.
    var bopen = 0
    var iopen = 0
    var inP = false

    fun styleOn() {
        if (bopen > 0) sb.append("<b>")
        if (iopen > 0) sb.append("<i>")
    }
    fun styleOff() {
        if (iopen > 0) sb.append("</i>")
        if (bopen > 0) sb.append("</b>")
    }

    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            // A b or i element with no attributes, or whose unprefixed val is not "0", raises its
            // counter.
            XmlPullParser.START_TAG -> when (parser.local()) {
                "p" -> {
                    // A paragraph start while one is open adds no second tag.
                    if (!inP) {
                        sb.append("<p>")
                        inP = true
                    }
                }
                "tbl" -> {
                    // An open paragraph is closed before a table, since an HTML paragraph cannot
                    // contain one; paragraphs inside cells then open within their td.
                    if (inP) {
                        sb.append("</p>")
                        inP = false
                    }
                    sb.append("<div class=\"table-wrap\"><table>")
                }
                "tr" -> sb.append("<tr>")
                "tc" -> sb.append("<td>")
                "b" -> if (parser.attributeCount == 0 || parser.getAttributeValue(null, "val") != "0") bopen++
                "i" -> if (parser.attributeCount == 0 || parser.getAttributeValue(null, "val") != "0") iopen++
                "t" -> {
                    // The run's open styles wrap this text only, closing right after it.
                    styleOn()
                    if (parser.next() == XmlPullParser.TEXT) {
                        sb.append(esc(parser.text ?: ""))
                    }
                    styleOff()
                }
                "br" -> sb.append("<br/>")
                "blip" -> {
                    // The embed id is resolved to a package path through the document's
                    // relationships; an unknown id adds nothing.
                    val rid = attr(parser, "embed", NS_R) ?: attr(parser, "embed")
                    rid?.let { r ->
                        val target = rels[r] ?: return@let
                        // Tries the target as stored, under word/, and normalised; the last branch
                        // builds a word/ path that may not exist, in which case the bytes check
                        // below adds nothing.
                        val mediaPath = when {
                            zip.bytes(target) != null -> target
                            zip.bytes("word/$target") != null -> "word/$target"
                            zip.bytes(normPath(target)) != null -> normPath(target)
                            else -> "word/" + normPath(target).removePrefix("word/")
                        }
                        zip.bytes(mediaPath)?.let { bytes ->
                            val mime = if (mediaPath.endsWith(".png", true)) "image/png" else "image/jpeg"
                            sb.append("<p><img src=\"data:$mime;base64,").append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append("\"/></p>")
                        }
                    }
                }
                else -> {}
            }
            XmlPullParser.END_TAG -> when (parser.local()) {
                "p" -> {
                    if (inP) {
                        sb.append("</p>")
                        inP = false
                    }
                }
                "tc" -> sb.append("</td>")
                "tr" -> sb.append("</tr>")
                "tbl" -> sb.append("</table></div>")
                "r", "pPr" -> { bopen = 0; iopen = 0 }
                else -> {}
            }
        }
        e = parser.next()
    }
    // An empty result is replaced by a placeholder paragraph.
    return htmlPage(title, sb.ifEmpty { StringBuilder("<p>(Boş belge)</p>") }.toString())
}

/**
 * Streams OpenDocument content.xml into HTML paragraphs and tables, expanding repeated columns
 * with empty cells and spacing elements with non-breaking spaces.
 */
fun renderOdf(zip: ZipBundle, title: String): String {
    val xml = zip.text("content.xml") ?: return htmlPage(title, "<p class=\"err\">Belge içeriği okunamadı.</p>")
    val parser = createParser(xml)
    val sb = StringBuilder()
    var e = parser.eventType
    var inP = false
    var curText = ""
    var cellRepeat = 1
    var rowCells = 0
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            // Headings are rendered as ordinary paragraphs and share the same inP guard.
            XmlPullParser.START_TAG -> when (parser.local()) {
                "p" -> if (!inP) {
                    sb.append("<p>")
                    inP = true
                }
                "table" -> {
                    if (inP) {
                        sb.append("</p>")
                        inP = false
                    }
                    sb.append("<div class=\"table-wrap\"><table>")
                }
                "table-row" -> {
                    sb.append("<tr>")
                    rowCells = 0
                }
                "table-cell", "covered-table-cell" -> {
                    // The attribute value is kept in curText and written at the cell's end only if
                    // no visible text replaced it.
                    cellRepeat = attr(parser, "number-columns-repeated", NS_OD_TABLE)?.toIntOrNull() ?: 1
                    curText = attr(parser, "value", NS_OD_OFFICE)
                        ?: attr(parser, "date-value", NS_OD_OFFICE)
                        ?: attr(parser, "string-value", NS_OD_OFFICE)
                        ?: ""
                    sb.append("<td>")
                }
                "h" -> if (!inP) {
                    sb.append("<p>")
                    inP = true
                }
                "line-break" -> sb.append("<br/>")
                "s" -> {
                    // The space count defaults to 1 and is capped at MAX_REPEAT.
                    val c = (attr(parser, "c", NS_OD_TEXT)?.toIntOrNull() ?: 1).coerceAtMost(MAX_REPEAT)
                    repeat(c) { sb.append("&nbsp;") }
                }
                else -> {}
            }
            XmlPullParser.END_TAG -> when (parser.local()) {
                "p", "h" -> if (inP) { sb.append("</p>"); inP = false }
                "table" -> sb.append("</table></div>")
                "table-row" -> sb.append("</tr>")
                "table-cell", "covered-table-cell" -> {
                    // curText is empty here whenever the cell held visible text, so the value is
                    // not written twice.
                    if (curText.isNotEmpty()) sb.append(esc(curText))
                    sb.append("</td>")
                    // Extra repeats become empty cells capped to MAX_REPEAT per row: a repeat of 5
                    // adds 4, and at 16383 cells a repeat of 10 adds 1.
                    rowCells++
                    val extra = (cellRepeat - 1).coerceIn(0, (MAX_REPEAT - rowCells).coerceAtLeast(0))
                    repeat(extra) { sb.append("<td></td>") }
                    rowCells += extra
                    curText = ""
                    cellRepeat = 1
                }
                else -> {}
            }
            XmlPullParser.TEXT -> {
                val t = parser.text ?: ""
                // Whitespace-only text nodes, such as indentation between elements, are skipped;
                // the first visible text drops the pending attribute value.
                if (t.isNotBlank()) {
                    if (curText.isNotEmpty()) curText = ""
                    sb.append(esc(t))
                }
            }
        }
        e = parser.next()
    }
    return htmlPage(title, sb.ifEmpty { StringBuilder("<p>(Boş belge)</p>") }.toString())
}

/**
 * The text of rendered HTML as trimmed, non-blank lines: every tag becomes a line break, so each
 * paragraph and break ends up on its own line, and the entities these pages hold are decoded.
 */
private fun pageLines(html: String): List<String> =
    html.replace(Regex("<[^>]+>"), "\n")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .lines().map { it.trim() }.filter { it.isNotEmpty() }

/**
 * An ODF document's text as lines, read from its rendered page; lines equal to the file name (the
 * page's title) are dropped.
 */
fun odfTextLines(zip: ZipBundle, name: String): List<String> =
    pageLines(renderOdf(zip, name)).filter { it != name }

/**
 * Renders each slide's text and pictures in slide-number order, every slide loading its own
 * relationships first.
 */
fun renderPptx(zip: ZipBundle, title: String): String {
    val slidePaths = zip.names()
        .filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml", RegexOption.IGNORE_CASE)) }
        .sortedBy { it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0 }
    if (slidePaths.isEmpty()) return htmlPage(title, "<p class=\"err\">Slayt bulunamadı.</p>")
    val sb = StringBuilder()
    // For "ppt/slides/slide3.xml" the relationships come from "ppt/slides/_rels/slide3.xml.rels";
    // a missing part gives an empty map and the slide's pictures are dropped.
    slidePaths.forEachIndexed { index, slidePath ->
        val relsPath = slidePath.replace("ppt/slides/", "ppt/slides/_rels/") + ".rels"
        val rels = parseRels(zip.text(relsPath) ?: "")
        // The slide label is the position in the sorted list, not the number in the file name.
        sb.append("<div class=\"slide\"><div class=\"meta\">Slayt ").append(index + 1).append("</div>")
        sb.append(slideText(zip, zip.text(slidePath) ?: "", rels))
        sb.append("</div>")
    }
    return htmlPage(title, sb.toString())
}

// Collects cell values by row number and column, then lays them out as a grid of at most 400 rows and 41 columns.
private fun sheetToRows(xml: String, shared: List<String>): List<List<String>> {
    val parser = createParser(xml)
    val rows = mutableMapOf<Int, HashMap<Int, String>>()
    var curRow = 0
    var curCol = 0
    var curType = ""
    var inV = false
    val buf = StringBuilder()
    var e = parser.eventType
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            // A row's r attribute gives its 1-based number, else the previous number plus one; the
            // column resets to -1 so a reference-less first cell lands on 0.
            XmlPullParser.START_TAG -> when (parser.local()) {
                "row" -> { curRow = attr(parser, "r")?.toIntOrNull() ?: (curRow + 1); curCol = -1 }
                "c" -> {
                    // Cell type: "s" marks a shared-string index.
                    val r = attr(parser, "r").orEmpty()
                    // A cell without a reference takes the next column; a row's first one is A.
                    curCol = if (r.isNotEmpty()) colIndex(r) else curCol + 1
                    curType = attr(parser, "t").orEmpty()
                    buf.setLength(0)
                }
                "v", "t" -> { inV = true; buf.setLength(0) }
            }
            XmlPullParser.TEXT -> if (inV) buf.append(parser.text ?: "")
            // Closing v or t stores the buffered text; a later value for the same row and column
            // overwrites the earlier one.
            XmlPullParser.END_TAG -> if (parser.local() == "v" || parser.local() == "t") {
                var value = buf.toString()
                // Value "3" becomes the fourth shared string; a non-numeric or out-of-range index
                // keeps the raw text.
                if (curType == "s") {
                    val idx = value.toIntOrNull()
                    value = shared.getOrNull(idx ?: -1) ?: value
                }
                rows.getOrPut(curRow) { HashMap() }[curCol] = value
                inV = false
            }
        }
        e = parser.next()
    }
    if (rows.isEmpty()) return emptyList()
    // The widest row sets the width, capped at column index 40, so 41 columns at most; cells
    // beyond it are dropped.
    val maxCol = rows.values.maxOfOrNull { it.keys.maxOrNull() ?: 0 }?.coerceAtMost(40) ?: 0
    // Rows are ordered by number, but gaps are not filled: rows 1 and 5 come out adjacent, and
    // only the first 400 are kept.
    return rows.toSortedMap().entries.take(400).map { (_, cells) ->
        (0..maxCol).map { cells[it] ?: "" }
    }
}

/**
 * Builds paragraph HTML for one slide's text and pictures, opening and closing paragraph tags so
 * no empty paragraph is written.
 */
private fun slideText(zip: ZipBundle, xml: String, rels: Map<String, String>): String {
    if (xml.isEmpty()) return ""
    val parser = createParser(xml)
    val sb = StringBuilder()
    var e = parser.eventType
    var inT = false
    while (e != XmlPullParser.END_DOCUMENT) {
        when (e) {
            // Paragraph and break markers are added only after some content and not right after
            // another boundary, so leading or repeated ones vanish.
            XmlPullParser.START_TAG -> when (parser.local()) {
                "t" -> inT = true
                "p" -> if (sb.isNotEmpty() && !sb.endsWith("<br/>") && !sb.endsWith("</p>")) sb.append("</p><p>")
                "br" -> if (sb.isNotEmpty() && !sb.endsWith("<br/>") && !sb.endsWith("</p>")) sb.append("<br/>")
                "blip" -> {
                    val rid = attr(parser, "embed", NS_R) ?: attr(parser, "embed")
                    val targetRel = rid?.let { rels[it] }
                    // A target relative to the slide folder such as "../media/image1.png" fails
                    // the first check, since entry names keep "..", and resolves by the second as
                    // "ppt/media/image1.png".
                    val mediaPath = when {
                        targetRel == null -> null
                        zip.bytes("ppt/slides/$targetRel") != null -> "ppt/slides/$targetRel"
                        zip.bytes("ppt/${targetRel.removePrefix("../")}") != null -> "ppt/${targetRel.removePrefix("../")}"
                        zip.bytes(targetRel) != null -> targetRel
                        else -> "ppt/media/${targetRel.substringAfterLast('/')}"
                    }
                    // A path with no bytes, including the final ppt/media guess, adds nothing.
                    mediaPath?.let { path ->
                        zip.bytes(path)?.let { bytes ->
                            val mime = if (path.endsWith(".png", true)) "image/png" else "image/jpeg"
                            sb.append("<p><img src=\"data:$mime;base64,")
                                .append(Base64.encodeToString(bytes, Base64.NO_WRAP))
                                .append("\"/></p>")
                        }
                    }
                }
            }
            XmlPullParser.TEXT -> if (inT) {
                // The first text, or text after a closed paragraph such as a picture's, opens a
                // paragraph here; later paragraphs come from the p handler.
                if (sb.isEmpty() || sb.endsWith("</p>")) sb.append("<p>")
                sb.append(esc(parser.text ?: ""))
            }
            XmlPullParser.END_TAG -> if (parser.local() == "t") inT = false
        }
        e = parser.next()
    }
    // Closes the last paragraph when the text ran to the end without a closing tag.
    if (sb.isNotEmpty() && !sb.endsWith("</p>")) sb.append("</p>")
    return sb.toString()
}
