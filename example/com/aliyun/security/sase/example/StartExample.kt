package com.aliyun.security.sase.example

import com.aliyun.security.sase.SaseTestRunner
import com.aliyun.security.sase.stub.ManagementServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start: Robolectric launches SaseApplication and MainActivity from the manifest; this host
 * plays the Dart side through the Flutter stand-in and Android's part for the VPN service,
 * against the management-server replacement. Run: see README.
 */
@RunWith(SaseTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class StartExample {
    @Test
    fun run() {
        val server = ManagementServer().start()
        println("management server: ${server.url}")
        val host = Host().launch()
        val dart = host.dart
        val events = dart.listen("sase/tunnel_event")
        var shown = 0
        fun settle(millis: Long = 1_500) {
            dart.await(millis) { false }
            while (shown < events.size) println("tunnel_event: ${events[shown++]}")
        }
        fun call(method: String, arguments: Any? = null) {
            val answer = dart.call("sase/tunnel_method", method, arguments)
            dart.await { answer.done }
            println("$method -> ${answer.value ?: answer.error}")
        }

        call("getDevice")
        call("getStorage")
        call("setSamlServer", server.url)
        call("onLogin", mapOf("corp" to "corp-demo", "token" to "token-alice"))
        settle()
        call("startService", mapOf("paEnable" to true, "gaEnable" to false))
        host.startRequestedService()
        settle(3_000)
        call("getStatus")
        call("isConnected")
        call("stopService")
        settle()
        call("onLogout")
        settle(500)
        server.stop()
    }
}
