package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

/**
 * 数据持久化保存实体
 */
data class StoreData(
    /**
     * 设备标识
     */
    @SerializedName("devTag")
    var devTag: String = "",
    /**
     * nac证书md5
     */
    @SerializedName("nacPk12Md5")
    var nacPk12Md5: String = "",
    /**
     * 证书过期时间
     */
    @SerializedName("nacPk12Expired")
    var nacPk12Expired: Long = 0,
    /**
     * nac的wifi名称hash
     */
    @SerializedName("nacSsidHash")
    var nacSsidHash: String = ""
)
