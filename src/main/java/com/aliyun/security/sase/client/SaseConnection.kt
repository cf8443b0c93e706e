/*
 * Keeps one binding to a remote service. On connect it resolves the interface, registers its own
 * callback stub and links to binder death, and only then marks itself connected. Remote callbacks
 * are relayed to whichever client listener is currently set. A disconnect, whether reported by the
 * system or through binder death, drops the service and reports both features off. Command methods
 * forward to the service and do nothing while none is held.
 */
package com.aliyun.security.sase.client

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.aliyun.security.sase.AliyunSaseClient
import com.aliyun.security.sase.aidl.ISaseListener
import com.aliyun.security.sase.aidl.ISaseService
import com.aliyun.security.sase.comm.logger.SLog

internal class SaseConnection : ServiceConnection, IBinder.DeathRecipient {

    /**
     * One stub instance for the object's lifetime, so the object that was registered is the same
     * one passed on unregistration.
     */
    private var iListener: ISaseListener =
        object : ISaseListener.Stub() {
            override fun onChange(paEnable: Boolean, gaEnable: Boolean) {
                SLog.d("sase connection onChange: $paEnable, $gaEnable")
                // The listener is read at callback time, so replacing or clearing it takes effect
                // immediately; with none set the event is only logged.
                val listener = cListener ?: run {
                    SLog.e("client listener not found")
                    return
                }
               listener.onServiceChange(paEnable, gaEnable)
            }

            override fun onError(code: Int, message: String?) {
                SLog.d("sase connection onError: $code, $message")
                val listener = cListener ?: run {
                    SLog.e("client listener not found")
                    return
                }
                // A null message from the remote side reaches the listener as an empty string.
                listener.onServiceError(code, message ?: "")
            }
        }
    private var iService: ISaseService? = null
    private var iBinder: IBinder? = null
    private var cListener: AliyunSaseClient.SaseListener? = null
    /**
     * Becomes true only after both registration and death linking succeed; if either throws, it
     * stays false and teardown later returns early.
     */
    var connected: Boolean = false

    /**
     * This and status fall back to an empty string while no service is held.
     */
    val version
        get() = iService?.version ?: ""

    val status
        get() = iService?.status ?: ""

    fun registerListener(listener: AliyunSaseClient.SaseListener?) {
        cListener = listener
    }

    fun unregisterListener() {
        cListener = null
    }

    // When the binder has died, the remote side can no longer be unregistered from
    private fun disconnected(binderDied: Boolean = false) {
        SLog.d("binder disconnected $binderDied, $connected")
        // Teardown acts only once, whichever of binder death or onServiceDisconnected arrives
        // first.
        if (!connected) return
        try {
            if (!binderDied) {
                iService?.unregiesterListener(iListener)
                iBinder?.unlinkToDeath(this, 0)
            }
            connected = false
            iService = null
            // Tells the client both features are off, so its view matches the lost connection.
            cListener?.onServiceChange(false, false)
        } catch (e: Exception) {
            SLog.e("disconnected service error", e)
        }
    }

    override fun binderDied() {
        SLog.d("sase connection binderDied")
        disconnected(true)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        SLog.d("sase connection onServiceConnected: $name")
        iBinder = binder
        // For a null binder this yields null, so the safe calls below do nothing and connected
        // stays false.
        iService = ISaseService.Stub.asInterface(binder)
        try {
            iService?.regiesterListener(iListener)
            iBinder?.linkToDeath(this, 0)
            connected = true
        } catch (e: Exception) {
            SLog.e("connected service error", e)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        SLog.d("sase connection onServiceDisconnected")
        disconnected()
    }

    /**
     * While no service is held the call is silently ignored; remote exceptions reach the caller.
     */
    fun setToken(token: String) {
        iService?.setToken(token)
    }

    fun setGaPolicy(gaPolicy: String) {
        iService?.setGaPolicy(gaPolicy)
    }

    fun enablePa(enable: Boolean) {
        iService?.enablePa(enable)
    }

    fun enableGa(enable: Boolean) {
        iService?.enableGa(enable)
    }

    fun setTunnelServer(tunnelServer: String) {
        iService?.setTunnelServer(tunnelServer)
    }

    fun setSamlServer(samlServer: String) {
        iService?.setSamlServer(samlServer)
    }

    fun setDnsGroup(dnsServer: String) {
        iService?.setDnsGroup(dnsServer)
    }

    fun stopService() {
        iService?.stopService()
    }
}
