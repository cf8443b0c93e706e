/*
 * Runs a network-access enrollment that ends with the device joining an EAP-TLS enterprise Wi-Fi
 * network. connectNac stores the credentials in this object's fields, starts a worker thread and
 * returns a callback that the activity must feed its permission results into. On that thread, four
 * steps run in order and stop at the first one that returns false: check the environment, download
 * the certificates, configure the networks, then connect. Progress and failures are reported as
 * NacStep and NacError ordinals. A broadcast receiver, registered only while the thread runs,
 * fills the scan list that the connect step waits on. removeNac clears the stored enrollment
 * values and removes configured networks.
 */
package com.aliyun.security.sase.client.nac

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.aliyun.security.sase.comm.config.KeyForStore
import com.aliyun.security.sase.comm.config.OtherFlag
import com.aliyun.security.sase.comm.config.ThreadName
import com.aliyun.security.sase.comm.extension.md5
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.model.WifiConfig
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.network.model.RspNacConfig
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.comm.util.UtilStorage
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every field lives in this singleton, so a new connectNac call overwrites the state of any
 * earlier run.
 */
@SuppressLint("MissingPermission", "StaticFieldLeak")
object SaseClientNac {
    const val kPmsLocation = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * The same code is passed to requestPermissions and matched by the callback that connectNac
     * returns; results carrying any other code are ignored.
     */
    private const val kPmsReqCode = 5211
    /**
     * These lateinit fields are assigned by connectNac before its thread starts, and reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var certUrl: String
    private lateinit var wifiManager: WifiManager

    /**
     * Maps each SSID to the network id returned by OperatorBeforeQ.updateWifiConfig; step3
     * replaces it and step4 walks it in order.
     */
    private var wifiListAuto = mapOf<String, Int>()
    private var wifiListDown = mutableListOf<WifiConfig>()
    /**
     * A copy-on-write list because the receiver rewrites it on the main thread while step4 reads
     * it on the worker thread.
     */
    private var wifiListScan: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Filled by step2 and consumed by step3 to build the enterprise configuration.
     */
    private var caCert: X509Certificate? = null
    private var pk12PKey: PrivateKey? = null
    private var pk12CN: String? = null
    private var pk12Cert: X509Certificate? = null
    private lateinit var corp: String
    private lateinit var token: String
    private lateinit var username: String

    /**
     * Splits the RFC 2253 subject name on every comma and returns the text after the first "CN="
     * part; "CN=dev01,O=corp" yields "dev01", and a name with no CN part is returned whole.
     */
    private fun getCertCN(cert: X509Certificate): String {
        var res = cert.subjectX500Principal.name
        res.split(",").forEach {
            if (it.startsWith("CN=")) {
                res = it.substring(3)
                return res
            }
        }
        return res
    }

    /**
     * Null means a permission request is still pending; a non-null value is set either by step1 or
     * by the returned callback.
     */
    var hasPermission: Int? = null

    private val wifiScanReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceive(context: Context, intent: Intent?) {
            // Scan results are not read unless coarse location is granted, and the list is left
            // untouched in that case.
            if (
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // This is null when the intent is null; only an explicit false skips the update, so a
            // null value still refreshes the list.
            val isSuccess = intent?.getBooleanExtra(
                WifiManager.EXTRA_RESULTS_UPDATED, false
            )
            SLog.d("scan wifi receiver state: $isSuccess")
            if (isSuccess == false) {
                return
            }
            // Several access points can share one SSID, so the list is rebuilt without duplicates.
            wifiListScan.clear()
            val list = wifiManager.scanResults
            list.forEach {
                if (!wifiListScan.contains(it.SSID)) {
                    wifiListScan.add(it.SSID)
                }
            }
            SLog.d("scan wifi list on broadcast: $wifiListScan")
        }
    }

    /**
     * Blocks the worker thread with sleeps, so it must never run on the main thread. The
     * permission outcome is left in hasPermission and is checked in step4, not here.
     */
    private fun step1checkEnv(
        activity: Activity, step: (Int) -> Unit, error: (Int) -> Unit
    ): Boolean {
        step(NacStep.CheckSystem.ordinal)
        Thread.sleep(500)

        step(NacStep.CheckPms.ordinal)
        if (ContextCompat.checkSelfPermission(
                activity, kPmsLocation
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Resetting to null makes the loop below wait for the answer to this request rather
            // than for a stale value.
            hasPermission = null // this request waits for its own answer
            ActivityCompat.requestPermissions(activity, arrayOf(kPmsLocation), kPmsReqCode)
            // 等待用户授权
            var counter = 0
            // Polls every 500 ms until the callback sets hasPermission.
            while (true) {
                Thread.sleep(500)
                if (hasPermission != null || counter == Int.MAX_VALUE) {
                    break
                }
                counter++
            }
        } else {
            hasPermission = PackageManager.PERMISSION_GRANTED
        }

        step(NacStep.CheckWifi.ordinal)
        Thread.sleep(500)
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }

        return true
    }

