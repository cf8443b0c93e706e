/*
 * Turns the outcome of an authorization into one reply on the given Flutter result: a map with
 * errCode and code, where success sends errCode 0 with the returned code.
 */
package com.aliyun.security.sase.channel

import com.aliyun.security.sase.comm.logger.SLog
import io.flutter.plugin.common.MethodChannel.Result
import s3.AuthCallback
import s3.AuthResult

internal class FsRequestCallback(private val result: Result) : AuthCallback {
    override fun onError(error: AuthResult) {
        SLog.e("feishu login error: " + error.code + ", " + error.message)
        val errCode = error.code.toInt()
        // Errors reply with an empty code.
        result.success(mapOf(
            "errCode" to errCode,
            "code" to "",
        ))
    }

    override fun onSuccess(success: AuthResult) {
        SLog.d("feishu login success: " + success.message)
        result.success(mapOf(
            "errCode" to 0,
            "code" to success.code,
        ))
    }
}
