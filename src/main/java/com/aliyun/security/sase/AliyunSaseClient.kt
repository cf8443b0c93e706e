package com.aliyun.security.sase

/**
 * Public face of the client SDK: callers receive service state and errors through SaseListener.
 */
object AliyunSaseClient {
    interface SaseListener {
        fun onServiceChange(paStatus: Boolean, gaStatus: Boolean)
        fun onServiceError(code: Int, error: String)
    }
}
