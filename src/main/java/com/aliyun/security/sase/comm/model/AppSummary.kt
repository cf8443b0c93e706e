/*
 * Holds one client status snapshot: device and app details as strings, plus receive, transmit and
 * defense-time counts for the ia, pa and ga groups. Gson reads and writes it under the JSON keys
 * given by each @SerializedName. toMapData copies the same values into a plain map with identical
 * keys.
 */
package com.aliyun.security.sase.comm.model

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so the JVM class also gets a no-argument constructor.
 * Any field left unset keeps its value: empty strings, zero counters, and "disabled" for paStatus.
 */
data class AppSummary(
    @SerializedName("devTag") var devTag: String = "",
    @SerializedName("devModel") var devModel: String = "",
    @SerializedName("devVersion") var devVersion: String = "",
    @SerializedName("hostName") var hostName: String = "",
    @SerializedName("appVersion") var appVersion: String = "",
    @SerializedName("innerIP") var innerIP: String = "",
    @SerializedName("clientType") var clientType: String = "",
    @SerializedName("appStatus") var appStatus: String = "",
    @SerializedName("iaTrafficRx") var iaTrafficRx: Int = 0,
    @SerializedName("iaTrafficTx") var iaTrafficTx: Int = 0,
    @SerializedName("iaDefenseTime") var iaDefenseTime: Int = 0,
    @SerializedName("paStatus") var paStatus: String = "disabled",
    @SerializedName("paTrafficRx") var paTrafficRx: Int = 0,
    @SerializedName("paTrafficTx") var paTrafficTx: Int = 0,
    @SerializedName("paDefenseTime") var paDefenseTime: Int = 0,
    @SerializedName("gaTrafficRx") var gaTrafficRx: Int = 0,
    @SerializedName("gaTrafficTx") var gaTrafficTx: Int = 0,
    @SerializedName("gaDefenseTime") var gaDefenseTime: Int = 0,
) {

    /**
     * Builds a new map on each call, so changing the map never changes this object. The Int
     * counters are stored boxed as Any; for example, iaTrafficRx 5 becomes the entry "iaTrafficRx"
     * to 5.
     */
    fun toMapData(): MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
        this["devTag"] = devTag
        this["devModel"] = devModel
        this["devVersion"] = devVersion
        this["hostName"] = hostName
        this["appVersion"] = appVersion
        this["innerIP"] = innerIP
        this["clientType"] = clientType
        this["appStatus"] = appStatus
        this["iaTrafficRx"] = iaTrafficRx
        this["iaTrafficTx"] = iaTrafficTx
        this["iaDefenseTime"] = iaDefenseTime
        // paStatus is the only field with a non-empty default, so an untouched summary maps it to
        // "disabled".
        this["paStatus"] = paStatus
        this["paTrafficRx"] = paTrafficRx
        this["paTrafficTx"] = paTrafficTx
        this["paDefenseTime"] = paDefenseTime
        this["gaTrafficRx"] = gaTrafficRx
        this["gaTrafficTx"] = gaTrafficTx
        this["gaDefenseTime"] = gaDefenseTime
    }
}
