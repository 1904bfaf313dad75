// Part of the server stand-in: the small files it serves in place of the real audio, images and
// PDFs, generated on start.
package server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

/**
 * Builds every file in memory. wav writes a 44-byte header, then 16-bit little-endian sine
 * samples, so the defaults give 16000 samples and 32044 bytes. png writes one filter byte and size
 * RGB triples per row, deflates them into IDAT, and ends each chunk with a CRC32 of its type and
 * body. pdf records object offsets for the xref and strips the title to printable ASCII without
 * parentheses or backslashes.
 */
object Media {

    /** A mono 16-bit PCM WAV of a soft tone, [millis] long. */
    fun wav(millis: Int = 2000, hz: Int = 440, sampleRate: Int = 8000): ByteArray {
        val samples = sampleRate * millis / 1000
        val dataSize = samples * 2
        val out = ByteArrayOutputStream(44 + dataSize)
        fun int32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun int16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int32(36 + dataSize); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int32(16); int16(1); int16(1); int32(sampleRate); int32(sampleRate * 2); int16(2); int16(16)
        out.write("data".toByteArray()); int32(dataSize)
        for (i in 0 until samples) int16((sin(2 * PI * hz * i / sampleRate) * 6000).toInt())
        return out.toByteArray()
    }

    /** A [size]x[size] PNG of one solid colour (0xRRGGBB). */
    fun png(rgb: Int = 0x4A90E2, size: Int = 64): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0)
            repeat(size) { raw.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())) }
        }
        val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typeBytes = type.toByteArray()
            data.write(typeBytes)
            data.write(body)
            data.writeInt(CRC32().apply { update(typeBytes); update(body) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }.toByteArray()
        chunk("IHDR", header)
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A PDF of [pages] A4 pages, each showing its title and page number. */
    fun pdf(title: String = "Exam paper", pages: Int = 2): ByteArray {
        val objects = ArrayList<String>()
        val pageIds = (0 until pages).map { 3 + it * 2 }
        val fontId = 3 + pages * 2
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count $pages >>"
        val safeTitle = title.filter { it.code in 32..126 && it != '(' && it != ')' && it != '\\' }
        for (i in 0 until pages) {
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 $fontId 0 R >> >> /Contents ${pageIds[i] + 1} 0 R >>"
            val text = "BT /F1 24 Tf 72 760 Td ($safeTitle) Tj 0 -40 Td (Page ${i + 1} of $pages) Tj ET"
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        }
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = ArrayList<Int>()
        objects.forEachIndexed { i, body ->
            offsets += out.length
            out.append("${i + 1} 0 obj\n$body\nendobj\n")
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Only an MP4 "ftyp" header: a placeholder where a video file is linked; it holds no frames. */
    fun mp4Placeholder(): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(24)
            write("ftypisom".toByteArray())
            writeInt(0x200)
            write("isommp41".toByteArray())
        }
        return out.toByteArray()
    }
}
