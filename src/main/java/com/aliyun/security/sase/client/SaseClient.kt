/*
 * Keeps one process-wide client state for the SASE VPN service: login result, cached tunnel
 * status, the service intent, and the binding to that service. init must run first because it
 * creates the connection that almost every other method reads. onAttachToActivity then builds the
 * service intent, registers a VPN-permission launcher for ComponentActivity hosts, and binds.
 * onLogin works on a background thread: it trades a code for credentials, registers the device,
 * loads the network config, caches a status and sets the login flag. startService then checks that
 * flag and network, fills the intent and starts the foreground service once VPN permission is
 * granted.
 */
package com.aliyun.security.sase.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.aliyun.security.sase.AliyunSaseClient
import com.aliyun.security.sase.AliyunSaseOption
import com.aliyun.security.sase.AliyunSaseStatus
import com.aliyun.security.sase.AliyunSaseStatus.Latency
import com.aliyun.security.sase.AliyunSaseStatus.TunnelStat
import com.aliyun.security.sase.comm.config.KeyForStore
import com.aliyun.security.sase.comm.config.OtherFlag
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.config.ServiceConfig
import com.aliyun.security.sase.comm.config.ThreadName
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.logger.SLogLevel
import com.aliyun.security.sase.comm.logger.SLogMode
import com.aliyun.security.sase.comm.model.DeviceData
import com.aliyun.security.sase.comm.model.ServerError
import com.aliyun.security.sase.comm.model.StoreData
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.util.NetworkObserver
import com.aliyun.security.sase.comm.util.RsaCrypto
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.comm.util.UtilStorage
import com.aliyun.security.sase.comm.worker.WorkHandler
import com.aliyun.security.sase.comm.worker.WorkListener
import com.aliyun.security.sase.service.SaseService
import com.google.gson.Gson

internal object SaseClient {
    /**
     * Set to true only at the end of a successful onLogin thread and cleared by init and onLogout;
     * startService refuses to run while it is false.
     */
    private var isLogin = false
    /**
     * Holds what bindService last returned, so repeated attach or start calls skip a second bind,
     * and unbind is only tried while it is true.
     */
    private var isBind = false
    private var option = AliyunSaseOption()
    private var listener: AliyunSaseClient.SaseListener? = null
    /**
     * Status built at login from the PA server list; getStatus returns it whenever the live
     * service has nothing better to report.
     */
    private var status = AliyunSaseStatus()
    /**
     * Stays null until onAttachToActivity runs; bindService and startService dereference it with
     * !!, so calling them before attach throws.
     */
    private var intent: Intent? = null
    /**
     * Assigned in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var connection: SaseConnection
    /**
     * Non-null only when the attached activity is a ComponentActivity; otherwise startService uses
     * the older VpnService.prepare flow.
     */
    private var launcher: ActivityResultLauncher<Void?>? = null
    /**
     * Filled by onLogin and passed to the service as intent extras, together with token.
     */
    private var corp = ""
    private var token = ""

    private fun createIntent(activity: Activity) {
        intent = Intent(activity, SaseService::class.java).apply {
            action = ServiceConfig.SERVICE_ACTION
        }
    }

    /**
     * Writes onto the shared intent in place and does nothing if attach has not created it; each
     * key is overwritten, so the latest startService arguments replace earlier ones.
     */
    private fun applyIntent(activity: Activity, paEnable: Boolean = false,
                            gaEnable: Boolean = false, dnsGroup: String, tunnelServer: String) {
        intent?.run {
            putExtra(ServiceConfig.KEY_NTF_CLAZZ, activity.javaClass)
            putExtra(ServiceConfig.KEY_ENABLE_PA, paEnable)
            putExtra(ServiceConfig.KEY_ENABLE_GA, gaEnable)
            putExtra(ServiceConfig.KEY_CONF_DNS_GROUP, dnsGroup)
            putExtra(ServiceConfig.KEY_CONF_TUNNEL_SERVER, tunnelServer)
            putExtra(ServiceConfig.KEY_CONF_CORP, corp)
            putExtra(ServiceConfig.KEY_CONF_TOKEN, token)
            putExtra(ServiceConfig.KEY_NTF_ICON, option.ntyIconId)
            putExtra(ServiceConfig.KEY_NTF_TITLE, option.ntyTitleId)
            putExtra(ServiceConfig.KEY_NTF_TEXT, option.ntyTextId)
            putExtra(ServiceConfig.KEY_CONF_INTERVAL, option.interval)
            putExtra(ServiceConfig.KEY_CONF_SAML_SERVER, option.samlServer)
        }
    }

