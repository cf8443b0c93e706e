/*
 * Holds a network configuration response that Gson reads from JSON, mapping each snake_case key
 * through @SerializedName onto a mutable nullable property. The properties form groups: a flag
 * such as is_ia_enabled, is_pa_enabled or is_ga_enabled, with domain lists, redirect and ignore
 * net lists, and server or policy entries for that group, plus DNS settings and the nac and sag
 * flags.
 */
package com.aliyun.security.sase.comm.network.model

import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.GaPolicy
import com.aliyun.security.sase.comm.model.TunnelServer
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * A key missing from the JSON then keeps its default, such as false or an empty list, but an
 * explicit JSON null still sets the property to null, so callers must null-check each field.
 */
data class RspNetConfig(
    @SerializedName("is_authed")
    var authed: Boolean? = false,
    @SerializedName("udp_mode")
    var udpMode: String? = "",
    @SerializedName("dns_bypass_domains")
    var dnsBypassDomains: List<String>? = emptyList(),
    @SerializedName("dns_server_groups")
    var dnsServerGroups: List<DnsGroup>? = emptyList(),
    @SerializedName("is_ia_enabled")
    var iaEnabled: Boolean? = false,
    @SerializedName("ia_bypass_domains")
    var iaBypassDomains: List<String>? = emptyList(),
    @SerializedName("ia_redirect_nets")
    var iaRedirectNets: List<String>? = emptyList(),
    @SerializedName("ia_ignore_nets")
    var iaIgnoreNets: List<String>? = emptyList(),
    @SerializedName("ia")
    var iaServerList: List<Map<String, String>>? = emptyList(),
    @SerializedName("is_pa_enabled")
    var paEnabled: Boolean? = false,
    @SerializedName("pa_domains")
    var paDomains: List<String>? = emptyList(),
    @SerializedName("pa_redirect_nets")
    var paRedirectNets: List<String>? = emptyList(),
    @SerializedName("pa_ignore_nets")
    var paIgnoreNets: List<String>? = emptyList(),
    @SerializedName("pa")
    var paServerList: List<TunnelServer>? = emptyList(),
    @SerializedName("is_ga_enabled")
    var gaEnabled: Boolean? = false,
    @SerializedName("ga_mode")
    var gaMode: String? = "",
    @SerializedName("ga_domains")
    var gaDomains: List<String>? = emptyList(),
    @SerializedName("ga_redirect_nets")
    var gaRedirectNets: List<String>? = emptyList(),
    @SerializedName("ga_policies")
    var gaPolicies: List<GaPolicy>? = emptyList(),
    // 是否开启网络访问控制
    @SerializedName("is_nac_enabled")
    var nacEnabled: Boolean? = false,
    @SerializedName("is_sag_enabled")
    var sagEnabled: Boolean? = false
)
