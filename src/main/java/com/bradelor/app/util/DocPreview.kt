/*
 * Classifies a path by its extension, gives a display label, reads and writes plain text, and
 * extracts readable text from docx, pptx and xlsx files. Extraction opens the file as a zip, picks
 * the XML parts for its format and streams each one through a pull parser. Excel reads
 * sharedStrings before the sheets, because sheet cells refer to shared strings by index. readText,
 * writeText and extractOfficeText wrap failures with runCatching and return null or false instead
 * of throwing.
 */
package com.bradelor.app.util

import android.util.Xml
import com.bradelor.app.data.model.extOfName
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/** 文档预览：按扩展名判断可否读出正文；Office（docx/xlsx/pptx）为 zip+XML，直接抽文字。 */
object DocPreview {
    enum class Kind { TEXT, OFFICE, OTHER }

    /**
     * Entries carry a leading dot because they are compared directly with extOfName's result.
     */
    private val TEXT_EXTS = setOf(".txt", ".md", ".csv", ".tsv", ".json", ".xml", ".log", ".ini", ".yaml", ".yml", ".html", ".htm")
    private val OFFICE_EXTS = setOf(".docx", ".xlsx", ".pptx")

    fun kindOf(path: String): Kind = when (extOfName(path)) {
        in TEXT_EXTS -> Kind.TEXT
        in OFFICE_EXTS -> Kind.OFFICE
        else -> Kind.OTHER
    }

    /**
     * This returns null on any read failure.
     */
    fun readText(path: String): String? = runCatching { File(path).readText() }.getOrNull()

    /** 纯文本格式可在 App 内改正文。 */
    fun editable(path: String): Boolean = kindOf(path) == Kind.TEXT

    /**
     * The whole file is replaced, and the result is true only when no exception was thrown.
     */
    fun writeText(path: String, text: String): Boolean =
        runCatching { File(path).writeText(text) }.isSuccess

    /**
     * The specific cases are tested before TEXT_EXTS, so ".csv" gets the table label rather than
     * "文本". Legacy .doc, .xls and .ppt files are labelled too, although kindOf treats them as
     * OTHER. An unknown extension such as ".zip" becomes "ZIP 文件".
     */
    fun label(path: String?): String = when (val e = extOfName(path)) {
        ".docx", ".doc" -> "Word 文档"
        ".xlsx", ".xls" -> "Excel 表格"
        ".pptx", ".ppt" -> "PPT 演示"
        ".pdf" -> "PDF"
        ".csv", ".tsv" -> "CSV 表格"
        in TEXT_EXTS -> "文本"
        "" -> "文件"
        else -> e.removePrefix(".").uppercase() + " 文件"
    }

    /** 抽出 Office 正文：Word 按段落，PPT 按幻灯片，Excel 每行一行、单元格以制表符分隔。 */
    fun extractOfficeText(path: String): String? = runCatching {
        ZipFile(path).use { zip ->
            fun read(name: String): InputStream? = zip.getEntry(name)?.let { zip.getInputStream(it) }
            // Parts are sorted by their numeric suffix, so slide10 comes after slide2. A suffix
            // that is not a number sorts as 0.
            fun numbered(prefix: String) = zip.entries().asSequence().map { it.name }
                .filter { it.startsWith(prefix) && it.endsWith(".xml") }
                .sortedBy { it.removePrefix(prefix).removeSuffix(".xml").toIntOrNull() ?: 0 }.toList()
            // An extension other than the three Office types gives null. Any exception, including
            // malformed XML, becomes null through the outer runCatching.
            when (extOfName(path)) {
                ".docx" -> read("word/document.xml")?.use { paragraphs(it) }
                ".pptx" -> numbered("ppt/slides/slide").joinToString("\n\n") { n -> read(n)!!.use { paragraphs(it).trim() } }
                ".xlsx" -> {
                    // Without sharedStrings.xml, every shared-string cell comes out empty.
                    val shared = read("xl/sharedStrings.xml")?.use { sharedStrings(it) } ?: emptyList()
                    numbered("xl/worksheets/sheet").joinToString("\n\n") { n -> read(n)!!.use { sheet(it, shared) } }
                }
                else -> null
            }?.trim()
        }
    }.getOrNull()

    private fun parser(input: InputStream): XmlPullParser =
        Xml.newPullParser().apply { setInput(input, "UTF-8") }

    /**
     * The parser keeps namespace prefixes in names, so this strips them: "w:t" and "a:t" both
     * become "t".
     */
    private val XmlPullParser.local: String get() = name.substringAfter(':')

    /** <w:t>/<a:t> 的文字，段落（p）结束换行，制表/换行元素照样输出。 */
    private fun paragraphs(input: InputStream): String {
        val p = parser(input)
        val sb = StringBuilder()
        // Only text inside t elements is collected, so whitespace between other tags is ignored.
        var inText = false
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return sb.toString()
                XmlPullParser.START_TAG -> when (p.local) {
                    "t" -> inText = true
                    "tab" -> sb.append('\t')
                    "br" -> sb.append('\n')
                }
                // Each paragraph end adds a newline, so a p holding the runs "Hel" and "lo" yields
                // "Hello\n".
                XmlPullParser.END_TAG -> when (p.local) {
                    "t" -> inText = false
                    "p" -> sb.append('\n')
                }
                XmlPullParser.TEXT -> if (inText) sb.append(p.text)
            }
        }
    }

    /** sharedStrings.xml：每个 <si> 一条（多段 <t> 拼接）。 */
    private fun sharedStrings(input: InputStream): List<String> {
        val p = parser(input)
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inText = false
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return out
                XmlPullParser.START_TAG -> if (p.local == "t") inText = true
                // Closing si flushes the buffer, so each list index matches the order of the si
                // elements. Rich-text runs are concatenated, so "Ab" followed by "c" gives "Abc".
                XmlPullParser.END_TAG -> when (p.local) {
                    "t" -> inText = false
                    "si" -> { out.add(cur.toString()); cur.clear() }
                }
                XmlPullParser.TEXT -> if (inText) cur.append(p.text)
            }
        }
    }

    /** 工作表：<c t="s"> 的值是共享字符串序号，inlineStr 取 <t>，其余取 <v> 原值。 */
    private fun sheet(input: InputStream, shared: List<String>): String {
        val p = parser(input)
        val rows = mutableListOf<String>()
        val cells = mutableListOf<String>()
        var type: String? = null
        val value = StringBuilder()
        var inValue = false
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return rows.joinToString("\n")
                XmlPullParser.START_TAG -> when (p.local) {
                    "c" -> { type = p.getAttributeValue(null, "t"); value.clear() }
                    "v", "t" -> inValue = true
                }
                XmlPullParser.END_TAG -> when (p.local) {
                    "v", "t" -> inValue = false
                    "c" -> cells.add(
                        if (type == "s") value.toString().trim().toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                        else value.toString()
                    )
                    "row" -> { rows.add(cells.joinToString("\t").trimEnd()); cells.clear() }
                }
                // Both v and t feed the same buffer, while text in other elements, such as f, is
                // skipped.
                XmlPullParser.TEXT -> if (inValue) value.append(p.text)
            }
        }
    }
}