    /**
     * Fetches the enrollment data with the stored URL, corp and token, then parses the
     * certificates and persists their fingerprint data.
     */
    private fun step2certDownload(
        activity: Activity, step: (Int) -> Unit, error: (Int) -> Unit
    ): Boolean {
        step(NacStep.DownCert.ordinal)
        val tag = UtilDevice.getDevTag(activity)
        val name = UtilDevice.hostName
        val resp = XHttpClient.nacConfig(
            certUrl, corp, token, tag, name
        )
        if (!resp.success) {
            error(resp.code)
            return false
        }

        // The downloaded list is replaced only when the server sends wifiConfig, and only entries
        // with status 1 are kept.
        if (resp.data!!.wifiConfig != null) {
            wifiListDown.clear()
            resp.data!!.wifiConfig?.forEach {
                if (it.status == 1) {
                    wifiListDown.add(it)
                }
            }
        }

        val certCaBytes = Base64.decode(resp.data!!.caCert, Base64.DEFAULT)
        caCert = CertificateFactory.getInstance("X.509").generateCertificate(
            ByteArrayInputStream(certCaBytes)
        ) as X509Certificate

        val password = resp.data!!.clientP12Pwd
        val certPk12Bytes = Base64.decode(resp.data!!.clientP12, Base64.DEFAULT)
        val inputStream = ByteArrayInputStream(certPk12Bytes)

        SLog.d("cert pwd: ***, wifi config: ${wifiListDown}")
        val keyStore = KeyStore.getInstance("pkcs12")
        // A null password becomes a null char array for both load and getKey.
        keyStore.load(inputStream, password?.toCharArray())

        val aliases = keyStore.aliases()
        // Each alias overwrites the three fields, so the last entry in the store supplies the
        // certificate, CN and key.
        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            pk12Cert = keyStore.getCertificate(alias) as X509Certificate
            pk12CN = getCertCN(pk12Cert!!)
            pk12PKey = keyStore.getKey(alias, password?.toCharArray()) as PrivateKey
        }

        SLog.d("download cert cn: $pk12CN")
        // Stores the MD5 of the Base64 p12 text, the expiry from notAfter in epoch milliseconds
        // and, when present, ssidHash.
        if (caCert != null && pk12Cert != null) {
            var md5 = ""
            resp.data!!.clientP12?.let {
                md5 = it.md5()
            }
            val expired = pk12Cert!!.notAfter.time
            UtilStorage.putLong(KeyForStore.KEY_STORE_NAC_PK12_EXPIRED, expired)
            UtilStorage.putString(KeyForStore.KEY_STORE_NAC_PK12_MD5, md5)

            resp.data!!.ssidHash?.let {
                UtilStorage.putString(KeyForStore.KEY_STORE_NAC_CA_SSID, it)
            }
            SLog.d("save nac config: $md5, $expired, ${resp.data!!.ssidHash}")
        }

        // An empty network list fails the run with Empty even though the certificates were already
        // stored.
        if (wifiListDown.isEmpty()) {
            error(NacError.Empty.ordinal)
            return false
        }

