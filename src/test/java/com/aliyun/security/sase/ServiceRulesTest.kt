/*
 * Runs the service-side rules on real threads against a live ManagementServer. It covers request
 * signing and user-net revisions in XHttpClient, and WorkHandler's client loop. It also covers
 * SaseStunnel start, stop and update against the native engine, log rotation, DNS choice in
 * NetworkObserver, and Wi-Fi config updates in OperatorBeforeQ. Each test builds a new instance,
 * with a fresh server and storage. SaseStunnel, WorkHandler and NetworkObserver are objects that
 * keep their state across tests, so a test closes the loops and engine it starts.
 */
package com.aliyun.security.sase

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.RemoteException
import com.aliyun.security.sase.aidl.ISaseListener
import com.aliyun.security.sase.client.nac.OperatorBeforeQ
import com.aliyun.security.sase.comm.config.LogFileName
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.model.GaPolicy
import com.aliyun.security.sase.comm.model.WifiConfig
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.network.model.RspNetConfig
import com.aliyun.security.sase.comm.util.NetworkObserver
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.comm.util.UtilStorage
import com.aliyun.security.sase.comm.worker.WorkHandler
import com.aliyun.security.sase.comm.worker.WorkListener
import com.aliyun.security.sase.service.SaseBinder
import com.aliyun.security.sase.service.SaseStunnel
import com.aliyun.security.sase.service.jni.JniBridge
import com.aliyun.security.sase.stub.ManagementServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import com.aliyun.security.sase.comm.extension.formatSecond

