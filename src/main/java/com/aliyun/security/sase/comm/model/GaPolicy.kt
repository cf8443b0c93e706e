package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

/**
 * Ga策略实体类
 */
data class GaPolicy(
    /**
     * 策略id
     */
    @SerializedName("id")
    var id : String = "",
    /**
     * 策略名称
     */
    @SerializedName("name")
    var name : String = ""
)
