/*
 * Gson model of the login-status response, mapping snake_case JSON keys to camelCase properties.
 */
package com.aliyun.security.sase.comm.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and has a default, so callers must handle null values.
 */
data class RspLoginStatus(
    @SerializedName("is_authed") var authed: Boolean? = false,
    @SerializedName("force_logout") var forceLogout: Boolean? = false,
    @SerializedName("user_name") var username: String? = "",
    @SerializedName("department") var department: String? = "",
    @SerializedName("edlp_group_info") var edlpGroupInfo: String? = "",
    @SerializedName("auth_failed_desc_cn") var authFailedDescCn: String? = "",
    @SerializedName("auth_failed_desc_en") var authFailedDescEn: String? = "",
    @SerializedName("passwordless") var passwordLess: Boolean? = false,
    @SerializedName("login_status") var loginStatus: Int? = 0,
)
