package com.aliyun.security.sase.common

import android.content.Context
import android.preference.PreferenceManager
import com.aliyun.security.sase.AliyunSaseOption
import com.aliyun.security.sase.comm.config.KeyForStore
import com.aliyun.security.sase.comm.util.UtilStorage

object SaseConfig {
    private val storeKeys = listOf(
        KeyForStore.KEY_STORE_OPTION_ONLINE, KeyForStore.KEY_STORE_OPTION_DEBUG,
        KeyForStore.KEY_STORE_DEV_TAG, KeyForStore.KEY_STORE_NAC_CA_SSID,
        KeyForStore.KEY_STORE_NAC_PK12_EXPIRED, KeyForStore.KEY_STORE_NAC_PK12_MD5,
        KeyForStore.KEY_STORE_PRI_KEY, KeyForStore.KEY_STORE_PUB_KEY,
    )

    /**
     * The environment SaseClient.init last stored; ONLINE when nothing is stored.
     */
    fun getAppEnv(context: Context): AliyunSaseOption.Env {
        UtilStorage.init(context)
        val online = UtilStorage.getBoolean(KeyForStore.KEY_STORE_OPTION_ONLINE, true)
        return if (online) AliyunSaseOption.Env.ONLINE else AliyunSaseOption.Env.PRE
    }

    /**
     * An older version kept its values in the default preferences: each one the store lacks is
     * copied over. Values already in the store are never replaced.
     */
    @Suppress("DEPRECATION")
    fun legacyBackup(context: Context) {
        UtilStorage.init(context)
        val legacy = PreferenceManager.getDefaultSharedPreferences(context).all
        for (key in storeKeys) {
            if (UtilStorage.contains(key)) continue
            when (val value = legacy[key]) {
                is String -> UtilStorage.putString(key, value)
                is Long -> UtilStorage.putLong(key, value)
                is Boolean -> UtilStorage.putBoolean(key, value)
            }
        }
    }
}
