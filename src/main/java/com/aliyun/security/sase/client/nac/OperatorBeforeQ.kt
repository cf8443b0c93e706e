/*
 * Saves enterprise (EAP) Wi-Fi networks through the deprecated WifiConfiguration API, then joins
 * one and waits for the outcome. setWifiManger must run first, because it fills the lateinit
 * WifiManager that the other methods use. updateWifiConfig returns network ids for auto-join
 * SSIDs, and connectWifiConfig enables one id and polls a flag that a broadcast receiver sets.
 */
package com.aliyun.security.sase.client.nac

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.model.WifiConfig

object OperatorBeforeQ {

    private lateinit var wifiManager: WifiManager

    fun setWifiManger(context: Context) {
        // The !! throws NullPointerException if the context yields no WifiManager.
        wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java)!!
    }

    /**
     * Builds an EAP config allowing WPA_EAP and IEEE8021X key management with no pre-shared key,
     * and one enterprise config object is shared by every SSID in a batch.
     */
    private fun createWifiConfig(@Suppress("DEPRECATION") wifiEntConfig: WifiEnterpriseConfig, ssid: String): WifiConfiguration {
        val config = WifiConfiguration()
        config.hiddenSSID = false
        // SSIDs are stored quoted, so Office becomes "Office", which is the form
        // findConfigurationNetworkId matches against.
        config.SSID = "\"$ssid\""
        config.preSharedKey = null
        config.enterpriseConfig = wifiEntConfig
        config.priority = 332
        config.allowedAuthAlgorithms.clear()
        config.allowedKeyManagement.clear()
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
        config.allowedGroupCiphers.clear()
        config.allowedPairwiseCiphers.clear()
        config.allowedProtocols.clear()
        return config
    }

    /**
     * Returns the networkId of the first saved network with the quoted SSID, or -1 when none
     * match, which is the same value addNetwork gives on failure.
     */
    private fun findConfigurationNetworkId(configuredNetworks: List<WifiConfiguration>, ssid: String): Int {
        if (configuredNetworks.isEmpty()) {
            return -1
        }
        for (config in configuredNetworks) {
            if (config.SSID.equals("\"$ssid\"")) {
                return config.networkId
            }
        }
        return -1
    }

    /**
     * Returns (failed, available), where failed values are always -1 and available holds only
     * autoJoin SSIDs that were added. Both maps keep input order, and a repeated SSID overwrites
     * its key and, with location permission, removes the network the earlier entry added.
     */
    fun updateWifiConfig(
        context: Context,
        wifiEntConfig: WifiEnterpriseConfig,
        p12WifiConfigList: List<WifiConfig>
    ): Pair<Map<String, Int>, Map<String, Int>> {
        val failNetworkId: MutableMap<String, Int> = LinkedHashMap()
        val availableNetworkId: MutableMap<String, Int> = LinkedHashMap()

        for (wifiConf in p12WifiConfigList) {
            val config = createWifiConfig(wifiEntConfig, wifiConf.ssid)
            var old = -1

            val permission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // Without coarse location permission the lookup is skipped and old stays -1, so
            // nothing is removed before adding.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                // location permission granted
                old = findConfigurationNetworkId(wifiManager.configuredNetworks, wifiConf.ssid)
            }
            val new = if (old != -1) {
                // The removeNetwork result is ignored, and addNetwork runs either way.
                wifiManager.removeNetwork(old)
                wifiManager.addNetwork(config)
            } else {
                wifiManager.addNetwork(config)
            }
            if (new == -1) {
                failNetworkId[wifiConf.ssid] = new
            }
            if (wifiConf.autoJoin && new != -1) {
                availableNetworkId[wifiConf.ssid] = new
            }
            SLog.d("add network status, ssid:${wifiConf.ssid}, old:$old, new:$new")
        }
        return Pair(failNetworkId, availableNetworkId)
    }

    /**
     * Blocks the caller in 500 ms sleeps for up to 30 seconds. It returns false at once if
     * enableNetwork fails, and otherwise returns whether the last COMPLETED state seen was for
     * this SSID.
     */
    @Throws(InterruptedException::class)
    fun connectWifiConfig(
        context: Context,
        ssid: String,
        networkId: Int
    ): Boolean {
        SLog.d("try connect wifi: $ssid")
        var result = false
        if (!wifiManager.enableNetwork(networkId, true)) {
            SLog.d("enable network ssid failed: $ssid")
            return false
        }
        // The receiver writes stateChange and result, and the polling loop below reads them.
        var stateChange = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (null == intent || WifiManager.NETWORK_STATE_CHANGED_ACTION != intent.action) {
                    return
                }
                val wifiInfo: WifiInfo? = wifiManager.connectionInfo
                wifiInfo ?: return
                SLog.d("listen wifi state: $wifiInfo")
                if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                    stateChange = true
                    // Any COMPLETED state ends the wait, even for another network, which leaves
                    // result false, and later broadcasts can still overwrite it.
                    result = "\"$ssid\"" == wifiInfo.ssid
                }
            }
        }
        try {
            context.registerReceiver(receiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            // wait up to 30 seconds, at least 5 seconds once the supplicant has completed
            var index = 1
            while (index < 61) {
                // Example: if COMPLETED arrives at 2 s (index 5), polling continues to index 11,
                // about 5 s in, and with no COMPLETED the loop ends at index 61.
                if (stateChange && index > 10) {
                    break
                }
                Thread.sleep(500)
                index += 1
            }
            SLog.d("try connect wifi finish: $ssid -> $result")
        } finally {
            // Runs on interruption too, so an interrupted wait does not leave the receiver
            // registered.
            context.unregisterReceiver(receiver)
        }
        return result
    }

    /**
     * Builds a WPA/WPA2 pre-shared-key config with TKIP and CCMP ciphers, and the password is
     * quoted like the SSID.
     */
    private fun createWifiConfig(ssid: String, password: String): WifiConfiguration {
        val config = WifiConfiguration()
        config.hiddenSSID = false
        config.SSID = "\"$ssid\""
        config.preSharedKey = "\"${password}\""
        config.priority = 332
        config.allowedAuthAlgorithms.clear()
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        config.allowedKeyManagement.clear()
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        config.allowedGroupCiphers.clear()
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        config.allowedPairwiseCiphers.clear()
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        config.allowedProtocols.clear()
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        return config
    }
}