    private fun bindService(activity: Activity) {
        if (isBind) {
            SLog.d("ignore bind service")
            return
        }
        // BIND_AUTO_CREATE creates the service if it is not running; on failure isBind stays
        // false, so the next attach or start tries again.
        isBind = activity.bindService(intent!!, connection, Context.BIND_AUTO_CREATE)
        if (!isBind) {
            listener?.onServiceError(SaseError.CErrorBindFailed.code, SaseError.CErrorBindFailed.message)
        }
        SLog.d("bind service status: $isBind")
    }

    /**
     * AndroidX throws if registerForActivityResult is called after the activity has reached
     * STARTED, so this must run early in the activity lifecycle. The intent is created first
     * because bindService needs it.
     */
    fun onAttachToActivity(activity: Activity) {
        SLog.d("sase client attach to activity ")
        createIntent(activity)
        if (activity is ComponentActivity) {
            // The contract result is a Boolean: true starts the foreground service with the
            // current intent; false is reported as missing VPN permission.
            launcher = activity.registerForActivityResult(SaseContract()) {
                if (it) {
                    ContextCompat.startForegroundService(activity, intent!!)
                    SLog.d("start foreground service success")
                } else {
                    listener?.onServiceError(SaseError.CErrorNoVpnPms.code, SaseError.CErrorNoVpnPms.message)
                    SLog.e("start foreground service failed, permission denied")
                }
            }
        }
        bindService(activity)
    }

    /**
     * isBind is cleared even when unbind throws, so a later attach binds again.
     */
    fun onDetachFromActivity(activity: Activity) {
        if (isBind) {
            SLog.d("sase client detach from activity unbindService")
            try {
                activity.unbindService( connection)
            } catch (e: Exception) {
                SLog.e("detach from activity error", e)
            }
        }
        isBind = false
    }

    /**
     * Returns true when the permission launcher was fired or the service was started. It returns
     * false when not logged in, when offline, or when the legacy permission dialog was shown; in
     * that last case nothing is started, and the caller must start again after the activity result
     * for REQUEST_CODE.
     */
    fun startService(activity: Activity, paEnable: Boolean = false,
                     gaEnable: Boolean = false, dnsGroup: String = "", tunnelServer: String = ""): Boolean {
        SLog.d("sase client start service")
        if (!isLogin) {
            SLog.e("must login to start the service")
            listener?.onServiceError(SaseError.CErrorLoginFirst.code, SaseError.CErrorLoginFirst.message)
            return false
        }
        if (!NetworkObserver.isNetConnection(activity)) {
            SLog.e("network not connection")
            listener?.onServiceError(SaseError.SErrorNetwork.code, SaseError.SErrorNetwork.message)
            return false
        }
        // Extras are applied before binding so an auto-created service receives this call's
        // settings.
        applyIntent(activity, paEnable, gaEnable, dnsGroup, tunnelServer)
        bindService(activity)
        if (null != launcher) {
            SLog.d("component activity result launch")
            launcher?.launch(null)
        } else {
            // Without an activity result launcher, ask for the VPN permission the old way
            val vpnIntent: Intent? = VpnService.prepare(activity)
            if (null != vpnIntent) {
                activity.startActivityForResult(vpnIntent, ServiceConfig.REQUEST_CODE)
                return false
            }
            // VpnService.prepare returned null, meaning permission is already granted, so the
            // service starts at once.
            ContextCompat.startForegroundService(activity, intent!!)
        }
        return true
    }

