/*
 * Holds one device's settings (tag, type, SSID, process and file lists) as a mutable data class
 * whose toJson writes it out under the @SerializedName keys.
 */
package com.aliyun.security.sase.service.conf

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ConfDevice(
        @SerializedName("devTag")
        var devTag: String = "",
        @SerializedName("device_type")
        var devType: String = "",
        @SerializedName("ssid")
        var ssid: String = "",
        @SerializedName("process")
        var process: MutableList<String> = mutableListOf(),
        @SerializedName("file")
        var file: MutableList<String> = mutableListOf()
) {
        /**
         * Each call builds a fresh Gson; devType is written under the key device_type, not
         * devType.
         */
        fun toJson(): String {
                return Gson().toJson(this)
        }
}
