/*
 * Signs every outgoing OkHttp request with fixed client parameters and an MD5 signature, then logs
 * the request and the response size. intercept picks one of three signing paths. A POST with a
 * non-empty form body has its body rewritten by updateParam. Any other POST, and any other request
 * without the v3 header, gets query parameters from updateQuery. Requests whose version header is
 * v3 go through updateQueryAndHeader, which sends the signature in a header. Each path joins its
 * parameters into a string, appends the salt pair, hashes it with md5 and lowercases it.
 */
package com.aliyun.security.sase.comm.network

import com.aliyun.security.sase.comm.config.ServiceConfig
import com.aliyun.security.sase.comm.extension.md5
import com.aliyun.security.sase.comm.logger.SLog
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.nio.charset.Charset
import java.util.UUID

class XInterceptor : Interceptor {

    /**
     * Appended as the final "salt=" pair of every signed string; the form path also sends it as a
     * field.
     */
    private val kSalt = "SIGN_SALT_PLACEHOLDER"
    /**
     * Only the exact value "v3" in this header selects header signing, and only for non-POST
     * requests.
     */
    private val kSignKeyVersion = "X-Sase-Auth-Version"
    private val kSignKeyValue = "X-Sase-Sign"
    private val kRequestId = "c-sase-req-id"

    /**
     * 公共参数
     */
    private fun fixedParams(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        params["bid"] = "app"
        params["appType"] = "android"
        params["devType"] = "android"
        params["identity"] = "android"
        params["sdkVersion"] = ServiceConfig.SDK_VERSION
        // Whole seconds, truncated: 12345 ms becomes 12.
        params["qtime"] = System.currentTimeMillis() / 1000
        return params
    }

    /**
     * POST参数
     */
    private fun updateParam(request: Request): FormBody {
        // Safe to cast only because intercept checked for a non-empty FormBody first.
        val originFormBody = request.body as FormBody
        val formBody = FormBody.Builder()
        val params = mutableMapOf<String, Any>()
        for (i in 0 until originFormBody.size) {
            val key = originFormBody.name(i)
            val value = originFormBody.value(i)
            // Repeated field names collapse so the last value wins, and fixed parameters then
            // overwrite any same-named field.
            params[key] = value
        }
        params.putAll(fixedParams())

        var querySorted = ""
        // Sorted by key so the body and the signed string share one order: {b=2, a=1} gives
        // "a=1&b=2&salt=…"; values are hashed unencoded.
        params.toList().sortedBy { it.first }.toMap().forEach {
            formBody.add(it.key, it.value.toString())
            querySorted += "${it.key}=${it.value}&"
        }

        querySorted += "salt=${kSalt}"
        val sign = querySorted.md5().lowercase()
        SLog.d("http sign param: $sign")

        // salt and sign are added after the loop, so sign itself is not part of the hashed string.
        formBody.add("salt", kSalt)
        formBody.add("sign", sign)

        return formBody.build()
    }

    private fun updateQuery(request: Request): HttpUrl {
        val builder = request.url.newBuilder()
        fixedParams().forEach {
            builder.addEncodedQueryParameter(it.key, it.value.toString())
        }

        // Uses the decoded query in URL order, with the original parameters first and the fixed
        // ones after, unsorted.
        var querySorted = builder.build().query

        querySorted += "&salt=${kSalt}"
        val sign = querySorted.md5().lowercase()
        SLog.d("http sign query: $sign")

        // The sign parameter goes last and is left out of its own hash.
        return builder.addEncodedQueryParameter("sign", sign)
            .build()
    }

    private fun updateQueryAndHeader(request: Request): Request {
        val builder = request.url.newBuilder()
        fixedParams().forEach {
            builder.addEncodedQueryParameter(it.key, it.value.toString())
        }
        // A fresh UUID per request is included before hashing, so each signature differs.
        builder.addEncodedQueryParameter(kRequestId, UUID.randomUUID().toString())

        // The encoded query is hashed here, unlike the decoded form in updateQuery.
        var querySorted = builder.build().encodedQuery

        querySorted += "&salt=${kSalt}"
        val sign = querySorted.md5().lowercase()
        SLog.d("http sign query: $sign")

        return request.newBuilder()
            .url(builder.build())
            .header(kSignKeyValue, sign)
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val signedReq = if (request.method == "POST") {
            // An empty form body falls through to query signing.
            if (request.body is FormBody && (request.body as FormBody).size > 0) {
                // 仅支持application/x-www-form-urlencoded
                request.newBuilder()
                    .post(updateParam(request))
                    .build()
            } else {
                request.newBuilder()
                    .url(updateQuery(request))
                    .build()
            }
        } else if (request.header(kSignKeyVersion) == "v3") {
            updateQueryAndHeader(request)
        } else {
            request.newBuilder()
                .url(updateQuery(request))
                .build()
        }

        SLog.d("http req: ${signedReq.method} ${signedReq.url.toUri().path} ${signedReq.url}")

        val response = chain.proceed(signedReq)
        response.body?.let {
            val source = it.source()
            // Buffers the whole body; reading a clone leaves the returned response unconsumed for
            // the caller.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer
            val charset = it.contentType()?.charset(Charset.forName("UTF-8"))
            // If there is no content type, charset is null and only a null length is logged.
            val responseBody = charset?.let { c -> buffer.clone().readString(c) }
            SLog.d("http rsp: ${signedReq.method} ${signedReq.url.toUri().path} ${response.code} ${responseBody?.length}")
        }
        return response
    }
}
