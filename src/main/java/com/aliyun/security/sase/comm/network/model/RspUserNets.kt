/*
 * Maps a JSON response of user network settings: a change flag, a revision, a type, and lists of
 * redirect nets and domains, each nullable with defaults.
 */
package com.aliyun.security.sase.comm.network.model

import com.google.gson.annotations.SerializedName

data class RspUserNets(
    @SerializedName("is_changed")
    var changed: Boolean? = false,
    @SerializedName("revision")
    var revision: String? = "0",
    @SerializedName("type")
    var type: String? = "",
    @SerializedName("redirect_nets")
    var redirectNets: List<String>? = emptyList(),
    @SerializedName("domains")
    var domains: List<String>? = emptyList(),
)
