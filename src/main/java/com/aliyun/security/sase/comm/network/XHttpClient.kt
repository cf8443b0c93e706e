/*
 * Sends the client's HTTP requests to two hosts fixed by init and turns each reply into a typed
 * response object. userToken is the only call that uses the auth host; every other call builds a
 * relative path on the second host, or takes a full URL. Each public method builds a parameter
 * map, calls doGet or doPost, and parses the returned body with Gson. Any exception from the
 * request or the parsing is logged and turned into a response carrying
 * SaseError.SErrorNetwork.code. init must run before any request, because the client and both
 * hosts are lateinit; a later init replaces them for the calls that follow.
 */
package com.aliyun.security.sase.comm.network

import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.network.model.MResponse
import com.aliyun.security.sase.comm.network.model.RspLoginStatus
import com.aliyun.security.sase.comm.network.model.RspNacConfig
import com.aliyun.security.sase.comm.network.model.RspNetConfig
import com.aliyun.security.sase.comm.network.model.RspUserNets
import com.aliyun.security.sase.comm.network.model.RspUserToken
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A singleton, so the client and hosts set by init are shared by every caller in the process.
 */
object XHttpClient {

    /**
     * The hosts come in pairs, and init picks the online or pre-release one of each pair from its
     * online flag.
     */
    private const val kDomainPreAuth = "https://pre-idp.aliyuncsas.com"
    private const val kDomainOnlineAuth = "https://login.aliyuncsas.com"
    private const val kDomainPreSaml = "https://pre-auth.aliyuncsas.com"
    private const val kDomainOnlineSaml = "https://saml-csas.aliyuncs.com"

    /**
     * The value is in seconds and is applied to connect, read and write in both client builders.
     */
    private const val kTimeout = 10L

    /**
     * It is assigned only in init; a request made before init throws
     * UninitializedPropertyAccessException, which the public methods catch and turn into the
     * network error code.
     */
    private lateinit var okHttpClient: OkHttpClient

    private lateinit var domainAuth: String

    /**
     * Every relative path passed to doGet or doPost is appended to this host after a slash.
     */
    private lateinit var domainSaml: String

    fun init(online: Boolean = true, onlineSamlUrl: String? = null) {
        // A custom SAML host or the pre-release environment uses the client with its own TLS context
        okHttpClient =
            if (!online || !onlineSamlUrl.isNullOrEmpty()) unsafeHttpClient() else safeHttpClient()
        domainAuth = if (online) kDomainOnlineAuth else kDomainPreAuth
        // A non-null URL is used unless it is blank, even when online is false. The auth
        // host below ignores it and follows only online.
        domainSaml = onlineSamlUrl?.takeUnless { it.isBlank() } ?: if (online) kDomainOnlineSaml else kDomainPreSaml
        SLog.d("http client init: $online, $onlineSamlUrl")
    }

    /**
     * When the request or parsing fails, the result holds the network error code and the exception
     * text instead of a token.
     */
    fun userToken(code: String, devTag: String): RspUserToken {
        val url = "$domainAuth/v1/oauth2/user_token"
        val params = mapOf("grant_type" to "authorization_code", "devTag" to devTag, "code" to code)
        return try {
            // The map fills the third parameter, query, so grant_type, devTag and code travel in
            // the URL query string and the form body is empty; the Cookie header becomes "null;"
            // because the token is null.
            val response = doPost(null, null, params, fullUrl = url)
            Gson().fromJson(response, RspUserToken::class.java)
        } catch (e: Exception) {
            SLog.e("request user token error", e)
            RspUserToken(SaseError.SErrorNetwork.code, e.toString())
        }
    }

    fun loginStatus(
        corp: String, token: String, devTag: String, version: String
    ): MResponse<RspLoginStatus> {
        val params = mapOf("corpName" to corp, "devTag" to devTag, "version" to version)
        return try {
            val response = doGet("csas/pa/DescribeUserLoginStatus.json", token, params)
            // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
            // RspLoginStatus inside MResponse rather than a map.
            Gson().fromJson(response, object : TypeToken<MResponse<RspLoginStatus>?>() {}.type)
        } catch (e: Exception) {
            SLog.e("request login status error", e)
            MResponse(code = SaseError.SErrorNetwork.code, data = RspLoginStatus())
        }
    }

    fun nacConfig(
        certUrl: String,
        corp: String, token: String, devTag: String, hostName: String
    ): MResponse<RspNacConfig> {
        // ssidHash is always sent, and its empty value gives "ssidHash=" in the query.
        val params = mapOf("corpName" to corp, "devTag" to devTag, "hostName" to hostName, "ssidHash" to "")
        return try {
            // certUrl is used as the whole URL, so the null path and the second host are ignored
            // here.
            val response = doGet(null, token, params, certUrl)
            Gson().fromJson(response, object : TypeToken<MResponse<RspNacConfig>?>() {}.type)
        } catch (e: Exception) {
            SLog.e("request nac config error", e)
            MResponse(code = SaseError.SErrorNetwork.code, data = RspNacConfig())
        }
    }

    fun netConfig(corp: String, token: String, devTag: String): MResponse<RspNetConfig> {
        val params = mapOf("corpName" to corp, "devTag" to devTag)
        return try {
            val response = doGet("csas/pa/DescribeUserNetConfig.json", token, params)
            Gson().fromJson(response, object : TypeToken<MResponse<RspNetConfig>?>() {}.type)
        } catch (e: Exception) {
            SLog.e("request net config error", e)
            MResponse(code = SaseError.SErrorNetwork.code, data = RspNetConfig())
        }
    }

