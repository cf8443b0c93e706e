/*
 * Holds a name, group type, IP list and send info, which Gson maps from snake_case JSON keys;
 * ipList defaults to empty.
 */
package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

data class DnsGroup(
    @SerializedName("name") var name: String = "",
    @SerializedName("group_type") var groupType: String = "",
    @SerializedName("ip_list") var ipList: List<String> = listOf(),
    @SerializedName("dns_send_info") var dnsSendInfo: String = "",
)
