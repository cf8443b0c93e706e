/*
 * Starts the application and MainActivity under Robolectric and checks what the start wires up:
 * five method channels, the crash reporter, values moved from the default shared preferences into
 * sase.store, and the storage, device and log calls. The channels are driven through a Dart helper
 * on the activity's Flutter engine messenger. The first test depends on order. Legacy values are
 * written before app.onCreate. The crash goes to the default handler after the reporter installed
 * it. A second onCreate after changing the legacy values shows they are not carried over again.
 */
package com.aliyun.security.sase

import com.aliyun.security.sase.example.Dart
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(SaseTestRunner::class)
class StartTest {
    @Test
    fun `app start joins the five channel plugins and the crash reporter`() {
        // First start after an upgrade: the older version's values, its device tag too, are in
        // the default preferences and the store is empty.
        val app = RuntimeEnvironment.getApplication()
        // commit rather than apply, so the writes are on disk before onCreate reads them; the
        // store is emptied so the start takes the legacy values.
        app.getSharedPreferences("sase.store", 0).edit().clear().commit()
        @Suppress("DEPRECATION")
        val legacy = android.preference.PreferenceManager.getDefaultSharedPreferences(app)
        legacy.edit().putString("sase.store.nacSsidHash", "legacy-hash").putString("device_info_cid", "legacy-tag").commit()
        // Runs the application's start again with the legacy values in place.
        app.onCreate()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity.flutterEngine!!.binaryMessenger)
        // Each of the five channels gets an unknown method and must answer notImplemented.
        for (channel in listOf("sase/tunnel_method", "sase/nac_method", "sase/dingtalklogin",
                "sase/wechatlogin", "sase/feishulogin")) {
            assertTrue(channel, dart.call(channel, "noSuchMethod").notImplemented)
        }

        // errorReport throws the Dart error out of the channel; the crash reporter records it.
        val thrown = runCatching { dart.call("sase/tunnel_method", "errorReport", mapOf("errMsg" to "dart boom")) }
            .exceptionOrNull()!!
        assertEquals("dart boom", thrown.message)
        // The crash reporter installed itself as the default uncaught exception handler at start.
        // Calling it directly writes a record without killing the test thread. runCatching keeps
        // anything it throws from failing the test.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        runCatching { previous!!.uncaughtException(Thread.currentThread(), thrown) }
        // Exactly one record is expected under files/crash. It carries the app version, the device
        // tag moved from device_info_cid, and the Dart message.
        val record = File(activity.filesDir, "crash").listFiles()!!.single().readText()
        assertTrue(record, record.contains("appVersion: 4.3.1") && record.contains("tag: legacy-tag") && record.contains("dart boom"))

        // The older values were carried over, and are never replaced at a later start.
        legacy.edit().putString("sase.store.nacSsidHash", "older-hash").putString("device_info_cid", "older-tag").commit()
        // A second start with changed legacy values: storage must still show legacy-tag and
        // legacy-hash.
        app.onCreate()
        val storage = dart.call("sase/tunnel_method", "getStorage").value as String
        assertTrue(storage, storage.contains("\"devTag\":\"legacy-tag\"") && storage.contains("legacy-hash"))
    }

    @Test
    fun `storage, device and the log that Dart writes to`() {
        // getStorage must return JSON with a non-empty devTag that a second call repeats, and
        // getDevice must report a host name.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity.flutterEngine!!.binaryMessenger)
        val devTag = JsonParser.parseString(dart.call("sase/tunnel_method", "getStorage").value as String)
            .asJsonObject["devTag"].asString
        assertTrue(devTag.isNotEmpty())
        assertTrue((dart.call("sase/tunnel_method", "getStorage").value as String).contains(devTag))
        assertTrue(JsonParser.parseString(dart.call("sase/tunnel_method", "getDevice").value as String)
            .asJsonObject["hostName"].asString.isNotEmpty())

        val logDir = File(dart.call("sase/tunnel_method", "getLogPath").value as String)
        // Dart's debug level is written with the D prefix and its info level with E. The directory
        // is polled because the lines may not be there when the call returns.
        dart.call("sase/tunnel_method", "log", mapOf("level" to "debug", "message" to "dart says hi"))
        dart.call("sase/tunnel_method", "log", mapOf("level" to "info", "message" to "dart warns"))
        assertTrue(dart.await {
            // All files in the log directory are read together, so it does not matter which file
            // gets the flutter lines.
            val text = logDir.listFiles()!!.joinToString { it.readText() }
            text.contains("D/SASE:flutter| dart says hi") && text.contains("E/SASE:flutter| dart warns")
        })
    }
}
