/*
 * Holds a single host name that Gson maps under the JSON key hostName.
 */
package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

data class DeviceData(
    @SerializedName("hostName") var hostName: String = "",
)
