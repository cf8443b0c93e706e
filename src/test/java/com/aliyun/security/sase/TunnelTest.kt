/*
 * Drives the tunnel and NAC channels against a local ManagementServer: login and device
 * registration, error events, the VPN service lifecycle, and the plugins living through an
 * activity recreation. Each test gets a fresh server and Host. setUp points the tunnel at the
 * server and starts collecting sase/tunnel_event messages; tearDown logs out before stopping the
 * server. Asynchronous outcomes are polled: awaitEvent scans the collected events, loginEnded
 * waits for the login thread to end, and tunInEngine reads the engine's call log. Events are
 * cleared before a step whose event must be told apart from earlier ones.
 */
package com.aliyun.security.sase

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import com.aliyun.security.sase.channel.SaseNacPlugin
import com.aliyun.security.sase.channel.SaseTunnelPlugin
import com.aliyun.security.sase.comm.config.LogFileName
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.config.ThreadName
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.example.Dart
import com.aliyun.security.sase.service.SaseStunnel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import com.aliyun.security.sase.example.Host
import com.aliyun.security.sase.example.ShadowVpnBuilder
import com.aliyun.security.sase.stub.ManagementServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/** The tun waits in the engine: of tunWait and tunClose, the engine's call log ends in tunWait. */
internal fun tunInEngine(context: Context) = File(SLog.getPath(context), LogFileName.TUN2SOCK).readLines()
    .lastOrNull { it == "tunWait" || it == "tunClose" } == "tunWait"

