/*
 * Holds a tunnel client's settings in one mutable Kotlin data class and turns them into a JSON
 * document through Gson. Each property is written under the hyphenated key of its SerializedName
 * annotation, not under its Kotlin name.
 */
package com.aliyun.security.sase.service.conf

import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.TunnelServer
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and has a default, so a new instance already serializes those
 * defaults. Ports are kept as strings, and the server list maps each string key to several
 * TunnelServer entries.
 */
data class ConfStunnel(
    @SerializedName("fingerprint")
    var fingerprint: String? = "",
    @SerializedName("ca-file")
    var caFile: String? = "",
    @SerializedName("keepalive")
    var keepalive: Int? = 3,
    @SerializedName("max-retry-count")
    var maxRetryCount: Int? = -1,
    @SerializedName("max-retry-interval")
    var maxRetryInterval: Int? = 1,
    @SerializedName("skip-tls-verification")
    var skipTlsVerification: Boolean? = false,
    @SerializedName("pid")
    var pid: Boolean? = false,
    @SerializedName("hostname")
    var hostname: String? = "",
    @SerializedName("verbose")
    var verbose: Boolean? = true,
    @SerializedName("logfile")
    var logfile: String? = "",
    @SerializedName("server-list")
    var serverList: Map<String, List<TunnelServer>>? = emptyMap(),
    @SerializedName("local-port")
    var localPort: String? = "9000",
    @SerializedName("local-port-udp")
    var localPortUdp: String? = "9001",
    @SerializedName("stats-server-port")
    var statsServerPort: String? = "9002",
    @SerializedName("os-version")
    var osVersion: String? = "android",
    @SerializedName("token-file")
    var tokenFile: String? = "",
    @SerializedName("dns-servers")
    var dnsServers: List<String>? = listOf(),
    @SerializedName("dns-server-group")
    var dnsServerGroup: DnsGroup? = null,
    @SerializedName("enabled-ia")
    var enableIa: Boolean? = false,
    @SerializedName("enabled-pa")
    var enablePa: Boolean? = false,
    @SerializedName("enabled-ga")
    var enableGa: Boolean? = false,
    @SerializedName("ga-mode")
    var gaMode: String? = "",
) {
    // Builds a Gson with default settings on each call. Such a Gson leaves out null properties, so
    // dnsServerGroup appears only once it is set, and any field a caller sets to null drops out of
    // the output.
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
