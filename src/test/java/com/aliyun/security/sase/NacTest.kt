/*
 * Drives NAC provisioning end to end through sase/nac_method against ManagementServer. It reads
 * each sase/nac_event JSON as a pair of type and step, or type and error. The single test runs
 * four rounds in order: location refused; refused, then granted with a one-entry Wi-Fi list; a
 * successful join with faked scan and connection state; then removal. The rounds share server
 * data, storage and the event list, so their order matters.
 */
package com.aliyun.security.sase

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import com.aliyun.security.sase.client.nac.NacError
import com.aliyun.security.sase.client.nac.NacStep
import com.aliyun.security.sase.example.Host
import com.aliyun.security.sase.stub.ManagementServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

@RunWith(SaseTestRunner::class)
class NacTest {
    private val server = ManagementServer().start()
    private val host = Host().launch()
    /**
     * The test subscribes before any call so that no event posted by connectNac is missed; connect
     * clears the list for each round.
     */
    private val events = host.dart.listen("sase/nac_event")
    private val wifi = host.app.getSystemService(WifiManager::class.java)!!

    @After
    fun tearDown() = server.stop()

    private fun connect(): List<Pair<Int, Int>> {
        events.clear()
        val args = mapOf("certUrl" to server.nacUrl, "corp" to "corp-demo", "token" to "token-alice", "username" to "alice")
        // value is read without awaiting, so connectNac answers inside invokeMethod; its steps
        // then arrive later as events.
        assertEquals(true, host.dart.call("sase/nac_method", "connectNac", args).value)
        return parsed()
    }

    private fun parsed() = events.map { JsonParser.parseString(it as String).asJsonObject }
        .map { it["type"].asInt to if (it["type"].asInt == 0) it["step"].asInt else it["error"].asInt }

    private fun awaitLast(timeout: Long = 15_000, during: () -> Unit = {}): Pair<Int, Int> {
        host.dart.await(timeout) {
            during()
            // A round ends on the first error event or on the Done step. If the timeout passes
            // first, last() returns whatever arrived, and it throws on an empty list.
            parsed().lastOrNull().let { it != null && (it.first == 1 || it.second == NacStep.Done.ordinal) }
        }
        return parsed().last()
    }

    /** The user answers the permission dialog; Android hands the answer back to the activity. */
    private fun answerPermission(result: Int) = shadowOf(host.activity).receiveResult(
        shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))

    private fun storage(key: String) =
        JsonParser.parseString(host.dart.call("sase/tunnel_method", "getStorage").value as String).asJsonObject[key]

    @Test
    fun `NAC provisioning steps, its errors, and removal`() {
        // Location refused: the certificate is still kept, but no Wi-Fi is joined.
        connect()
        // The test waits until the app has opened the permission request before answering it.
        assertTrue(host.dart.await { shadowOf(host.activity).peekNextStartedActivityForResult() != null })
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(1 to NacError.Permission.ordinal, awaitLast())
        assertEquals("corp-wifi-hash-1", storage("nacSsidHash").asString)
        val logs = File(host.dart.call("sase/tunnel_method", "getLogPath").value as String).listFiles()!!
        // The NAC password from the server must not appear in any log file.
        assertFalse(logs.any { it.readText().contains(server.nac["password"].asString) })

        // Asked again, the steps wait for the new answer, here a grant after 3 s.
        val wifiList = server.nac["wifiConfig"]
        // The Wi-Fi list is swapped for a one-entry list, and the original is kept in wifiList to
        // restore in the third round.
        server.nac.add("wifiConfig", JsonParser.parseString("""[{"autoJoin":true,"ssid":"corp-wifi","status":0}]"""))
        connect()
        // If this await returns true, an error arrived within 3 s; false shows that the steps are
        // still waiting for the answer.
        val endedEarly = host.dart.await(3_000) { parsed().any { it.first == 1 } }
        assertFalse(parsed().toString(), endedEarly)
        // The permissions are granted in the shadow before the answer, so a permission check made
        // after the answer also passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(1 to NacError.Empty.ordinal, awaitLast())

        // The corporate Wi-Fi is in range and accepts the certificate.
        server.nac.add("wifiConfig", wifiList)
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "corp-wifi" }))
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("corp-wifi")
            shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        })
        connect()
        var tick = 0
        val done = awaitLast(20_000) {
            // during runs once per poll, about every 20 ms plus idle time. The broadcasts
            // therefore go out on ticks 0, 25, 50 and so on, roughly every half second.
            if (tick++ % 25 != 0) return@awaitLast
            host.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
            host.app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        }
        assertEquals(0 to NacStep.Done.ordinal, done)
        // Every NacStep appears exactly once, in declaration order, with no error in between.
        assertEquals(NacStep.values().map { 0 to it.ordinal }, parsed())
        // single() also asserts that exactly one network is configured.
        val joined = wifi.configuredNetworks.single()
        // Configured SSIDs are kept with quotes, so corp-wifi shows up with quotes around it.
        assertEquals("\"corp-wifi\"" to "dev01", joined.SSID to joined.enterpriseConfig.identity)
        // The stored expiry is in epoch milliseconds and must lie in the future.
        assertTrue(storage("nacPk12Expired").asLong > System.currentTimeMillis())

        assertEquals(true, host.dart.call("sase/nac_method", "removeNac").value)
        // After removal, the stored hash reads as empty and no configured network remains.
        assertEquals("", storage("nacSsidHash").asString)
        assertTrue(wifi.configuredNetworks.isEmpty())
    }
}
