/*
 * Exposes the AIDL service interface to bound clients and turns each incoming command into a call
 * on one handler function, tagged with a MethodType and an argument. The owning service installs
 * that handler and a stop callback through the register methods. Until it does, commands do
 * nothing and the string getters return "". In the other direction, onChange and onError fan state
 * and error events out to every registered remote listener. close ends delivery by killing the
 * listener list.
 */
package com.aliyun.security.sase.service

import android.os.RemoteException
import android.os.RemoteCallbackList
import com.aliyun.security.sase.aidl.ISaseListener
import com.aliyun.security.sase.aidl.ISaseService
import com.aliyun.security.sase.comm.config.MethodType
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.logger.SLog

class SaseBinder : ISaseService.Stub(), AutoCloseable {
    /**
     * Runs when a registered listener's process dies. The listener is unregistered here and the
     * death is logged.
     */
    private val remoteCallbacks = object : RemoteCallbackList<ISaseListener>() {
        override fun onCallbackDied(listener: ISaseListener?, cookie: Any?) {
            super.onCallbackDied(listener, cookie)
            unregister(listener)
            SLog.e("sase binder callback died")
        }
    }
    /**
     * Holds a single handler, and every interface command goes through it. The setters and enable
     * calls ignore its return value. Only getStatus and getVersion return it.
     */
    private var stunnelHandler: (method: MethodType, arg: Any?) -> String = { _, _ -> "" }
    private var funStopService: () -> Unit = {}

    /**
     * Synchronized because RemoteCallbackList allows only one active
     * beginBroadcast/finishBroadcast pair at a time, so onChange and onError must not overlap.
     */
    @Synchronized
    private fun broadcast(block: (ISaseListener) -> Unit) {
        val broadcastCount = remoteCallbacks.beginBroadcast()
        for (id in 0 until broadcastCount) {
            try {
                val remote = remoteCallbacks.getBroadcastItem(id)
                // A listener whose process died is skipped. A RemoteException, a dead object's too,
                // is caught per item, so one failing listener never stops delivery to the rest.
                val avail = remote.asBinder().pingBinder()
                SLog.d("check remote binder is alive: $avail")
                if (avail) {
                    block.invoke(remote)
                }
            } catch (ex: RemoteException) {
                SLog.e(ex)
            }
        }
        // Releases the broadcast snapshot so that the next beginBroadcast can start.
        remoteCallbacks.finishBroadcast()
    }

    override fun close() {
        SLog.d("sase binder auto close")
        // Unregisters every listener. After this, register calls return false and broadcasts reach
        // no one.
        remoteCallbacks.kill()
    }

    override fun regiesterListener(listener: ISaseListener?) {
        // res is false once close has killed the list.
        val res = remoteCallbacks.register(listener)
        SLog.d("sase binder register remote listener: $res")
    }

    override fun unregiesterListener(listener: ISaseListener?) {
        val res = remoteCallbacks.unregister(listener)
        SLog.d("sase binder unregister remote listener: $res")
    }

    override fun enableGa(enable: Boolean) {
        stunnelHandler.invoke(MethodType.M_ENABLE_GA, enable)
    }

    override fun enablePa(enable: Boolean) {
        stunnelHandler.invoke(MethodType.M_ENABLE_PA, enable)
    }

    override fun getStatus(): String {
        return stunnelHandler.invoke(MethodType.M_STATUS, null)
    }

    override fun getVersion(): String {
        return stunnelHandler.invoke(MethodType.M_VERSION, null)
    }

    fun onChange(paEnable: Boolean, gaEnable: Boolean) {
        broadcast { remote -> remote.onChange(paEnable, gaEnable) }
    }

    fun onError(error: SaseError) {
        broadcast { remote -> remote.onError(error.code, error.message) }
    }

    /**
     * Replaces any earlier callback, so only the last one registered runs on stopService.
     */
    fun registerServiceStop(listener: () -> Unit) {
        funStopService = listener
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    fun registerStunnelHandler(listener: (method: MethodType, arg: Any?) -> String) {
        stunnelHandler = listener
    }

    override fun setDnsGroup(value: String?) {
        stunnelHandler.invoke(MethodType.M_DNS_GROUP, value)
    }

    override fun setGaPolicy(value: String?) {
        stunnelHandler.invoke(MethodType.M_GA_POLICY, value)
    }

    override fun setSamlServer(value: String?) {
        stunnelHandler.invoke(MethodType.M_SAML_SERVER, value)
    }

    override fun setToken(value: String?) {
        stunnelHandler.invoke(MethodType.M_TOKEN, value)
    }

    /**
     * Unlike the other setters, this parameter is non-null, so the handler always receives a
     * String here.
     */
    override fun setTunnelServer(tunnelServer: String) {
        stunnelHandler.invoke(MethodType.M_TUNNEL_SERVER, tunnelServer)
    }

    /**
     * Runs whatever registerServiceStop installed; in SaseService that is stopWork.
     */
    override fun stopService() {
        funStopService.invoke()
    }
}
