/*
 * Maps a JSON token response: an error code and message, a request id, a corp name and a user
 * token.
 */
package com.aliyun.security.sase.comm.network.model

import com.google.gson.annotations.SerializedName

data class RspUserToken(
    @SerializedName("error_code")
    var code: Int = 0,
    @SerializedName("error_msg")
    var message: String? = "",
    @SerializedName("request_id")
    var requestId: String? = "",
    @SerializedName("corp_name")
    var corpName: String? = "",
    @SerializedName("user_token")
    var userToken: String? = "",
)
