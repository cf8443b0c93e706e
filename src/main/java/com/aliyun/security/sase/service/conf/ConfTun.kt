/*
 * Holds the tun settings under the snake_case JSON keys given by @SerializedName and writes them
 * out as JSON with Gson; buildTun in StunnelConfBuilder fills it from a network config response.
 */
package com.aliyun.security.sase.service.conf

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default, so a builder can copy null values straight from a
 * response over the defaults.
 */
data class ConfTun(
    @SerializedName("ia_enable")
    var iaEnabled: Boolean? = false,

    @SerializedName("ia_redirect_nets")
    var iaRedirectNets: List<String>? = emptyList(),

    @SerializedName("ia_ignore_nets")
    var iaIgnoreNets: List<String>? = emptyList(),

    @SerializedName("pa_enable")
    var paEnabled: Boolean? = false,

    @SerializedName("pa_redirect_nets")
    var paRedirectNets: List<String>? = emptyList(),

    @SerializedName("pa_ignore_nets")
    var paIgnoreNets: List<String>? = emptyList(),

    @SerializedName("ga_enable")
    var gaEnabled: Boolean? = false,

    @SerializedName("ga_mode")
    var gaMode: String? = "",

    @SerializedName("ga_redirect_nets")
    var gaRedirectNets: List<String>? = emptyList(),

    @SerializedName("udp_mode")
    var udpMode: String? = "all",

    @SerializedName("verbose")
    var verbose: Boolean? = false,

    @SerializedName("tcp_addr")
    var tcpAddr: String? = "127.0.0.1:9000",

    @SerializedName("udp_addr")
    var udpAddr: String? = "127.0.0.1:9001",
) {
    /**
     * A fresh default Gson is made on each call, and by default Gson leaves null fields out of the
     * output instead of writing them as null.
     */
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
