package com.aliyun.security.sase.comm.network.model

import com.google.gson.annotations.SerializedName

/**
 * 通用模型
 *
 * @param T 数据类型
 */
data class MResponse<T>(
    @SerializedName("message") var message: String? = "", // 消息
    @SerializedName("success") var success: Boolean = false, // 结果
    @SerializedName("code") var code: Int = -1, // rsp code
    @SerializedName("module") var module: String? = "", // module name
    @SerializedName("data") var data: T // 数据
)
