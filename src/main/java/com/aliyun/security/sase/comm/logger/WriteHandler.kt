/*
 * Appends log text to one file on the main looper, writing each string through a memory-mapped
 * region at a tracked end offset. SLog posts strings as Message objects, and handleMessage writes
 * them in arrival order. The offset moves forward by the encoded byte count after each write.
 */
package com.aliyun.security.sase.comm.logger

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.ClosedChannelException
import java.nio.channels.FileChannel

class WriteHandler: Handler {
    private var file: File? = null
    private var fileAcc: RandomAccessFile? = null
    /**
     * Byte offset where the next write starts; it begins at the file length.
     */
    private var position: Long = 0L

    /**
     * Leaves fileAcc null, so each write only reports an error to logcat.
     */
    constructor(): super(Looper.getMainLooper())

    constructor(file: File) : this () {
        this.file = file
        this.fileAcc = RandomAccessFile(file.absolutePath, "rw")
        this.position = fileAcc!!.length()
    }

    // Appends the text at the current end position through a memory-mapped region.
    private fun write(str: String) {
        if (fileAcc == null) {
            Log.e("SASE:sase", "log access file not initialized")
            return
        }
        val data = str.toByteArray(Charsets.UTF_8)
        val dataSize = data.size
        try {
            val fileAcc = fileAcc!!
            // Mapping past the end in read-write mode grows the file to cover the mapped region.
            var map = fileAcc.channel.map(FileChannel.MapMode.READ_WRITE, position, dataSize.toLong())
            if (map.remaining() < dataSize) {
                map = fileAcc.channel.map(FileChannel.MapMode.READ_WRITE, position, position + dataSize)
            }
            map.put(str.toByteArray(Charsets.UTF_8))
            position += dataSize
        } catch (e: ClosedChannelException) {
            e.printStackTrace()
            Log.e("SASE:sase", "write log error: $e -> $str")
        }
    }

    override fun handleMessage(msg: Message) {
        // Every message is treated as log text whatever its what value; obj must be a String or
        // the cast throws.
        write(msg.obj as String)
    }
}
