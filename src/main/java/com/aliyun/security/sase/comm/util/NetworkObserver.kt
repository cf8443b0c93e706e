/*
 * Tracks the preferred non-VPN network with internet access and passes its DNS servers to one
 * registered listener whenever that choice changes. start must run first, because it sets the
 * manager and registers the callback. Every callback event goes through networkChange, which
 * re-ranks all networks with getNetwork and calls the listener only when the winner differs from
 * the last one reported. close unregisters the callback, and isNetConnection works on its own
 * through the context it is given.
 */
package com.aliyun.security.sase.comm.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import com.aliyun.security.sase.comm.logger.SLog

object NetworkObserver {

    /**
     * Set only in start; every method except isNetConnection and register throws if it runs before
     * start.
     */
    private lateinit var manager: ConnectivityManager
    /**
     * Last network reported to the listener, kept so repeated events for the same network do not
     * notify again.
     */
    private var currNetwork: Network? = null
    /**
     * Holds only one listener, a no-op until register replaces it.
     */
    private var funOnNetworkChange: (dns: List<String>) -> Unit = {}

    /**
     * All four events ignore their arguments and re-evaluate every network from scratch.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkChange()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            networkChange()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            networkChange()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkChange()
        }
    }

    private fun getNetwork(): Network? {
        // 过滤掉虚拟网络和无法访问互联网的网络
        val nts = manager.allNetworks
            .mapNotNull { network ->
                manager.getNetworkCapabilities(network)?.let { caps ->
                    caps to network
                }
            }.filterNot { it.first.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !it.first.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // 按网络类型排序，不计流量的网络优先
        val network = nts.sortedBy { pair ->
            val caps = pair.first
            // Lower values sort first.
            val priority = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> 2
                caps.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> 3
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 4
                else -> 5
            }
            // Example: unmetered Wi-Fi scores 1-1000 = -999 and beats metered Ethernet at 0, so
            // any unmetered network outranks any metered one. sortedBy is stable, so ties keep
            // allNetworks order.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) priority - 1000 else priority
        }.map { it.second }
        // Null when no non-VPN network has internet capability, including after the last one is
        // lost.
        return network.firstOrNull()
    }

    /**
     * Serializes the compare-and-set of currNetwork with the listener call.
     */
    @Synchronized
    private fun networkChange() {
        // If no candidate is left, the listener is not called and currNetwork keeps its old value.
        val newNetwork = getNetwork() ?: return
        if (newNetwork != currNetwork) {
            currNetwork = newNetwork
            // Uses the network just chosen instead of ranking the networks a second time.
            val dns = getCurrentDns(newNetwork)
            funOnNetworkChange(dns)
        }
    }

    fun close() {
        // Catches the throw when the callback is not registered or start never ran, and only logs
        // it.
        try {
            manager.unregisterNetworkCallback(networkCallback)
            SLog.d("network observer close")
        } catch (e: Exception) {
            SLog.e(e)
        }
    }

    fun getCurrentDns(network: Network? = null): List<String> {
        var dns = (manager.getLinkProperties(network ?: getNetwork())?.dnsServers ?: emptyList()).map { it.hostAddress }
        if (dns.isEmpty()) {
            // Fixed fallback of two servers, used when the link reports no DNS.
            dns = listOf("114.114.114.114", "8.8.8.8")
        }
        SLog.d("current dns servers: $dns")
        return dns
    }

    @Suppress("DEPRECATION")
    fun isNetConnection(context: Context): Boolean {
        var connection = false
        val conn = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        conn.activeNetworkInfo?.let { netInfo ->
            if (netInfo.isConnected && netInfo.state == NetworkInfo.State.CONNECTED) {
                connection = true
            }
        }
        return connection
    }

    fun start(context: Context) {
        manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
    }

    fun register(callback: (List<String>) -> Unit) {
        // Events that arrive before this call still update currNetwork, so the new listener is not
        // told about the network that is already current.
        this.funOnNetworkChange = callback
    }
}
