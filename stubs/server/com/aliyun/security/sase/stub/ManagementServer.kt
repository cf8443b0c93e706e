// Replacement for the SASE management server, for the example and the tests: a small HTTP server
// on 127.0.0.1 that serves every endpoint XHttpClient calls, checks the cookie token and the
// request sign that XInterceptor adds, and keeps real state (registered devices, app summaries,
// the net config and user nets of data/netconfig.json, the NAC certificate bundle).
package com.aliyun.security.sase.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class ManagementServer(private val dataDir: File = File("stubs/server/data")) {
    companion object {
        /** The salt the app signs its requests with. */
        const val SALT = "SIGN_SALT_PLACEHOLDER"
        const val TOKEN_PREFIX = "__Host-cddsml-token="
        const val NAC_PATH = "/csas/nac/DescribeNacConfig.json"
    }

    class User(val corp: String, val token: String, val name: String)
    class Device(val user: String, val hostName: String, val publicKey: String)

    private val data = JsonParser.parseString(File(dataDir, "netconfig.json").readText()).asJsonObject
    val users = data.getAsJsonArray("users").map { it.asJsonObject }
        .map { User(it["corp"].asString, it["token"].asString, it["name"].asString) }.toMutableList()
    val netConfig: JsonObject = data.getAsJsonObject("netConfig")
    val userNets: JsonObject = data.getAsJsonObject("userNets")
    val nac: JsonObject = data.getAsJsonObject("nac")
    val devices = ConcurrentHashMap<String, Device>()
    val summaries = ConcurrentHashMap<String, Map<String, String>>()
    /** Tokens whose login has expired: their login status is 101. */
    val expiredTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"
    val nacUrl: String
        get() = url + NAC_PATH

    fun start(): ManagementServer {
        server.createContext("/") { exchange ->
            val reply = try {
                handle(exchange)
            } catch (e: Exception) {
                fail(-999999, e.toString())
            }
            val body = Gson().toJson(reply).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun pairs(encoded: String?): List<Pair<String, String>> =
        (encoded ?: "").split("&").filter { it.isNotEmpty() }
            .map { it.substringBefore("=").let(::decode) to it.substringAfter("=", "").let(::decode) }

    /** Checks the sign in any of its three forms; returns the request's parameters. */
    private fun signedParams(exchange: HttpExchange): Map<String, String>? {
        val rawQuery = exchange.requestURI.rawQuery ?: ""
        val headerSign = exchange.requestHeaders.getFirst("X-Sase-Sign")
        val form = if (exchange.requestMethod == "POST") pairs(exchange.requestBody.readBytes().decodeToString()) else listOf()
        val ok = when {
            form.isNotEmpty() -> {
                val fields = form.filter { it.first != "sign" && it.first != "salt" }.sortedBy { it.first }
                val text = fields.joinToString("") { "${it.first}=${it.second}&" } + "salt=$SALT"
                form.toMap()["sign"] == md5(text)
            }
            headerSign != null -> headerSign == md5("$rawQuery&salt=$SALT")
            else -> {
                val unsigned = rawQuery.substringBeforeLast("&sign=")
                pairs(rawQuery).toMap()["sign"] == md5(decode(unsigned) + "&salt=$SALT")
            }
        }
        return if (ok) (pairs(rawQuery) + form).toMap() else null
    }

    private fun ok(data: Any?) = mapOf("success" to true, "code" to 0, "message" to "", "module" to "csas", "data" to data)

    private fun fail(code: Int, message: String, data: Any? = null) =
        mapOf("success" to false, "code" to code, "message" to message, "module" to "csas", "data" to data)

    private fun handle(exchange: HttpExchange): Map<String, Any?> {
        val params = signedParams(exchange) ?: return fail(-200103, "request parameter error")
        val token = exchange.requestHeaders.getFirst("Cookie")?.removePrefix(TOKEN_PREFIX)?.removeSuffix(";")
        val user = users.firstOrNull { it.token == token }
        val path = exchange.requestURI.path
        if (path == "/csas/pa/DescribeUserLoginStatus.json") return loginStatus(user, params)
        if (user == null) return fail(-200101, "authentication failed")
        if (params["corpName"] != user.corp) return fail(-200500, "corp name not exist")
        val devTag = params["devTag"] ?: ""
        val authed = devices[devTag]?.user == user.name && user.token !in expiredTokens
        return when (path) {
            "/csas/pa/RegisterAppDevice.json" -> {
                val owner = devices[devTag]?.user
                if (owner != null && owner != user.name) {
                    fail(-300102, "the device has been registered", owner)
                } else {
                    devices[devTag] = Device(user.name, params["hostName"] ?: "", params["publicKey"] ?: "")
                    ok("registered")
                }
            }
            "/csas/pa/UpdateUserAppSummary.json" -> {
                summaries[devTag] = params
                ok(null)
            }
            "/csas/pa/DescribeUserNetConfig.json" ->
                ok(netConfig.deepCopy().apply { addProperty("is_authed", authed) })
            "/csas/pa/DescribeFullUserNets.json" -> {
                val revision = userNets["revision"].asString
                val changed = (params["revision"]?.toIntOrNull() ?: 0) < revision.toInt()
                ok(userNets.deepCopy().apply { addProperty("is_changed", changed) })
            }
            NAC_PATH -> ok(mapOf(
                "caCert" to Base64.getEncoder().encodeToString(File(dataDir, "ca.cer").readBytes()),
                "clientP12" to Base64.getEncoder().encodeToString(File(dataDir, "client.p12").readBytes()),
                "clientP12Pwd" to nac["password"].asString,
                "ssidHash" to nac["ssidHash"].asString,
                "wifiConfig" to nac["wifiConfig"],
                "profile" to "",
                "update" to true))
            else -> fail(-200102, "the request interface is not allow")
        }
    }

    private fun loginStatus(user: User?, params: Map<String, String>): Map<String, Any?> {
        val status = JsonObject()
        when {
            user == null || user.token in expiredTokens -> {
                status.addProperty("is_authed", false)
                status.addProperty("login_status", 101)
                status.addProperty("auth_failed_desc_en", "login expired")
            }
            devices[params["devTag"]]?.user != user.name -> {
                status.addProperty("is_authed", false)
                status.addProperty("login_status", 102)
                status.addProperty("auth_failed_desc_en", "device not registered")
            }
            else -> {
                status.addProperty("is_authed", true)
                status.addProperty("login_status", 0)
                status.addProperty("user_name", user.name)
            }
        }
        return ok(status)
    }
}
