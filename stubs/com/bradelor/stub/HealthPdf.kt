// Stand-in of the home server for tests and the start runner: draws the health report as a small
// valid PDF 1.4 (A4 pages of text lines in the non-embedded CJK font STSong-Light, UCS-2 encoded).
package com.bradelor.stub

import java.io.ByteArrayOutputStream

internal object HealthPdf {
    private const val LINES_PER_PAGE = 48

    fun render(lines: List<String>): ByteArray {
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        val objs = mutableListOf<String>()
        // 1 catalog, 2 page tree, 3-5 font; then a page and its content stream per page
        val kids = pages.indices.joinToString(" ") { "${6 + 2 * it} 0 R" }
        objs += "<< /Type /Catalog /Pages 2 0 R >>"
        objs += "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>"
        objs += "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>"
        objs += "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light " +
            "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 5 0 R /DW 1000 >>"
        objs += "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 4 /FontBBox [-25 -254 1000 880] " +
            "/ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>"
        for ((i, page) in pages.withIndex()) {
            val text = page.joinToString(" T*\n") { "<${hex(it)}> Tj" }
            val stream = "BT /F1 12 Tf 16 TL 50 800 Td\n$text\nET"
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${7 + 2 * i} 0 R >>"
            objs += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
        val offsets = objs.mapIndexed { i, o -> out.size().also { w("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        w("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { w("%010d 00000 n \n".format(it)) }
        w("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** UCS-2 big-endian hex of the text (characters beyond the BMP become "?"). */
    private fun hex(s: String): String = s.map { if (it.isSurrogate()) '?' else it }
        .joinToString("") { "%04X".format(it.code) }
}
