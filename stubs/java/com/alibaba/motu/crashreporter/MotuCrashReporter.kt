// Stand-in for the crash reporter SDK (com.alibaba.motu.crashreporter): not the vendor's code.
// It uploads nothing: an uncaught exception is written as a record to the app's files dir, then
// handed on to the handler that was there before.
package com.alibaba.motu.crashreporter

import android.content.Context
import java.io.File
import java.util.Date

class ReporterConfigure {
    var enableDebug = false
    var enableDumpSysLog = false
    var enableDumpRadioLog = false
    var enableDumpEventsLog = false
    var enableCatchANRException = false
    var enableANRMainThreadOnly = false
    var enableDumpAllThread = false
    var enableDeduplication = false
    var isCloseMainLooperSampling = false
}

class MotuCrashReporter private constructor() : Thread.UncaughtExceptionHandler {
    companion object {
        private val instance = MotuCrashReporter()

        @JvmStatic
        fun getInstance() = instance
    }

    private var recordDir: File? = null
    private var appVersion: String? = null
    private var tag: String? = null
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * The appKey, appId and configure arguments are never read here, so whatever the flags say no
     * ANR catching or log dumping happens, unlike the vendor SDK, which acts on them.
     */
    fun enable(context: Context, appKey: String, appId: String, appVersion: String,
               channel: String?, nick: String?, configure: ReporterConfigure): Boolean {
        recordDir = File(context.filesDir, "crash")
        this.appVersion = appVersion
        this.tag = nick ?: channel
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current !== this) {
            previous = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
        return true
    }

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            val dir = recordDir!!.apply { mkdirs() }
            File(dir, "crash_${System.currentTimeMillis()}.txt").writeText(
                "time: ${Date()}\nappVersion: $appVersion\ntag: $tag\nthread: ${thread.name}\n" +
                    error.stackTraceToString())
        } finally {
            previous?.uncaughtException(thread, error)
        }
    }
}
