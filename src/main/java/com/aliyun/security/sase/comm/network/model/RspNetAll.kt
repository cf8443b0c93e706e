package com.aliyun.security.sase.comm.network.model

import com.google.gson.annotations.SerializedName

/**
 * 获取全部配置
 *
 * @constructor Create empty Rsp net all
 */
data class RspNetAll(
    @SerializedName("net_config")
    var netConfig: RspNetConfig = RspNetConfig(),
    @SerializedName("user_net")
    var userNets: RspUserNets = RspUserNets()
)