@RunWith(SaseTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TunnelTest {
    private val tunnel = "sase/tunnel_method"
    private lateinit var server: ManagementServer
    private lateinit var host: Host
    /**
     * The live list that host.dart.listen fills. Tests clear it so later awaits only see new
     * events.
     */
    private lateinit var events: MutableList<Any?>

    @Before
    fun setUp() {
        server = ManagementServer().start()
        host = Host().launch()
        events = host.dart.listen("sase/tunnel_event")
        // setSamlServer must succeed before any login, since onLogin talks to the server at this
        // url.
        assertTrue(call("setSamlServer", server.url) as Boolean)
    }

    @After
    fun tearDown() {
        // Logging out before stopping the server leaves no login state behind for the next test.
        call("onLogout")
        server.stop()
    }

    private fun call(method: String, arguments: Any? = null): Any? = host.dart.call(tunnel, method, arguments).value

    /** onLogin's thread has run to its end: the status is cached before the login state is set. */
    private fun loginEnded() = Thread.getAllStackTraces().keys.none { it.name == ThreadName.CLIENT_INIT }

    private fun json(value: Any?): JsonObject = JsonParser.parseString(value as String).asJsonObject

    /**
     * Parses every collected event as JSON on each poll until one matches. Returns it, or null if
     * host.dart.await gives up first.
     */
    private fun awaitEvent(predicate: (JsonObject) -> Boolean): JsonObject? {
        var found: JsonObject? = null
        host.dart.await { found = events.map { json(it) }.firstOrNull(predicate); found != null }
        return found
    }

    private fun login(token: String = "token-alice"): Boolean =
        call("onLogin", mapOf("corp" to "corp-demo", "token" to token)) as Boolean

    /**
     * Null when the event has no error object or no code, so a state event never matches an error
     * predicate.
     */
    private fun errorCode(event: JsonObject) = event.getAsJsonObject("error")?.get("code")?.asInt

    /**
     * Null when the event has no state object or no such key, so error events never match.
     */
    private fun state(event: JsonObject, key: String) = event.getAsJsonObject("state")?.get(key)?.asBoolean

    @Test
    fun `login registers the device and caches the PA servers as the status`() {
        assertTrue(login())
        // The status is filled in after onLogin returns, so the test waits for one tunnel entry.
        assertTrue(host.dart.await { json(call("getStatus")).getAsJsonArray("tunnelStats").size() == 1 })
        val latency = json(call("getStatus")).getAsJsonArray("tunnelStats")[0].asJsonObject.getAsJsonArray("latency")
        assertEquals("pop-hz.sase.example:443", latency[0].asJsonObject["server"].asString)
        val devTag = json(call("getStorage"))["devTag"].asString
        // The server records the device under the devTag from storage, bound to the user of the
        // token.
        assertEquals("alice", server.devices[devTag]!!.user)
        assertTrue(host.dart.await { server.summaries[devTag]?.get("appStatus") == "online" })

        // The token is signed and the secret decrypted with the device key the server holds.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(server.devices[devTag]!!.publicKey, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update("tk".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(call("signToken", "tk") as String, Base64.DEFAULT)))
        val secret = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
            .doFinal("s3cret".toByteArray())
        assertEquals("s3cret", call("decryptSecret", Base64.encodeToString(secret, Base64.NO_WRAP)))
    }

    @Test
    fun `login errors reach tunnel_event`() {
        // An empty token is refused at once, and the error also reaches the event channel.
        assertFalse(call("onLogin", mapOf("corp" to "corp-demo", "token" to "")) as Boolean)
        assertTrue(awaitEvent { errorCode(it) == SaseError.CErrorParamInvalid.code } != null)

        val devTag = json(call("getStorage"))["devTag"].asString
        // Registering this devTag to another user, bob, beforehand makes the server refuse the
        // device registration.
        server.devices[devTag] = ManagementServer.Device("bob", "other", "")
        assertTrue(login())
        val refused = awaitEvent { errorCode(it) == SaseError.CErrorDeviceRegister.code }!!
        // The client error's message holds the server's error as JSON. Its code is
        // SErrorRegisteredD and its message names the user the device belongs to.
        val serverError = json(refused.getAsJsonObject("error")["message"].asString)
        assertEquals(SaseError.SErrorRegisteredD.code, serverError["code"].asInt)
        assertEquals("bob", serverError["message"].asString)
        // The refused login leaves the app logged out.
        assertFalse(call("startService", mapOf("paEnable" to true, "gaEnable" to false)) as Boolean)
        assertTrue(awaitEvent { errorCode(it) == SaseError.CErrorLoginFirst.code } != null)
    }

    @Test
    fun `the VPN service starts, takes settings, reports and stops`() {
        // Before any login, startService returns false and sends CErrorLoginFirst.
        assertFalse(call("startService", mapOf("paEnable" to true, "gaEnable" to false)) as Boolean)
        assertTrue(awaitEvent { errorCode(it) == SaseError.CErrorLoginFirst.code } != null)

        assertTrue(login())
        // Both the cached status and the end of the login thread are awaited before startService.
        assertTrue(host.dart.await { json(call("getStatus")).getAsJsonArray("tunnelStats").size() == 1 && loginEnded() })
        // A non-null prepare result means consent is needed, so startService asks for it.
        // Answering no must produce CErrorNoVpnPms.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        assertTrue(call("startService", mapOf("paEnable" to true, "gaEnable" to false)) as Boolean)
        // A condition that never holds makes await wait out its limit, so the consent request has
        // been started before it is answered.
        host.dart.await(500) { false }
        host.answerVpnConsent(host.activity, false)
        assertTrue(awaitEvent { errorCode(it) == SaseError.CErrorNoVpnPms.code } != null)

        // With a null prepare result, consent counts as given and startService goes on to request
        // the service, which the host then starts.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(call("startService", mapOf("paEnable" to true, "gaEnable" to false)) as Boolean)
        assertTrue(host.startRequestedService())
        assertTrue(awaitEvent { state(it, "paEnable") == true } != null)
        // The tunnel is up once the engine's call log ends in tunWait.
        assertTrue(host.dart.await { tunInEngine(host.app) })

        assertTrue(call("isConnected") as Boolean)
        assertTrue(json(call("getStatus"))["paEnable"].asBoolean)
        assertEquals("sasetunnel-stand-in 1.0.0", call("getVersion"))

        // The server refuses GA, so enabling it is an error and GA stays off.
        assertTrue(call("enableGa", true) as Boolean)
        assertTrue(awaitEvent { errorCode(it) == SaseError.CErrorGaClose.code } != null)
        assertFalse(json(call("getStatus"))["gaEnable"].asBoolean)
        // setToken takes a token string and the other three take a JSON object string, here empty;
        // each must return true.
        for (method in listOf("setToken", "setGaPolicy", "setDnsGroup", "setTunnelServer")) {
            assertTrue(method, call(method, if (method == "setToken") "token-alice" else "{}") as Boolean)
        }

        // Cleared so the paEnable false event awaited next comes from this call and not from the
        // start.
        events.clear()
        assertTrue(call("enablePa", false) as Boolean)
        assertTrue(awaitEvent { state(it, "paEnable") == false } != null)
        assertTrue(call("enablePa", true) as Boolean)
        assertTrue(awaitEvent { state(it, "paEnable") == true } != null)

        events.clear()
        call("stopService")
        assertTrue(awaitEvent { state(it, "paEnable") == false && state(it, "gaEnable") == false } != null)
        assertFalse(call("isConnected") as Boolean)
        // Once stopped, the status falls back to the PA servers cached at login.
        assertEquals(1, json(call("getStatus")).getAsJsonArray("tunnelStats").size())
        assertEquals(true, call("onLogout"))
        // After logout the PA servers cached at login are gone too.
        assertEquals(0, json(call("getStatus")).getAsJsonArray("tunnelStats").size())

        // The system destroys the running service: the tunnel stops with it.
        assertTrue(login())
        assertTrue(host.dart.await { json(call("getStatus")).getAsJsonArray("tunnelStats").size() == 1 && loginEnded() })
        assertTrue(call("startService", mapOf("paEnable" to true, "gaEnable" to false)) as Boolean)
        assertTrue(host.startRequestedService())
        assertTrue(awaitEvent { state(it, "paEnable") == true } != null)
        assertTrue(host.dart.await { tunInEngine(host.app) })
        events.clear()
        // destroy plays the system ending the service. It must send paEnable false and reset the
        // tunnel's start time to 0.
        host.service.destroy()
        assertTrue(awaitEvent { state(it, "paEnable") == false } != null)
        assertEquals(0L, SaseStunnel.getStatus().startTime)
    }

    @Test
    fun `after a configuration change the tunnel and NAC plugins work on the new activity`() {
        // A separate messenger and plugin pair, driven through attach, detach for the
        // configuration change, destroy of the first activity and reattach to a second.
        val messenger = BinaryMessenger()
        val dart = Dart(messenger)
        val plugins = listOf(SaseTunnelPlugin(), SaseNacPlugin())
        plugins.forEach { it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(host.app, messenger)) }
        val first = Robolectric.buildActivity(FragmentActivity::class.java).create()
        plugins.forEach { it.onAttachedToActivity(ActivityPluginBinding(first.get())) }
        first.start().resume()
        plugins.forEach { it.onDetachedFromActivityForConfigChanges() }
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(FragmentActivity::class.java).create()
        plugins.forEach { it.onReattachedToActivityForConfigChanges(ActivityPluginBinding(second.get())) }
        second.start().resume()

        dart.call(tunnel, "setSamlServer", server.url)
        assertEquals(true, dart.call(tunnel, "onLogin", mapOf("corp" to "corp-demo", "token" to "token-alice")).value)
        assertTrue(dart.await { json(dart.call(tunnel, "getStatus").value).getAsJsonArray("tunnelStats").size() == 1 && loginEnded() })
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        assertEquals(true, dart.call(tunnel, "startService", mapOf("paEnable" to true, "gaEnable" to false)).value)
        // The VPN consent request must be started from the second activity, so the plugins now
        // work on it.
        assertNotNull(shadowOf(second.get()).nextStartedActivityForResult)

        val nacEvents = dart.listen("sase/nac_event")
        dart.call("sase/nac_method", "connectNac", mapOf("certUrl" to server.nacUrl, "corp" to "corp-demo",
            "token" to "token-alice", "username" to "alice"))
        // connectNac must ask for a permission on the second activity. The result is then handed
        // straight to the NAC plugin as denied.
        val asked = dart.await { shadowOf(second.get()).lastRequestedPermission != null }
        (plugins[1] as SaseNacPlugin).onRequestPermissionsResult(5211, arrayOf(), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(asked)
        // After the denial, a nac_event whose type is 1 must arrive.
        assertTrue(dart.await { nacEvents.any { json(it)["type"].asInt == 1 } })
    }
}
