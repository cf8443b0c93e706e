package com.aliyun.security.sase.comm.network.model

import com.aliyun.security.sase.comm.model.WifiConfig
import com.google.gson.annotations.SerializedName

/**
 * nac 配置
 *
 * @constructor Create empty Rsp nac config
 */
data class RspNacConfig(
    @SerializedName("wifiConfig")
    var wifiConfig: List<WifiConfig>? = emptyList(),
    @SerializedName("caCert")
    var caCert: String? = "",
    @SerializedName("clientP12")
    var clientP12: String? = "",
    @SerializedName("clientP12Pwd")
    var clientP12Pwd: String? = "",
    @SerializedName("profile")
    var profile: String? = "",
    @SerializedName("ssidHash")
    var ssidHash: String? = "",
    @SerializedName("update")
    var update: Boolean = false
)
