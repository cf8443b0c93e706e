/*
 * Carries DNS and routing settings: bypass and secure-DNS domain and network lists, an
 * is_ia_enabled flag with its own bypass list, and the pa, ga and pa_full domain and net lists.
 * Each property maps to a snake_case JSON key through @SerializedName, and toJson turns the whole
 * object into one JSON string.
 */
package com.aliyun.security.sase.service.conf

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ConfDnsDomain(
        @SerializedName("dns_bypass_domains")
        var dnsBypassDomains: List<String>? = listOf(),
        @SerializedName("secure_dns_domains")
        var dnsSecureDomains: List<String>? = listOf(),
        @SerializedName("secure_dns_nets")
        var dnsSecureNets: List<String>? = listOf(),
        @SerializedName("is_ia_enabled")
        var enableIa: Boolean? = false,
        @SerializedName("ia_bypass_domains")
        var iaBypassDomains: List<String>? = listOf(),
        @SerializedName("pa_domains")
        var paDomains: List<String>? = listOf(),
        @SerializedName("pa_nets")
        var paNets: List<String>? = listOf(),
        @SerializedName("ga_domains")
        var gaDomains: List<String>? = listOf(),
        @SerializedName("ga_nets")
        var gaNets: List<String>? = listOf(),
        @SerializedName("pa_full_nets")
        var fullNets: List<String>? = listOf(),
        @SerializedName("pa_full_domains")
        var fullDomains: List<String>? = listOf()

) {

        /**
         * Gson skips null fields by default, so a list or flag set to null is left out of the
         * JSON, while an empty list is written as [].
         */
        fun toJson(): String {
                return Gson().toJson(this)
        }
}
