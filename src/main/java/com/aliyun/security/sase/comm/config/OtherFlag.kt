/*
 * Two fixed strings: a stunnel status text and a token prefix.
 */
package com.aliyun.security.sase.comm.config

object OtherFlag {
    const val STUNNEL_NOT_STARTED = "tunnel not started"
    const val TOKEN_PREFIX = "__Host-cddsml-token="
}
