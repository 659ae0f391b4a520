// Stand-in for Walle's channel reader (not served): reads the channel that Walle writes into the
// installed APK's signing block (pair ID 0x71777777, a JSON object with "channel"); null when the
// APK has no such block or cannot be read.
package com.meituan.android.walle

import android.content.Context
import org.json.JSONObject
import java.io.RandomAccessFile

object WalleChannelReader {
    private const val CHANNEL_BLOCK_ID = 0x71777777

    @JvmStatic
    fun getChannel(context: Context): String? = try {
        RandomAccessFile(context.applicationInfo.sourceDir, "r").use { apk ->
            fun int(at: Long) = apk.run { seek(at); Integer.reverseBytes(readInt()).toLong() and 0xffffffffL }
            fun long(at: Long) = apk.run { seek(at); java.lang.Long.reverseBytes(readLong()) }
            // The end of central directory record, found back from the end past any comment.
            var eocd = apk.length() - 22
            while (int(eocd) != 0x06054b50L) if (--eocd < apk.length() - 22 - 0xffff) return null
            val centralDirectory = int(eocd + 16)
            val magic = ByteArray(16).also { apk.seek(centralDirectory - 16); apk.readFully(it) }
            if (String(magic) != "APK Sig Block 42") return null
            var pair = centralDirectory - long(centralDirectory - 24)
            val end = centralDirectory - 24
            var channel: String? = null
            while (pair < end) {
                val length = long(pair)
                if (int(pair + 8) == CHANNEL_BLOCK_ID.toLong()) {
                    val value = ByteArray((length - 4).toInt()).also { apk.seek(pair + 12); apk.readFully(it) }
                    channel = JSONObject(String(value)).getString("channel")
                }
                pair += 8 + length
            }
            channel
        }
    } catch (e: Exception) {
        null
    }
}
