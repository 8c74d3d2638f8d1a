// Stand-in for emoji2's font metadata reader: reads the table directory of a TrueType font.
package metadata

import java.nio.ByteBuffer

object CoroutineUtils {
    /** The tags of the font's tables, in the order of its table directory. */
    @JvmStatic
    fun parseMetadata(buffer: ByteBuffer): List<String> {
        val count = buffer.getShort(4).toInt() and 0xffff
        return List(count) { i -> String(ByteArray(4) { buffer.get(12 + 16 * i + it) }, Charsets.US_ASCII) }
    }
}