    fun stopService(context: Context) {
        SLog.d("sase client stop service")
        // Unbinding a connection that is not bound throws, hence the check.
        if (isBind) {
            SLog.d("sase client unbindService")
            context.unbindService(connection)
            // Runs only while bound, because the connection is what carries the stop request to
            // the service.
            connection.stopService()
        }
        // Runs whenever an intent exists, so the service is stopped even if the binding was
        // already gone.
        intent?.run {
            SLog.d("sase client stopService")
            context.stopService(intent)
        }
        isBind = false
    }

    /**
     * The HTTP client and option always take the new server, so it also reaches the next
     * startService through the extras; the return value tells whether the running service was
     * updated too.
     */
    fun setSamlServer(samlServer: String): Boolean {
        XHttpClient.init(onlineSamlUrl = samlServer)
        option.samlServer = samlServer
        if (connection.connected) {
            connection.setSamlServer(samlServer)
        }
        return connection.connected
    }

    fun getVersion(): String {
        // Returns an empty string while no service is connected.
        return if (connection.connected) connection.version else ""
    }

    /**
     * Like enablePa, setGaPolicy, setDnsGroup and setTunnelServer, this only forwards while
     * connected and stores nothing locally. A false result means the value was dropped.
     */
    fun enableGa(enable: Boolean): Boolean {
        if (connection.connected) {
            connection.enableGa(enable)
        }
        return connection.connected
    }

    fun enablePa(enable: Boolean): Boolean {
        if (connection.connected) {
            connection.enablePa(enable)
        }
        return connection.connected
    }

    /**
     * Only the host name is filled in; the context is not read.
     */
    fun getDevice(context: Context): String {
        val device = DeviceData().also {
            it.hostName = UtilDevice.hostName
        }
        return Gson().toJson(device)
    }

    /**
     * Storage is initialised first because the reads below depend on it; keys that are missing
     * come back as "" or 0.
     */
    fun getStorage(context: Context): String {
        UtilStorage.init(context)
        val store = StoreData().apply {
            devTag = UtilDevice.getDevTag(context)
            nacSsidHash = UtilStorage.getString(KeyForStore.KEY_STORE_NAC_CA_SSID, "")
            nacPk12Md5 = UtilStorage.getString(KeyForStore.KEY_STORE_NAC_PK12_MD5, "")
            nacPk12Expired = UtilStorage.getLong(KeyForStore.KEY_STORE_NAC_PK12_EXPIRED, 0)
        }
        return Gson().toJson(store)
    }

    /**
     * WorkHandler always gets the new token, but the local copy passed to a later startService
     * changes only while connected.
     */
    fun setToken(token: String): Boolean {
        WorkHandler.updateToken(ProcessType.CLIENT, token)
        if (connection.connected) {
            connection.setToken(token)
            this.token = token
        }
        return connection.connected
    }

    fun setGaPolicy(gaPolicy: String): Boolean {
        if (connection.connected) {
            connection.setGaPolicy(gaPolicy)
        }
        return connection.connected
    }

    fun setDnsGroup(dnsGroup: String): Boolean {
        if (connection.connected) {
            connection.setDnsGroup(dnsGroup)
        }
        return connection.connected
    }

    fun setTunnelServer(tunnelServer: String): Boolean {
        if (connection.connected) {
            connection.setTunnelServer(tunnelServer)
        }
        return connection.connected
    }

    /**
     * True when either tunnel flag is set in whatever getStatus returns, including the cached
     * login status.
     */
    fun isConnected(): Boolean {
        val status = getStatus()
        return status.paEnable ||  status.gaEnable
    }