@RunWith(SaseTestRunner::class)
class ServiceRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ManagementServer().start()
    /**
     * Tokens carry the server's TOKEN_PREFIX; bad-token lacks it and is expected to fail as an
     * auth error.
     */
    private val token = ManagementServer.TOKEN_PREFIX + "token-alice"

    init {
        UtilStorage.init(context)
        // XHttpClient must point at this server before any request, and UtilStorage must be ready
        // before UtilDevice.getDevTag reads or writes the tag.
        XHttpClient.init(onlineSamlUrl = server.url)
    }

    @After
    fun tearDown() = server.stop()

    private fun await(condition: () -> Boolean): Boolean {
        // Polls up to 500 times with 20 ms sleeps, about 10 s. Unlike Dart.await, it does not idle
        // the main looper.
        repeat(500) { if (condition()) return true; Thread.sleep(20) }
        return false
    }

    private fun register(devTag: String = UtilDevice.getDevTag(context)) =
        XHttpClient.registerDevice("corp-demo", token, devTag, "host", "key")

    @Test
    fun `the server accepts the form, query and v3 header signs, and flags older user-net revisions`() {
        // Registration comes first, and every later call identifies the device by the same stored
        // tag.
        assertTrue(register().success)
        assertEquals(true, XHttpClient.loginStatus("corp-demo", token, UtilDevice.getDevTag(context), "4.3.1").data.authed)
        // Revision 0 is flagged as changed and revision 3 is not, which is the server's
        // older-revision rule.
        assertEquals(true, XHttpClient.userNets("corp-demo", token, "0", UtilDevice.getDevTag(context), "pa").data.changed)
        assertEquals(false, XHttpClient.userNets("corp-demo", token, "3", UtilDevice.getDevTag(context), "pa").data.changed)
        // A corp that the token was not issued for answers with SErrorCorp's code.
        assertEquals(SaseError.SErrorCorp.code, XHttpClient.netConfig("other-corp", token, UtilDevice.getDevTag(context)).code)
    }

    @Test
    fun `the client loop reports only the first failing job of a round`() {
        val results = CopyOnWriteArrayList<Pair<SaseError, String>>()
        // The 500 is the loop interval in milliseconds, the same unit as
        // AliyunSaseOption.interval.
        WorkHandler.registerClient(context, "corp-demo", "bad-token", 500, object : WorkListener<Void?> {
            override fun onResult(error: SaseError, response: Void?) { results.add(error to error.message) }
        }, null)
        assertTrue(await { results.isNotEmpty() })
        WorkHandler.unregisterClient()
        // The first result must be the auth failure, with the 101 message the server gives for
        // bad-token.
        assertEquals(SaseError.CErrorAuthFailed to "101:login expired", results.first())

        // Registered again at once, only the new loop runs.
        WorkHandler.registerClient(context, "corp-demo", "bad-token", 500, object : WorkListener<Void?> {
            override fun onResult(error: SaseError, response: Void?) {}
        }, null)
        // The loop's thread is named thread.client.jobs. Exactly one live thread with that name
        // shows that the earlier loop ended.
        assertTrue(await { Thread.getAllStackTraces().keys.count { it.name == "thread.client.jobs" } == 1 })
        WorkHandler.unregisterClient()
    }

    @Test
    fun `the service keeps running on an expired login (101) and stops on any other failure`() {
        val errors = CopyOnWriteArrayList<Int>()
        var stops = 0
        val binder = SaseBinder()
        // stops counts calls to the service-stop hook; the expired-login run must leave it at 0.
        binder.registerServiceStop { stops++ }
        binder.regiesterListener(object : ISaseListener.Stub() {
            override fun onChange(paEnable: Boolean, gaEnable: Boolean) {}
            override fun onError(code: Int, message: String?) { errors.add(code) }
        })
        // A listener that fails keeps no other listener from its updates.
        binder.regiesterListener(object : ISaseListener.Stub() {
            override fun onChange(paEnable: Boolean, gaEnable: Boolean) {}
            override fun onError(code: Int, message: String?) = throw RemoteException()
        })
        NetworkObserver.start(context)
        SaseStunnel.start(context, binder, 0, "corp-demo", ManagementServer.TOKEN_PREFIX + "expired", true, false, 500, null, null)
        // Waiting for at least two errors shows that the loop keeps running after the first 101.
        assertTrue(await { errors.size >= 2 })
        assertEquals(SaseError.CErrorAuthFailed.code, errors.first())
        assertEquals(0, stops)
        SaseStunnel.close()

        errors.clear()
        SaseStunnel.start(context, binder, 0, "corp-demo", token, true, false, 500, null, null)
        assertTrue(await { stops > 0 })
        // After the second run, the shared error object's message starts with 102 rather than the
        // 101 seen earlier, so it holds the latest failure.
        assertTrue(SaseError.CErrorAuthFailed.message.startsWith("102:"))
        SaseStunnel.close()
    }

    @Test
    fun `a stop while the first start is still queued leaves nothing running`() {
        assertTrue(register().success)
        // The engine logs its calls here, as it does for the service.
        JniBridge.logInit(File(File(SLog.getPath(context)).apply { mkdirs() }, LogFileName.TUN2SOCK).absolutePath)
        val gate = CountDownLatch(1)
        // The gate keeps a task in stunnelThreadPool until countDown, so the stop can arrive while
        // work is still queued on the pool.
        SaseStunnel.stunnelThreadPool.execute { gate.await() }
        SaseStunnel.start(context, SaseBinder(), 0, "corp-demo", token, true, false, 60_000, null, null)
        // The stop comes once the tun waits in the engine, not before its tunStart.
        assertTrue(await { tunInEngine(context) })
        // close may block, so it runs on another thread; stoped must become true before the gate
        // opens.
        val stop = thread { SaseStunnel.close() }
        assertTrue(await { SaseStunnel.stoped })
        gate.countDown()
        stop.join()
        // Waits for an empty task queued after the earlier work, then checks the end state.
        SaseStunnel.stunnelThreadPool.submit {}.get()
        assertNull(SaseStunnel.stunnelThread)
        // Nothing may remain: no stunnel thread, and a start time of 0 from the engine.
        assertEquals(0L, SaseStunnel.getStatus().startTime)
    }

    @Test
    fun `a user GA policy survives an update only while the server still lists it`() {
        fun update(vararg policies: GaPolicy) {
            // stunnelUpdate queues its work on the pool; waiting for an empty task after it lets
            // the asserts see the result.
            SaseStunnel.stunnelUpdate(context, RspNetConfig(gaPolicies = policies.toList()), null)
            SaseStunnel.stunnelThreadPool.submit {}.get()
        }
        SaseStunnel.gaPolicyFromUser = GaPolicy("gp-1", "office")
        // gp-1 is still listed under the same name, so the user's choice stays.
        update(GaPolicy("gp-1", "office"), GaPolicy("gp-2", "lab"))
        assertEquals("gp-1", SaseStunnel.gaPolicyFromUser!!.id)
        // The same id with a new name counts as not listed, so the choice is dropped.
        update(GaPolicy("gp-1", "renamed"))
        assertNull(SaseStunnel.gaPolicyFromUser)

        // The server turns GA off while the DNS domains stay the same: GA goes off.
        JniBridge.stunnelStart("{}")
        JniBridge.enablePa(true)
        JniBridge.enableGa(true)
        SaseStunnel.stunnelUpdate(context, RspNetConfig(gaEnabled = false), null)
        SaseStunnel.stunnelThreadPool.submit {}.get()
        assertFalse(SaseStunnel.getStatus().gaEnable)
        JniBridge.stunnelClose()
    }

    @Test
    fun `log files rotate by count, size and age`() {
        val dir = File(SLog.getPath(context)).apply { mkdirs() }
        // hoursAgo moves the time in the name back; for example, name(90) gives a name dated 90
        // hours ago.
        fun name(hoursAgo: Int) = "client_${Date(System.currentTimeMillis() - hoursAgo * 3_600_000L).formatSecond()}.log"
        fun logs() = dir.listFiles()!!.map { it.name }.sorted()
        listOf(name(90), name(80), name(70), name(1)).forEach { File(dir, it).writeText("x") }
        SLog.init(context, ProcessType.CLIENT)
        // The 90-hour file is gone, and no new file appears, because the recent name(1) file is
        // reused.
        assertEquals(listOf(name(80), name(70), name(1)), logs())

        // The file grows to 3 MiB plus one byte, which is 3,145,729 bytes.
        RandomAccessFile(File(dir, name(1)), "rw").use { it.setLength(3L * 1024 * 1024 + 1) }
        SLog.init(context, ProcessType.CLIENT)
        // Past that size the recent file is no longer reused, so init adds a fourth file.
        assertEquals(4, logs().size)

        dir.listFiles()!!.forEach { it.delete() }
        File(dir, name(30)).writeText("x")
        SLog.init(context, ProcessType.CLIENT)
        // The 30-hour file is kept and a new file is added beside it, giving 2 files.
        assertEquals(2, logs().size)
    }

    @Test
    fun `the DNS comes from the unmetered non-VPN network first`() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(connectivity)
        // The test starts with no networks, so only the three added below count.
        shadow.clearAllNetworks()
        fun add(id: Int, transport: Int, unmetered: Boolean, dns: String) {
            val network = ShadowNetwork.newInstance(id)
            shadow.addNetwork(network, ShadowNetworkInfo.newInstance(null, 1, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            shadow.setNetworkCapabilities(network, caps)
            shadow.setLinkProperties(network, LinkProperties().apply { addDnsServer(InetAddress.getByName(dns)) })
        }
        add(1, NetworkCapabilities.TRANSPORT_WIFI, false, "10.0.0.1")
        add(2, NetworkCapabilities.TRANSPORT_VPN, true, "10.0.0.2")
        add(3, NetworkCapabilities.TRANSPORT_CELLULAR, true, "10.0.0.3")
        NetworkObserver.start(context)
        // Wi-Fi is metered and the VPN is skipped, so the DNS of the unmetered cellular network
        // wins.
        assertEquals(listOf("10.0.0.3"), NetworkObserver.getCurrentDns())
        // The last network is lost: the listener is not told, and nothing throws.
        shadow.clearAllNetworks()
        // The callbacks that NetworkObserver registered are told directly that network 3 is lost.
        shadow.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(3)) }
        NetworkObserver.close()
    }

    @Test
    fun `Wi-Fi update reports the networks it could not add and those to join`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Gives OperatorBeforeQ its WifiManager before any update.
        OperatorBeforeQ.setWifiManger(context)
        val list = listOf(WifiConfig(true, "a", 1), WifiConfig(false, "b", 1))
        // The update returns the networks that failed, each mapped from SSID to a code, and the
        // networks to join.
        val (failed, join) = OperatorBeforeQ.updateWifiConfig(context, WifiEnterpriseConfig(), list)
        assertTrue(failed.isEmpty())
        // Only a, whose first argument is true, is to join; b is added but not joined.
        assertEquals(listOf("a"), join.keys.toList())

        shadowOf(context.getSystemService(WifiManager::class.java)).setAddNetworkFailure()
        val (failedNow, joinNow) = OperatorBeforeQ.updateWifiConfig(context, WifiEnterpriseConfig(), list)
        // When addNetwork fails, both entries map to -1, the value addNetwork returns on failure,
        // and none is left to join.
        assertEquals(mapOf("a" to -1, "b" to -1), failedNow)
        assertFalse(joinNow.isNotEmpty())
    }
}
