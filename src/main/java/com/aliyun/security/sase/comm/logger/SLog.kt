/*
 * Writes process-tagged log lines to a log file under the app's external files directory, and in
 * debug mode also echoes errors to logcat. init must run first: it sets the tag and mode, picks
 * the file through filter and creates the WriteHandler. Before that, lines are formatted but
 * dropped. Each logging method formats a line with timestamp, pid, thread and tag, then posts it
 * as a Message to the handler, which appends it on the main looper in posting order.
 */
package com.aliyun.security.sase.comm.logger

import android.content.Context
import android.os.Message
import android.os.Process
import android.util.Log
import com.aliyun.security.sase.comm.config.LogFileName
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.extension.formatMillisecond
import com.aliyun.security.sase.comm.extension.formatSecond
import com.aliyun.security.sase.comm.extension.toTimestamp
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayList
import java.util.Date

object SLog {

    /**
     * 3 MiB (3,145,728 bytes); a newest file larger than this makes filter return a new file name.
     */
    private const val kMaxLogSize= 3 * 1024 * 1024L
    /**
     * One day in milliseconds (86,400,000); a newest file whose name timestamp is older than this
     * also gets a new file name.
     */
    private const val kMaxLogTime= 24 * 60 * 60 * 1000
    /**
     * Number of matching files filter keeps before it deletes the ones that sort first.
     */
    private const val kMaxLogNum= 3L

    private var mode = SLogMode.SLogModeRelease
    private var tag = "SASE:sase"
    /**
     * Stays null until init runs, and write drops every message while it is null.
     */
    private var handler: WriteHandler? = null

    fun init(context: Context, type: ProcessType, mode: SLogMode = SLogMode.SLogModeRelease) {
        tag = "SASE:${if (type == ProcessType.SERVICE) "service" else "client"}"
        SLog.mode = mode

        // init sdk log file
        val path = getPath(context)
        val pathDir = File(path)
        if (!pathDir.exists()) {
            pathDir.mkdirs()
        }
        // The returned name is either an existing file to append to or a new timestamped name,
        // which createNewFile then creates.
        val log = filter(if (type == ProcessType.SERVICE) LogFileName.SERVICE else LogFileName.CLIENT, path)
        val logFile = File(log)
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        // The handler opens the file and starts writing at its current length, so earlier content
        // is kept.
        handler = WriteHandler(logFile)
        d("init sdk log file: " + logFile.absolutePath)
    }

    /**
     * Debug lines go only to the file, never to logcat, in either mode.
     */
    fun d(message: String) {
        write("D", tag, message)
    }

    fun debug(tag: String, message: String) {
        write("D", tag, message)
    }

    fun e(message: String) {
        if (mode == SLogMode.SLogModeDebug) {
            Log.e(tag, message)
        }
        write("E", tag, message)
    }

    fun error(tag: String, message: String) {
        if (mode == SLogMode.SLogModeDebug) {
            Log.e(tag, message)
        }
        write("E", tag, message)
    }

    /**
     * The stack trace is written as a second chunk with no timestamp prefix, after the formatted
     * header line.
     */
    fun e(e: Throwable) {
        if (mode == SLogMode.SLogModeDebug) {
            Log.e(tag, e.toString(), e)
        }
        write("E", tag, e.toString())
        val err = StringWriter()
        e.printStackTrace(PrintWriter(err))
        write(err.toString())
    }

    fun e(message: String, e: Throwable) {
        if (mode == SLogMode.SLogModeDebug) {
            Log.e(tag, message, e)
        }
        write("E", tag, message)
        val err = StringWriter()
        e.printStackTrace(PrintWriter(err))
        write(err.toString())
    }

    // Picks the log file to append to: the newest existing one, unless it is too large
    // or too old, in which case a new file name is returned. Old files beyond the limit are deleted.
    private fun filter(filename: String, path: String): String {
        val files: MutableList<File> = ArrayList()
        File(path).walk()
            .maxDepth(1)
            .filter { it.isFile }
            .filter { it.name.startsWith(filename) }
            .filter { it.extension in listOf("log") }.forEach { files.add(it) }

        // Files are sorted by path, and the last entry is taken as the current file.
        files.sort()
        val path = File(path)
        if (!path.exists()) path.mkdirs()
        val log = path.path + "/${filename}_${Date().formatSecond()}.log"

        if(files.size == 0) {
            return log
        }

        val file = files.last()
        // Example: with 5 matching files, indices 0 and 1 are deleted and the last three are kept,
        // so the current file is never deleted.
        if (files.size > kMaxLogNum) {
            for (it in 0 until files.size - kMaxLogNum) {
                files[it.toInt()].delete()
            }
        }
        if (file.length() > kMaxLogSize) {
            return  log
        }
        // Strips the prefix and underscore to leave the timestamp text, which toTimestamp turns
        // into milliseconds for the age check.
        val time = file.nameWithoutExtension.replace("${filename}_", "")
        if (Date().time - time.toTimestamp() > kMaxLogTime) {
            return log
        }

        return file.absolutePath
    }

    @Synchronized
    private fun write(message: String) {
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = message
        // Every write runs in the order it was posted, on the main looper's queue.
        handler?.sendMessage(msg)
    }

    private fun write(level: String, tag: String, message: String) {
        // Pid is zero-padded to 5 digits, the thread name is left-aligned in 20 columns and the
        // tag in 10; each line ends with a tab and a newline.
        write(String.format(
            "${Date().formatMillisecond()} %05d[%-20s] ${level}/%-10s| %s\t\n",
            Process.myPid(),
            Thread.currentThread().name,
            tag,
            message
        ))
    }

    @Synchronized
    fun getPath(context: Context): String {
        val path = File(context.getExternalFilesDir(null), "sase")
        return path.absolutePath
    }
}
