package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

/**
 * 隧道实体类
 */
data class TunnelServer(
    /**
     * id
     */
    @SerializedName("id")
    var id: String? = "",

    /**
     * 地址Ip
     */
    @SerializedName("ip")
    var ip: String? = "",

    /**
     * 地区
     */
    @SerializedName("zone")
    var zone: String? = "",

    /**
     * 中文地区
     */
    @SerializedName("zoneCn")
    var zoneCn: String? = "",

    /**
     * 英文地区
     */
    @SerializedName("zoneEn")
    var zoneEn: String? = "",

    /**
     * 地址
     */
    @SerializedName("stunnelServer")
    var address: String? = "",

    /**
     * 是否手动选择
     */
    @SerializedName("manualSelected")
    var select: Boolean? = false
)