    /**
     * Reads live status only while connected and bound. If the service reports STUNNEL_NOT_STARTED
     * or "", or JSON with both paEnable and gaEnable false, the cached login status (with its
     * server list) is returned instead. A parse or call exception yields a fresh empty status, not
     * the cache.
     */
    fun getStatus(): AliyunSaseStatus {
        var status = AliyunSaseStatus()
        if (connection.connected && isBind) {
            try {
                val statusStr = connection.status
                if (OtherFlag.STUNNEL_NOT_STARTED != statusStr && "" != statusStr) {
                    status = Gson().fromJson(statusStr, AliyunSaseStatus::class.java)
                    // Fall back to the status cached at login while no tunnel is enabled
                    if (!status.paEnable && !status.gaEnable) {
                        status =  SaseClient.status
                    }
                } else {
                    status =  SaseClient.status
                }
            } catch (e: Exception) {
                SLog.e( "get status error", e)
                status = AliyunSaseStatus()
            }
        } else {
            status =  SaseClient.status
        }
        return status
    }

    /**
     * The listener is also handed to the connection, so errors raised on the service side reach
     * the same callback.
     */
    fun registerListener(listener: AliyunSaseClient.SaseListener) {
        SaseClient.listener = listener
        connection.registerListener(SaseClient.listener)
    }

    fun unregisterListener() {
        listener = null
        connection.unregisterListener()
    }

    /**
     * Accepts either a non-empty code, or both corp and token non-empty; the return value only
     * says the login thread was started. Failures arrive later through onServiceError, each ending
     * the thread before isLogin is set.
     */
    fun onLogin(context: Context, code: String?, corp: String, token: String): Boolean {
        SLog.d("sase client on login")
        if ((null != code && code.isNotEmpty())
            || (corp.isNotEmpty() && token.isNotEmpty())) {
            Thread({
                // Set first so the corp/token path works directly; the code path overwrites them
                // with the server's answer.
                this.corp = corp
                this.token = token
                // A login code is exchanged for the corp name and user token
                if (null != code && code.isNotEmpty()) {
                    val userTokenRsp = XHttpClient.userToken(code, UtilDevice.getDevTag(context))
                    if (0 != userTokenRsp.code) {
                        listener?.onServiceError(SaseError.CErrorUserToken.code, ServerError(userTokenRsp.code,
                            userTokenRsp.message).toJson())
                        return@Thread
                    } else {
                        // Null names become "", which the emptiness check right below turns into
                        // CErrorParamInvalid.
                        this.corp = userTokenRsp.corpName ?: ""
                        this.token = userTokenRsp.userToken ?: ""
                    }
                }
                if (this.token.isEmpty() || this.corp.isEmpty()) {
                    listener?.onServiceError(SaseError.CErrorParamInvalid.code, SaseError.CErrorParamInvalid.message)
                    return@Thread
                }
                // The prefix is added at most once: "abc" becomes TOKEN_PREFIX + "abc", while a
                // token that already starts with it is kept as is.
                if (!this.token.startsWith(OtherFlag.TOKEN_PREFIX)) {
                    this.token = OtherFlag.TOKEN_PREFIX + this.token
                }
                // The device public key is sent at registration; signToken and decryptSecret use
                // the matching private key.
                val publicKey = UtilDevice.getRsaPubKeyB64()
                val hostName = UtilDevice.hostName
                val devTag = UtilDevice.getDevTag(context)
                val registerRsp =  XHttpClient.registerDevice(this.corp, this.token,
                    devTag, hostName, publicKey)
                if (!registerRsp.success) {
                    // The response data is forwarded only for the SErrorRegisteredD code; other
                    // registration errors carry an empty payload.
                    val errorData = if (registerRsp.code == SaseError.SErrorRegisteredD.code) registerRsp.data else ""
                    listener?.onServiceError(SaseError.CErrorDeviceRegister.code, ServerError(registerRsp.code, errorData).toJson())
                    return@Thread
                }

                val status = AliyunSaseStatus()
                val netConfigRsp = XHttpClient.netConfig(this.corp, this.token ,devTag)
                if (!netConfigRsp.success) {
                    listener?.onServiceError(netConfigRsp.code, netConfigRsp.message ?: "")
                    return@Thread
                }
                // Only an explicit false fails here; missing data or a null authed flag passes
                // through.
                if (false == netConfigRsp.data?.authed) {
                    listener?.onServiceError(SaseError.CErrorAuthFailed.code, SaseError.CErrorAuthFailed.message)
                    return@Thread
                }
                // The cache is replaced only when paServerList is present. For example, two
                // servers give one TunnelStat holding two Latency entries; with no list, the
                // previous cached status stays.
                netConfigRsp.data?.run {
                    this.paServerList?.run {
                        val latencyList = ArrayList<Latency>()
                        for (server in this) {
                            val latency = Latency()
                            latency.zone = server.zone
                            latency.zoneCn = server.zoneCn
                            latency.zoneEn = server.zoneEn
                            latency.server = server.address
                            latencyList.add(latency)
                        }
                        val tunnelStat = TunnelStat()
                        tunnelStat.latency = latencyList
                        status.tunnelStats.add(tunnelStat)
                        SaseClient.status = status
                        SLog.d("sase status in login: ${Gson().toJson(SaseClient.status)}")
                    }
                }

                // Login counts as done before WorkHandler registration; errors from WorkHandler
                // are passed straight to the listener.
                isLogin = true
                WorkHandler.registerClient(context, this.corp, this.token, option.interval, object : WorkListener<Void?> {
                    override fun onResult(error: SaseError, v: Void?) {
                        listener?.onServiceError(error.code, error.message)
                    }
                }, SaseClient)
            }, ThreadName.CLIENT_INIT).start()
            // Returns while the thread is still running.
            return true
        }
        listener?.onServiceError(SaseError.CErrorParamInvalid.code, SaseError.CErrorParamInvalid.message)
        return false
    }

