/*
 * Reads device facts from Build, the package manager and WifiManager, and makes the per-install
 * values only once. getDevTag and makeRsaKeyPair both look in UtilStorage first and write only
 * when it holds nothing, so UtilStorage.init must run before either of them. Both RSA getters call
 * makeRsaKeyPair first: the first caller pays for generating the key, and every later call just
 * reads the stored Base64 strings.
 */
package com.aliyun.security.sase.comm.util

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Base64
import com.aliyun.security.sase.comm.config.KeyForStore
import com.aliyun.security.sase.comm.extension.toIpString
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID

/**
 * Device facts, and the values made once per install (device tag, RSA key pair) kept in
 * UtilStorage.
 */
object UtilDevice {
    private const val kSasePackage = "com.aliyun.security.sase"

    val hostName: String
        get() = "${Build.MANUFACTURER}-${Build.MODEL}"

    val devVersion: String
        get() = "Android ${Build.VERSION.RELEASE}"

    val devModel: String
        get() = Build.MODEL

    /** The stored tag; else an older version's tag from the default preferences, else a new one. */
    @Suppress("DEPRECATION")
    @Synchronized
    fun getDevTag(context: Context): String {
        // An empty stored string counts as absent, which is the same test makeRsaKeyPair applies
        // to the private key.
        var tag = UtilStorage.getString(KeyForStore.KEY_STORE_DEV_TAG, "")
        if (tag.isEmpty()) {
            // The legacy map holds raw values, so a legacy tag of another type fails the as? cast
            // and a new random UUID is used instead.
            tag = PreferenceManager.getDefaultSharedPreferences(context).all[KeyForStore.KEY_STORE_DEV_TAG] as? String
                ?: UUID.randomUUID().toString()
            UtilStorage.putString(KeyForStore.KEY_STORE_DEV_TAG, tag)
        }
        return tag
    }

    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @Suppress("DEPRECATION")
    fun getLocalIp(context: Context): String = wifiManager(context).connectionInfo.ipAddress.toIpString()

    fun isSaseApp(context: Context): Boolean = context.packageName == kSasePackage

    /**
     * Android reports the SSID wrapped in double quotes, so "corp-wifi" in quotes becomes
     * corp-wifi; removeSurrounding leaves a name without quotes unchanged.
     */
    @Suppress("DEPRECATION")
    fun getWifiSSID(context: Context): String =
        (wifiManager(context).connectionInfo?.ssid ?: "").removeSurrounding("\"")

    fun getRsaPubKeyB64(): String {
        makeRsaKeyPair()
        return UtilStorage.getString(KeyForStore.KEY_STORE_PUB_KEY, "")
    }

    fun getRsaPriKey(): PrivateKey {
        makeRsaKeyPair()
        // The key was stored as Base64 of PrivateKey.encoded, which is PKCS#8 for RSA, so
        // PKCS8EncodedKeySpec rebuilds it.
        val encoded = Base64.decode(UtilStorage.getString(KeyForStore.KEY_STORE_PRI_KEY, ""), Base64.NO_WRAP)
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encoded))
    }

    @Synchronized
    private fun makeRsaKeyPair() {
        // Only the private key is checked, because both keys are written together below.
        if (UtilStorage.getString(KeyForStore.KEY_STORE_PRI_KEY, "").isNotEmpty()) return
        // The 2048-bit pair is generated on the calling thread; the shared lock stops two first
        // callers from storing different pairs.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        UtilStorage.putString(KeyForStore.KEY_STORE_PUB_KEY, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
        UtilStorage.putString(KeyForStore.KEY_STORE_PRI_KEY, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
    }

    private fun wifiManager(context: Context) =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
