package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

/**
 * wifi配置实体类
 */
data class WifiConfig(
    /**
     * 是否自动连接
     */
    @SerializedName("autoJoin")
    var autoJoin: Boolean = false,
    /**
     * ssid
     */
    @SerializedName("ssid")
    var ssid: String = "",
    /**
     * 状态
     */
    @SerializedName("status")
    var status: Int = 0
)
