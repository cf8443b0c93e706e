package com.aliyun.security.sase.comm.config

object VpnConfig {
    const val SESSION = "sase"
    const val ALLOW = "172.19.0.1"
    const val ROUTE = "0.0.0.0"
    const val DNS = "8.8.8.8"

    const val MTU = 1500
    const val BLOCKING = false
}