    fun registerDevice(
        corp: String, token: String, devTag: String, hostName: String, pubKey: String
    ): MResponse<String> {
        val params =
            mapOf("corpName" to corp, "devTag" to devTag, "hostName" to hostName, "publicKey" to pubKey)
        return try {
            // Passed in the third position, these values, including publicKey, go into the URL
            // query rather than the form body.
            val response = doPost("csas/pa/RegisterAppDevice.json", token, params)
            Gson().fromJson(response, object : TypeToken<MResponse<String>?>() {}.type)
        } catch (e: Exception) {
            SLog.e("request register device error", e)
            MResponse(code = SaseError.SErrorNetwork.code, data = "")
        }
    }

    fun appSummary(corp: String, token: String, params: Map<String, Any?>): MResponse<Void?> {
        // Map plus keeps the right-hand value on a duplicate key, so a corpName in the caller's
        // params replaces the argument corp.
        val finalParams = mapOf("corpName" to corp) + params
        return try {
            // Named as params, this map is sent as the form body, unlike the positional calls
            // above.
            val response = doPost("csas/pa/UpdateUserAppSummary.json", token, params = finalParams)
            Gson().fromJson(response, object : TypeToken<MResponse<Void?>?>() {}.type)
        } catch (e: Exception) {
            SLog.e("request app summary error", e)
            MResponse(code = SaseError.SErrorNetwork.code, data = null)
        }
    }

    fun userNets(
        corp: String, token: String, revision: String, devTag: String, type: String
    ): MResponse<RspUserNets> {
        val params = mapOf("corpName" to corp, "revision" to revision, "devTag" to devTag, "type" to type)
        return try {
            val response =
                doGet("csas/pa/DescribeFullUserNets.json", token, params, authVer = "v3")
            Gson().fromJson(response, object : TypeToken<MResponse<RspUserNets>?>() {}.type)
        } catch (e: Exception) {
            SLog.e(e)
            MResponse(code = SaseError.SErrorNetwork.code, data = RspUserNets())
        }
    }

    /**
     * The result is the body of a 200 reply. Any other status, including other 2xx codes, throws
     * "code:message", for example "404:Not Found". If toHttpUrlOrNull cannot parse the URL, the !!
     * throws. Callers depend on these exceptions to fall back to the error response.
     */
    private fun doGet(
        path: String?, token: String?, query: Map<String, Any?>,
        fullUrl: String? = null, authVer: String? = null
    ): String {
        val url = fullUrl ?: "$domainSaml/$path"
        val cookie = token + ";"
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
        // Query order follows the map's iteration order, and a null value is sent as the text
        // "null".
        query.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value.toString()) }
        val requestBuilder = Request.Builder().url(urlBuilder.build()).header("Cookie", cookie).get()
        authVer?.let { requestBuilder.header("X-Sase-Auth-Version", it) }
        val response = okHttpClient.newCall(requestBuilder.build()).execute()
        val code = response.code
        val message = response.message
        // The body is read fully before close, because OkHttp cannot read it once the response is
        // closed; close also releases the connection.
        val responseBody = if (response.body != null) response.body!!.string() else ""
        response.close()
        if (code != 200) throw Exception("$code:$message")
        return responseBody
    }

    /**
     * This works like doGet, but query goes into the URL and params into a url-encoded form body,
     * so the positional third argument decides where callers' values end up.
     */
    private fun doPost(
        path: String?, token: String?, query: Map<String, Any?> = emptyMap(),
        params: Map<String, Any?> = emptyMap(), fullUrl: String? = null
    ): String {
        val url = fullUrl ?: "$domainSaml/$path"
        val cookie = token + ";"
        val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
        val bodyBuilder = FormBody.Builder()
        query.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value.toString()) }
        params.forEach { (key, value) -> bodyBuilder.add(key, value.toString()) }
        val requestBuilder = Request.Builder().url(urlBuilder.build()).header("Cookie", cookie).post(bodyBuilder.build())
        val response = okHttpClient.newCall(requestBuilder.build()).execute()
        val code = response.code
        val message = response.message
        val responseBody = if (response.body != null) response.body!!.string() else ""
        response.close()
        if (code != 200) throw Exception("$code:$message")
        return responseBody
    }

    /**
     * It uses OkHttp's default TLS setup, with the shared timeouts and XInterceptor.
     */
    private fun safeHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(kTimeout, TimeUnit.SECONDS)
            .readTimeout(kTimeout, TimeUnit.SECONDS)
            .writeTimeout(kTimeout, TimeUnit.SECONDS)
            .addInterceptor(XInterceptor())
            .build()
    }

    /**
     * It builds an explicit TLS context from the platform's default X509 trust manager and gives
     * OkHttp both the socket factory and that same manager.
     */
    private fun unsafeHttpClient(): OkHttpClient {
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trust anchors.
        trustManagerFactory.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory offers no X509TrustManager.
        val trustManager =
            trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean the context presents no client certificate.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        return OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectTimeout(kTimeout, TimeUnit.SECONDS)
            .readTimeout(kTimeout, TimeUnit.SECONDS)
            .writeTimeout(kTimeout, TimeUnit.SECONDS)
            .addInterceptor(XInterceptor())
            .build()
    }
}
