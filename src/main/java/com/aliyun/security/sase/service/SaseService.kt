/*
 * Runs the SASE tunnel as an Android VPN service. onCreate sets up storage, logging, native
 * logging and the HTTP environment, and connects the binder's stop command to stopWork. A start
 * command hands its intent to startWork, which reads the configuration extras, enters the
 * foreground, builds the VPN interface and starts SaseStunnel with the binder and the tun fd.
 * stopWork undoes this in reverse order. startWork and stopWork are synchronized, and isStarted
 * ensures each one acts only once per run. onBind gives the system its VPN binder and gives
 * clients the SaseBinder.
 */
package com.aliyun.security.sase.service

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.aliyun.security.sase.comm.config.KeyForStore
import com.aliyun.security.sase.comm.config.LogFileName
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.config.ServiceConfig
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.logger.SLogMode
import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.TunnelServer
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.comm.util.UtilStorage
import com.aliyun.security.sase.comm.util.UtilWidget
import com.aliyun.security.sase.service.jni.JniBridge
import com.google.gson.Gson
import java.io.File

class SaseService : VpnService() {
    /**
     * One binder for the whole service lifetime: clients get it from onBind, and SaseStunnel
     * receives it to push events.
     */
    private var binder = SaseBinder()
    private var isStarted = false
    private var fileDescriptor: ParcelFileDescriptor? = null

    @Synchronized
    private fun startWork(intent: Intent) {
        if (isStarted) {
            SLog.d("sase service already stared")
            return
        }

        // Precondition: the intent must carry a Class under KEY_NTF_CLAZZ, because a missing or
        // different value makes this cast throw.
        val appMainCls = intent.getSerializableExtra(ServiceConfig.KEY_NTF_CLAZZ) as Class<*>
        startForeground(1, UtilWidget.buildNotification(this, appMainCls))     // start vpn foreground service
        // The result is dereferenced with !! when SaseStunnel starts, so a null interface throws
        // there, before isStarted is set.
        fileDescriptor = UtilWidget.buildVpn(this)                            // build a vpn for tun2sock

        // truely start here
        val corp = intent.getStringExtra(ServiceConfig.KEY_CONF_CORP) ?: ""
        val token = intent.getStringExtra(ServiceConfig.KEY_CONF_TOKEN) ?: ""
        val isPaEnable = intent.getBooleanExtra(ServiceConfig.KEY_ENABLE_PA, false)
        val isGaEnable = intent.getBooleanExtra(ServiceConfig.KEY_ENABLE_GA, false)
        // When the extra is absent the value is 1 * 60 = 60.
        val gaInterval = intent.getIntExtra(ServiceConfig.KEY_CONF_INTERVAL, 1 * 60)
        val samlServer = intent.getStringExtra(ServiceConfig.KEY_CONF_SAML_SERVER) ?: ""

        val dnsGroupJson = intent.getStringExtra(ServiceConfig.KEY_CONF_DNS_GROUP)
        // A missing extra passes null through. Malformed JSON makes Gson throw, which aborts the
        // start with isStarted still false.
        val dnsGroup = if (null != dnsGroupJson) Gson().fromJson(dnsGroupJson, DnsGroup::class.java) else null

        val tunnelJson = intent.getStringExtra(ServiceConfig.KEY_CONF_TUNNEL_SERVER)
        val tunnelServer = if (null != tunnelJson) Gson().fromJson(tunnelJson, TunnelServer::class.java) else null

        // An empty value keeps the URLs chosen by XHttpClient.init(online) in onCreate.
        if (samlServer.isNotEmpty()) {
            XHttpClient.init(onlineSamlUrl = samlServer)
        }

        SaseStunnel.start(this, binder, fileDescriptor!!.fd, corp, token, isPaEnable, isGaEnable, gaInterval, dnsGroup, tunnelServer)
        // Set only after SaseStunnel.start returns, so a start that throws can be attempted again.
        isStarted = true
    }

    @Synchronized
    private fun stopWork() {
        SLog.d("stop all sase service work")
        if (!isStarted) {
            SLog.d("sase service already stop")
            return
        }

        // step1: stop the stunnel
        SaseStunnel.close()

        // step2: stop vpn fd
        SLog.d("close vpn service fd")
        fileDescriptor?.close()

        // step3: stop vpn foreground service
        stopForeground(true)
        // Reset so that a later start command runs startWork again.
        isStarted = false
    }

    override fun onBind(intent: Intent): IBinder? {
        SLog.d("sase service onBind: ${intent.action}, $binder")
        // "android.net.VpnService" is the action the system binds with, and the base class returns
        // the system VPN binder for it. Any other action gets null.
        when (intent.action) {
            "android.net.VpnService" -> return super.onBind(intent)
            ServiceConfig.SERVICE_ACTION -> return binder
        }
        return null
    }

    override fun onCreate() {
        super.onCreate()
        SLog.d("sase service onCreate")

        // init cache
        UtilStorage.init(this)

        // init log first
        val debug = UtilStorage.getBoolean(KeyForStore.KEY_STORE_OPTION_DEBUG, false)
        SLog.init(this, ProcessType.SERVICE, if (debug) SLogMode.SLogModeDebug else SLogMode.SLogModeRelease)
        val logPath = File(SLog.getPath(this), LogFileName.TUN2SOCK).absolutePath
        JniBridge.logInit(logPath)

        // pick env first
        val online = UtilStorage.getBoolean(KeyForStore.KEY_STORE_OPTION_ONLINE, true)
        // Online defaults to true when nothing is stored.
        XHttpClient.init(online)
        SLog.d("provider start mode debug:$debug, online:$online")

        // init binder
        binder.registerServiceStop { stopWork() }

        // log versions
        SLog.d("sase service create end")
        SLog.d(">> sdk_version: ${ServiceConfig.SDK_VERSION}")
        SLog.d(">> app_version: ${UtilDevice.getAppVersion(this)}")
        SLog.d(">> sys_version: ${UtilDevice.devVersion}")
        SLog.d(">> tun_version: ${JniBridge.getVersion()}")
    }

    override fun onDestroy() {
        SLog.d("sase service onDestroy")
        // The work stops before the binder is killed, so SaseStunnel.close runs while listeners
        // are still registered.
        stopWork()
        binder.close()
        super.onDestroy()
    }

    override fun onRevoke() {
        super.onRevoke()
        SLog.d("sase service onRevoke")
        // Only the tunnel work stops here; the service itself keeps running.
        stopWork()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SLog.d("sase service onStartCommand: $isStarted, $flags, $startId")
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it. The isStarted check is repeated inside startWork under the lock.
        if (null == intent) {
            return START_NOT_STICKY
        }
        if (isStarted) {
            return START_NOT_STICKY
        }
        startWork(intent)
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        SLog.d("sase service onUnbind")
        return super.onUnbind(intent)
    }
}
