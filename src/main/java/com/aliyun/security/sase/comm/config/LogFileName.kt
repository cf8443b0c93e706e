/*
 * Log output names; only the tunnel entries carry a .log suffix.
 */
package com.aliyun.security.sase.comm.config

object LogFileName {
    const val CLIENT = "client"
    const val SERVICE = "service"
    const val TUN2SOCK = "tun2sock.log"
    const val STUNNEL = "stunnel.log"
}
