/*
 * Extension helpers for MD5 to uppercase hex, int-to-dotted-IP conversion, and 14-digit timestamp
 * parsing and formatting.
 */
package com.aliyun.security.sase.comm.extension

import java.io.IOException
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns 32 uppercase hex characters built from the 16-byte digest of the UTF-8 bytes.
 */
@Throws(IOException::class)
fun String.md5(): String {
    val digest: MessageDigest = MessageDigest.getInstance("md5")
    val md5 = digest.digest(toByteArray(Charsets.UTF_8))
    return md5.hex()
}

/**
 * Reads the low byte first, so 0x0100A8C0 gives 192.168.0.1.
 */
fun Int.toIpString(): String {
    val a1: Int = this and 255
    val a2: Int = (this shr 8) and 255
    val a3: Int = (this shr 16) and 255
    val a4: Int = (this shr 24) and 255
    return "$a1.$a2.$a3.$a4"
}

/**
 * Unparsable input returns 0 instead of throwing, because parse with a ParsePosition returns null.
 */
fun String.toTimestamp(): Long {
    val date = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(this, ParsePosition(0))
    return date?.time ?: 0
}

fun Date.formatSecond(): String {
    return SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(this)
}

fun Date.formatMillisecond(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(this)
}

/**
 * Every byte prints as two uppercase digits, negative ones included, so -1 gives FF.
 */
@Throws(IOException::class)
fun ByteArray.hex(): String {
    return this.joinToString(separator = "") { byte ->
        "%02X".format(byte)
    }
}
