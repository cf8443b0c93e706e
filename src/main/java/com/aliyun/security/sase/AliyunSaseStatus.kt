/*
 * Holds a snapshot of tunnel status that toJson writes out with Gson: the enable flags, the start
 * time, Int byte counters per side and a latency list per tunnel.
 */
package com.aliyun.security.sase

import com.google.gson.Gson

/**
 * Tunnel status as the native engine's getStatus reports it.
 */
class AliyunSaseStatus {
    var paEnable: Boolean = false
    var gaEnable: Boolean = false
    var startTime: Long = 0
    var paSentBytes: Int = 0
    var paRcvdBytes: Int = 0
    var gaSentBytes: Int = 0
    var gaRcvdBytes: Int = 0
    var tunnelStats: MutableList<TunnelStat> = mutableListOf()

    class Latency {
        var zone: String? = ""
        var zoneCn: String? = ""
        var zoneEn: String? = ""
        var server: String? = ""
    }

    class TunnelStat {
        var latency: List<Latency> = listOf()
    }

    /**
     * Gson names each JSON key after its field, so renaming a field changes the output.
     */
    fun toJson(): String = Gson().toJson(this)
}