        return true
    }

    /**
     * Builds one EAP-TLS configuration that uses the client certificate's CN as the identity and
     * applies it to every downloaded network.
     */
    private fun step3wifiConfig(
        activity: Activity, step: (Int) -> Unit, error: (Int) -> Unit
    ): Boolean {
        step(NacStep.UpdateWifi.ordinal)
        val config = WifiEnterpriseConfig()
        config.caCertificate = caCert

        // API 29 and later take a certificate chain. Older releases use the single-certificate
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            config.setClientKeyEntryWithCertificateChain(
                pk12PKey, arrayOf(pk12Cert)
            )
        } else {
            @Suppress("DEPRECATION")
            config.setClientKeyEntry(pk12PKey, pk12Cert)
        }

        config.eapMethod = WifiEnterpriseConfig.Eap.TLS
        config.phase2Method = WifiEnterpriseConfig.Phase2.NONE
        config.anonymousIdentity = null
        config.password = null
        config.identity = pk12CN

        // domainSuffixMatch exists only from API 24, so it is set only above M; the server
        // certificate's domain must then end in this suffix.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            config.domainSuffixMatch = "sase.local"
        }

        val (failList, autoList) = OperatorBeforeQ.updateWifiConfig(
            activity, config, wifiListDown
        )
        SLog.d("fail join wifi list：$failList")
        SLog.d("auto join wifi list: $autoList")
        // An error is reported only when every downloaded network failed. Otherwise the new map
        // replaces the auto-join map.
        if (failList.isEmpty() || failList.size != wifiListDown.size) {
            // With 3 downloaded networks, 3 failures report Remove, while 2 failures still succeed
            // with the remaining auto map.
            wifiListAuto = autoList
            return true
        }

        error(NacError.Remove.ordinal)
        return false
    }

    /**
     * Needs a granted permission, then waits for scan results and joins the first auto-configured
     * network that is both in range and accepts the connection.
     */
    private fun step4wifiConnect(
        activity: Activity, step: (Int) -> Unit, error: (Int) -> Unit
    ): Boolean {
        step(NacStep.ConnectWifi.ordinal)
        if (hasPermission == null || hasPermission != PackageManager.PERMISSION_GRANTED) {
            error(NacError.Permission.ordinal)
            return false
        }

        // The list is checked at the start of each of 11 passes with a 500 ms sleep after each
        // empty check, so the wait lasts at most about 5.5 s.
        var waitTime = 0
        while (waitTime < 11) {
            waitTime++
            if (wifiListScan.isNotEmpty()) {
                break
            }
            Thread.sleep(500)
        }
        SLog.d("scan wifi list after wait: $wifiListScan")

        // Entries follow the map's iteration order, and the first successful connect reports Done
        // and returns.
        wifiListAuto.forEach { (ssid, id) ->
            if (wifiListScan.isNotEmpty() && wifiListScan.contains(ssid)) {
                if (OperatorBeforeQ.connectWifiConfig(activity, ssid, id)) {
                    SLog.d("connect wifi success: $ssid")
                    step(NacStep.Done.ordinal)
                    return true
                }
            }
        }
        error(NacError.Connection.ordinal)
        return false
    }

    /**
     * Returns immediately; all of the work happens on the named thread, and the callbacks are
     * invoked from that thread.
     */
    fun connectNac(
        activity: Activity,
        certUrl: String,
        corp: String,
        token: String,
        username: String,
        onStep: (Int) -> Unit,
        onError: (Int) -> Unit
    ): (reqCode: Int, grant: IntArray) -> Unit {

        this.certUrl = certUrl
        this.corp = corp
        this.token = token
        this.username = username
        // The prefix is added only when missing, so an already-prefixed token is kept as is.
        if (!this.token.startsWith(OtherFlag.TOKEN_PREFIX)) {
            this.token = OtherFlag.TOKEN_PREFIX + token
        }

        wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        OperatorBeforeQ.setWifiManger(activity)
        Thread({
            // 自适应, wifi 扫描结果
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // The receiver is registered on the activity and is unregistered after the steps end,
            // whether they succeed or break early.
            activity.registerReceiver(wifiScanReceiver, intentFilter)
            SLog.d("start scan wifi state: ${wifiManager.startScan()}")

            onStep(NacStep.Init.ordinal)
            // i runs from 1 to 4, one step per value, and a false result breaks out of the loop.
            for (i in 1 until 5) {
                when (i) {
                    1 -> if (!step1checkEnv(activity, onStep, onError)) break
                    2 -> if (!step2certDownload(activity, onStep, onError)) break
                    3 -> if (!step3wifiConfig(activity, onStep, onError)) break
                    4 -> if (!step4wifiConnect(activity, onStep, onError)) break
                }
            }
            activity.unregisterReceiver(wifiScanReceiver)
        }, ThreadName.CLIENT_NAC).start()

        // The activity must pass its permission results here; any granted entry counts as granted,
        // and the written value releases the wait in step1.
        return fun(reqCode: Int, grant: IntArray) {
            when (reqCode) {
                kPmsReqCode -> {
                    hasPermission = if (grant.contains(PackageManager.PERMISSION_GRANTED)) {
                        PackageManager.PERMISSION_GRANTED
                    } else {
                        PackageManager.PERMISSION_DENIED
                    }
                }
            }
        }
    }

    /**
     * Stored values are always cleared, but configured networks are removed only when fine
     * location is granted; otherwise the method returns after clearing storage.
     */
    fun removeNac(context: Context) {
        UtilStorage.remove(KeyForStore.KEY_STORE_NAC_PK12_MD5)
        UtilStorage.remove(KeyForStore.KEY_STORE_NAC_PK12_EXPIRED)
        UtilStorage.remove(KeyForStore.KEY_STORE_NAC_CA_SSID)

        val wm = context.applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            SLog.d("remove wifi config permission missing")
            return
        }
        // Removal is attempted for each network returned by configuredNetworks, not only those
        // added by step3, and only successful removals are logged.
        wm.configuredNetworks.forEach {
            if (wm.removeNetwork(it.networkId)) {
                SLog.d("remove wifi config: ${it.SSID}")
            }
        }
    }
}
