/*
 * On process start, turns on the Motu crash reporter and then runs SaseConfig's legacy backup
 * step. This order means a crash during the backup already has reporting turned on. The reporter's
 * dev tag comes from the JSON string that SaseClient.getStorage returns. Gson parses that string
 * into a map of strings, and the tag is read under the "devTag" key.
 */
package com.aliyun.security.sase

import android.app.Application
import com.alibaba.motu.crashreporter.MotuCrashReporter
import com.alibaba.motu.crashreporter.ReporterConfigure
import com.aliyun.security.sase.client.SaseClient
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.common.SaseConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SaseApplication : Application() {
    private fun initCrashReport() {
        val configure = ReporterConfigure()
        configure.enableDebug = true
        configure.enableDumpSysLog = true
        configure.enableDumpRadioLog = false
        configure.enableDumpEventsLog = true
        // change setting with your need
        configure.enableCatchANRException = true
        // ANR capture is limited to the main thread.
        configure.enableANRMainThreadOnly = true
        configure.enableDumpAllThread = true
        configure.enableDeduplication = false

        configure.isCloseMainLooperSampling = true

        val config = SaseClient.getStorage(this)
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        val gson = Gson()
        val rainbowAppMap: Map<String, String> = gson.fromJson(config, type)
        // This is null when the stored JSON has no "devTag" key, because Map.get returns null for
        // a missing key.
        val devTag = rainbowAppMap["devTag"]

        // The key is the app id with "@android" appended, so an id of "abc" gives "abc@android".
        val appKey = "YOUR_APP_ID" + "@android"
        val appId = "YOUR_APP_ID"
        val appVersion = "4.3.1"

        // The same devTag value is passed for both of the two slots after appVersion.
        MotuCrashReporter.getInstance().enable(
            applicationContext,
            appKey,
            appId,
            appVersion,
            devTag,
            devTag,
            configure
        )
        SLog.d("crash reporter init")
    }

    override fun onCreate() {
        super.onCreate()
        // 初始化 crashreporter
        initCrashReport()
        // 检查并执行 旧版本备份
        SaseConfig.legacyBackup(this)
    }
}
