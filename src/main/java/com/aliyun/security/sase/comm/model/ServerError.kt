/*
 * Holds a server error's code and message and turns them into JSON with Gson, using the annotated
 * field names.
 */
package com.aliyun.security.sase.comm.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * 服务端返回错误对象
 */
data class ServerError(
    /**
     * 错误码
     */
    @SerializedName("code") var code: Int = 0,
    /**
     * 错误信息
     */
    @SerializedName("message") var message: String? = ""
) {

    /**
     * 转换成json字符串
     */
    fun toJson(): String {
        // Gson's default settings leave a null message out of the JSON.
        val gson = Gson()
        return gson.toJson(this)
    }
}