    /**
     * Clears the login flag and cached status before stopping the service; corp and token remain
     * until the next init or login.
     */
    fun onLogout(context: Context) {
        SLog.d("sase client on logout")
        isLogin = false
        status = AliyunSaseStatus()
        WorkHandler.unregisterClient()
        stopService(context)
    }

    /**
     * Signs with SHA-256 and the device's RSA private key, the pair whose public half was sent by
     * onLogin.
     */
    fun signToken(token: String): String {
        return RsaCrypto.signSha256WithRsa(token, UtilDevice.getRsaPriKey())
    }

    fun decryptSecret(secret: String): String {
        return RsaCrypto.rsaDecrypt(secret, UtilDevice.getRsaPriKey())
    }

    /**
     * Validates the option first, then sets up logging and storage, since the storage writes below
     * need it. All session state is reset, and a new connection is created.
     */
    fun init(context: Context, option: AliyunSaseOption) {
        option.checkout()
        SLog.init(context.applicationContext, ProcessType.CLIENT,
            if (option.debug) SLogMode.SLogModeDebug else SLogMode.SLogModeRelease)
        UtilStorage.init(context.applicationContext)
        // The online flag comes from the option's environment; setSamlServer can later change the
        // SAML server.
        XHttpClient.init(AliyunSaseOption.Env.ONLINE == option.env, option.samlServer)
        UtilStorage.putBoolean(KeyForStore.KEY_STORE_OPTION_DEBUG, option.debug)
        UtilStorage.putBoolean(KeyForStore.KEY_STORE_OPTION_ONLINE, AliyunSaseOption.Env.ONLINE == option.env)
        corp = ""
        token = ""
        SaseClient.option = option
        isLogin = false
        isBind = false
        intent = null
        connection = SaseConnection()
        SLog.d("sase client init: $option")
        SLog.d(">> sdk_version: ${ServiceConfig.SDK_VERSION}")
        SLog.d(">> app_version: ${UtilDevice.getAppVersion(context)}")
        SLog.d(">> sys_version: ${UtilDevice.devVersion}")
    }

    fun getLogPth(context: Context): String {
        return SLog.getPath(context)
    }

    /**
     * Levels are matched against SLogLevel ordinals: SLogDebug's ordinal goes to debug, and every
     * other value, including unknown numbers, goes to error.
     */
    fun log(level: Int, tag: String, message: String) {
        if (SLogLevel.SLogDebug.ordinal == level) {
            SLog.debug(tag, message)
        } else if (SLogLevel.SLogError.ordinal == level) {
            SLog.error(tag, message)
        } else {
            SLog.error(tag, message)
        }
    }

}
