/*
 * Runs a native tunnel in two parts through JniBridge: a tun interface and a stunnel process,
 * driven by configs that a polling worker fetches from the server. start registers a WorkHandler
 * listener, and each successful result either starts or updates both parts. Starts, updates and
 * closes for each part go through their own single-thread executor. Each running part is a thread
 * blocked in a native call, and whether that thread is alive decides between start and update. The
 * last applied configs are kept and compared as JSON so unchanged settings are not pushed again.
 * Server pa/ga flags cap what the binder-driven handler lets the user switch on, and close shuts
 * tun before stunnel.
 */
package com.aliyun.security.sase.service

import android.content.Context

import com.aliyun.security.sase.AliyunSaseStatus
import com.aliyun.security.sase.comm.config.LogFileName
import com.aliyun.security.sase.comm.config.MethodType
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.config.ThreadName
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.GaPolicy
import com.aliyun.security.sase.comm.model.TunnelServer
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.network.model.RspNetAll
import com.aliyun.security.sase.comm.network.model.RspNetConfig
import com.aliyun.security.sase.comm.network.model.RspUserNets
import com.aliyun.security.sase.comm.util.NetworkObserver
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.comm.worker.WorkHandler
import com.aliyun.security.sase.comm.worker.WorkListener
import com.aliyun.security.sase.service.conf.ConfDevice
import com.aliyun.security.sase.service.conf.ConfDnsDomain
import com.aliyun.security.sase.service.conf.ConfStunnel
import com.aliyun.security.sase.service.conf.ConfTun
import com.aliyun.security.sase.service.conf.StunnelConfBuilder
import com.aliyun.security.sase.service.jni.JniBridge
import com.google.gson.Gson

import java.io.File
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.concurrent.thread

/**
 * A singleton, so every field below is shared by the binder handler, the worker callback, both
 * executors and the native wait threads.
 */
object SaseStunnel {
    private var token: String? = null // 客户端首次启动传入
    @Volatile
    internal var stoped: Boolean = false // 服务是否已被关闭，已关闭需停止相关异步线程
    /**
     * Alive while JniBridge.stunnelWait blocks; start treats a live thread as a running stunnel
     * and calls stunnelUpdate instead of stunnelStart.
     */
    internal var stunnelThread: Thread? = null
    internal var tunThread: Thread? = null
    /**
     * Because each pool has one thread, its tasks run in submission order: a close submitted after
     * a start always runs after that start.
     */
    private val tunThreadPool = Executors.newSingleThreadExecutor() // 回调给 tun 使用，单线程即可
    internal val stunnelThreadPool = Executors.newSingleThreadExecutor() // 回调给 stunnel 使用，单线程即可
    internal var binder: SaseBinder? = null // 用于回调通知给调用者
    /**
     * Wall-clock milliseconds from Date().time, set only when the tun is started; zero means no
     * session is counted.
     */
    internal var startTime: Long = 0 // stunnel 启动开始时间，记录流量统计便于区分上次

    // 用户是否单独设置过 ga 策略，用于判断同步服务时是否忽略 ga 策略下发
    internal var gaPolicyFromUser: GaPolicy? = null
    // 服务端下发的 pa ga 开关，用于关闭用户强制开启
    internal var paEnableFromService: Boolean = false
    /**
     * Both flags are refreshed on every successful config result, with a null server value stored
     * as false.
     */
    internal var gaEnableFromService: Boolean = false
    // 服务端下发的 pa 地址配置，用于比较比较更新判断是否需要更改
    private var serverListFromService: List<TunnelServer> = listOf()
    // 保留最后已设置 tun|stunnel|dnsDomain 配置，用于比较更新判断是否需要更改
    private var confTun: ConfTun = ConfTun()
    /**
     * Compared as JSON in the update paths to skip native calls when nothing changed.
     */
    private var confStunnel: ConfStunnel = ConfStunnel()
    private var confDnsDomain: ConfDnsDomain = ConfDnsDomain()
    internal var lastUserNets: RspUserNets = RspUserNets() // 配置联动测速

    // 网络变化，更新 dns 地址到 stunnel
    private var funOnNetworkChange: (List<String>) -> Unit = { addresses ->
        if (stunnelThread?.isAlive == true) {
            stunnelThreadPool.execute {
                SLog.d("[stunnel-dns] update dns servers: $addresses")
                JniBridge.setDnsServer(Gson().toJson(addresses))
            }
        }
    }

    // 供 binder 调用
    private val funStunnelHandler = fun (
        method: MethodType,
        param: Any?
    ): String {
        // Only M_VERSION and M_STATUS fill result; every other method returns an empty string.
        var result = ""
        when (method) {
            MethodType.M_VERSION -> {
                result = JniBridge.getVersion()
            }
            MethodType.M_STATUS -> {
                val status = getStatus()
                status.startTime = startTime

                // With no session running, the byte counters are zeroed so the caller does not see
                // traffic from an earlier session, e.g. after close reset startTime to 0.
                if (startTime == 0L) {
                    status.paRcvdBytes = 0
                    status.paSentBytes = 0
                    status.gaRcvdBytes = 0
                    status.gaSentBytes = 0
                }

                result = Gson().toJson(status)
            }
            MethodType.M_ENABLE_PA -> {
                var enable = param as Boolean
                // The user value is ANDed with the server flag: asking for true while the server
                // flag is false still sends false.
                enable = enable && paEnableFromService // 服务不开启，用户则不能开启
                JniBridge.enablePa(enable)
                notifyChange()
            }
            MethodType.M_ENABLE_GA -> {
                var enable = param as Boolean
                enable = enable && gaEnableFromService // 服务不开启，用户则不能开启
                JniBridge.enableGa(enable)

                // param is smart-cast to Boolean by the cast above; the error is raised only when
                // the user asked for ga and the server had it off.
                if (param && !gaEnableFromService) { // 强制关闭 ga
                    binder?.onError(SaseError.CErrorGaClose)
                }

                notifyChange()
            }
            MethodType.M_TOKEN -> {
                JniBridge.setToken(param as String)
                // The token also goes to WorkHandler under the service process type, so later
                // config polls carry it.
                WorkHandler.updateToken(ProcessType.SERVICE, param)
            }
            MethodType.M_DNS_GROUP -> JniBridge.setDnsGroup(param as String)
            MethodType.M_SAML_SERVER -> XHttpClient.init(onlineSamlUrl = param as String)
            MethodType.M_TUNNEL_SERVER -> {
                val paramJson = param as String
                val server = Gson().fromJson(paramJson, TunnelServer::class.java)

                // A missing address or zone is sent as an empty string.
                JniBridge.setTunnelServer(server.address ?: "", server.zone ?: "")
            }
            MethodType.M_GA_POLICY -> {
                // Remembered so stunnelUpdate can drop the policy once the server stops listing
                // it.
                gaPolicyFromUser = Gson().fromJson(param as String, GaPolicy::class.java)
                JniBridge.setGaPolicy(param)
            }
            else -> {}
        }

        // Status is skipped, presumably because it is polled often; the token is masked as *** so
        // it never reaches the log.
        if (method != MethodType.M_STATUS) {
            // token 不写入日志
            val logParam = if (method == MethodType.M_TOKEN) "***" else param
            SLog.d("stunnel handler: $method, $result, $logParam")
        }

        return result
    }

    /**
     * Reads the live native status and pushes the pa/ga flags to the binder.
     */
    internal fun notifyChange() {
        val status = getStatus()
        SLog.d("notify stunnel status change: ${status.toJson()}")

        // For example, after close disables both, startTime returns to 0 and the next M_STATUS
        // reports zero bytes.
        if (!status.paEnable && !status.gaEnable) { // 全都没有开启，流量统计计时归零
            startTime = 0
        }

        binder?.onChange(status.paEnable, status.gaEnable)
    }

    /**
     * JniBridge.stunnelClose is what lets stunnelWait return, so the join ends. A missing or dead
     * thread is just cleared, and the future resolves true in both branches.
     */
    private fun stunnelClose(): Future<Boolean> = stunnelThreadPool.submit(Callable {
        if (stunnelThread == null || stunnelThread?.isAlive == false) {
            stunnelThread = null
            return@Callable true
        }

        SLog.d("[stunnel-close] close stunnel ...")
        JniBridge.stunnelClose()
        stunnelThread?.join()
        stunnelThread = null

        SLog.d("[stunnel-close] close stunnel done")
        return@Callable true
    })

    /**
     * The native process is started first, and token, device, gaMode, dns domain, dns group and
     * the ia/pa/ga switches are applied to it afterwards. Only then is the network listener
     * registered and the wait thread spawned.
     */
    internal fun stunnelStart(
        context: Context,
        config: RspNetConfig,
        paRequest: Boolean,
        gaRequest: Boolean,
        dnsGroup: DnsGroup?,
        tunnelServer: TunnelServer?,
        localSpeed: RspUserNets?
    ) {
        stunnelThreadPool.execute execute@ {
            if (stoped) return@execute // closed while this start was queued
            val xlog = File(SLog.getPath(context), LogFileName.STUNNEL).absolutePath
            // The current DNS servers go into the initial config; later changes arrive through
            // funOnNetworkChange.
            val addrs = NetworkObserver.getCurrentDns()

            confStunnel = StunnelConfBuilder.buildStunnel(
                config,
                xlog, addrs,
                paRequest, gaRequest,
                dnsGroup,
                tunnelServer
            )

            SLog.d("[stunnel-start] start result: ${JniBridge.stunnelStart(confStunnel.toJson())}, ${confStunnel.toJson()}")

            // 设置 token
            JniBridge.setToken(token!!)

            // 设置 device
            val device = ConfDevice(UtilDevice.getDevTag(context), "android", UtilDevice.getWifiSSID(context))
            // Device tag, the platform string android and the current Wi-Fi SSID are sent together
            // as JSON.
            JniBridge.setDevice(device.toJson())
            SLog.d("[stunnel-start] set device: $device")

            // 设置 gaMode
            JniBridge.setGaMode(config.gaMode ?: "")
            SLog.d("[stunnel-start] set gaMode: ${config.gaMode}")

            // 设置 user dns domain
            val userDomains = localSpeed?.domains
            val userNetDetects = localSpeed?.redirectNets

            SLog.d("[stunnel-start] set user nets: ${Gson().toJson(localSpeed)}")
            confDnsDomain = StunnelConfBuilder.buildDnsDomain(config, userDomains, userNetDetects)
            // The built domain config is kept in confDnsDomain so stunnelUpdate can skip sending
            // it again when it is unchanged.
            SLog.d("[stunnel-start] set dns domain: ${JniBridge.setDnsDomain(confDnsDomain.toJson())}, ${confDnsDomain.toJson()}")

            // 设置 dns group
            JniBridge.setDnsGroup(Gson().toJson(dnsGroup))
            SLog.d("[stunnel-start] set dns group: ${Gson().toJson(dnsGroup)}")

            // 设置本地网络分流开关
            val iaEnable = false
            // Local network splitting is always switched off at start.
            JniBridge.enableIa(iaEnable)

            // 设置 pa 开关
            // A null server flag counts as off. pa is on only when both the request and the server
            // allow it.
            val paEnable = paRequest && (config.paEnabled ?: false)
            // For example, paRequest true with config.paEnabled null gives false.
            JniBridge.enablePa(paEnable)

            // 设置 ga 开关
            val gaEnable = gaRequest && (config.gaEnabled ?: false)
            JniBridge.enableGa(gaEnable)

            // 注册网络变化监听后设置 dnsserver
            NetworkObserver.register(funOnNetworkChange)

            // This thread blocks in stunnelWait until stunnelClose; its liveness is what the
            // worker callback checks.
            stunnelThread = thread(name = ThreadName.SERVICE_STUNNEL) {
                SLog.d("[stunnel-start] wait stunnel ...")
                JniBridge.stunnelWait()
                SLog.d("[stunnel-start] wait stunnel done")
            }

            // Example: pa false, ga true and server ga off (gaEnableFromService was set in
            // onResult before this task was queued) leaves nothing to run, so the error is
            // reported and the service stopped.
            if (!paRequest && gaRequest && !gaEnableFromService) { // 仅启动 ga 服务端返回仅 pa，表示强制关闭 ga
                SLog.e("can not open ga, server close")
                binder?.onError(SaseError.CErrorGaClose)

                thread {
                    // 异步结束，否则 binder 中会出现死锁，等待 close 但 close 又等待线程
                    binder?.stopService()
                }
            }

            // Reports the resulting switches even when the service is about to be stopped.
            notifyChange()
        }
    }

    /**
     * Runs on the stunnel pool after any queued start. It only resends device and gaMode
     * unconditionally; pops, policy and dns domain are sent when they differ.
     */
    internal fun stunnelUpdate(
        context: Context,
        config: RspNetConfig,
        localSpeed: RspUserNets?
    ) {
        stunnelThreadPool.execute {
            // 更新设备信息
            val device = ConfDevice(UtilDevice.getDevTag(context), "android", UtilDevice.getWifiSSID(context))
            JniBridge.setDevice(device.toJson())
            SLog.d("[stunnel-update] set device: $device")

            // 更新 gaMode
            JniBridge.setGaMode(config.gaMode ?: "")
            SLog.d("[stunnel-update] set gaMode: ${config.gaMode}")

            // 更新 server pops
            val pops = config.paServerList ?: listOf<TunnelServer>()

            // List equality compares element by element. serverListFromService starts empty, so
            // the first update with a non-empty list sends it.
            if (pops != serverListFromService) {
                JniBridge.SetServerPops("pa", Gson().toJson(pops))
                SLog.d("[stunnel-update] set server pops: ${Gson().toJson(pops)}]")
            }

            serverListFromService = pops

            // 更新 ga policy
            if (gaPolicyFromUser != null) {
                // A match needs both name and id equal to the user's policy.
                var foundServerGaPolicyEqualUser = false

                val policies = config.gaPolicies
                if (policies != null && !policies.isEmpty()) {
                    for (policy in policies) {
                        if (policy.name == gaPolicyFromUser!!.name && policy.id == gaPolicyFromUser!!.id) {
                            foundServerGaPolicyEqualUser = true
                            break
                        }
                    }
                }

                // 用户设置的 ga 策略在服务端未下发
                if (!foundServerGaPolicyEqualUser) {
                    SLog.d("the server delivery ga policies does not include the value set by the user: ${Gson().toJson(gaPolicyFromUser)}")

                    // A default GaPolicy is sent and the user choice is forgotten, so later
                    // updates skip this check until the user sets a policy again.
                    JniBridge.setGaPolicy(Gson().toJson(GaPolicy()))
                    gaPolicyFromUser = null
                }
            }

            // 更新 user dns domain
            val userDomains = localSpeed?.domains
            val userNetDetects = localSpeed?.redirectNets

            val newDnsDomain = StunnelConfBuilder.buildDnsDomain(config, userDomains, userNetDetects)

            // Configs are compared as JSON. An unchanged dns domain config is not sent again, and
            // the ga shutdown check below runs either way.
            if (newDnsDomain.toJson().equals(confDnsDomain.toJson())) {
                SLog.d("[stunnel-update] ignore same config")
            } else {
                confDnsDomain = newDnsDomain
                SLog.d("[stunnel-update] set dns domain: ${JniBridge.setDnsDomain(confDnsDomain.toJson())}, ${confDnsDomain.toJson()}")
            }

            // 服务端关闭 ga 时关闭本地 ga 开关
            val stunnelStatus = getStatus()

            // Only an explicit false shuts ga here; a null gaEnabled leaves ga running, unlike
            // start, where null counts as off.
            if (stunnelStatus.gaEnable && config.gaEnabled == false) { // 服务端强制关闭 ga
                SLog.d("[stunnel-update] server set ga close")

                if (stunnelStatus.gaEnable && config.gaEnabled == false) {
                    JniBridge.enableGa(false)
                    binder?.onError(SaseError.CErrorGaClose)
                }

                // If pa is still on only the change is reported; with neither running the whole
                // service is stopped.
                if (stunnelStatus.paEnable) { // 仅关闭 ga
                    notifyChange()
                } else { // 关闭 service
                    // Stopped off the pool thread because the binder's stop waits for close, which
                    // waits on this pool.
                    thread {
                        // 异步结束，否则 binder 中会出现死锁，等待 close 但 close 又等待线程
                        binder?.stopService()
                    }
                }
            }
        }
    }

    /**
     * Mirrors stunnelClose on the tun pool: JniBridge.tunClose ends the native call the tun thread
     * runs, then the thread is joined.
     */
    private fun tunClose(): Future<Boolean> = tunThreadPool.submit(Callable {
        if (tunThread == null || tunThread?.isAlive == false) {
            tunThread = null
            return@Callable true
        }

        SLog.d("[tun-close] close tun ...")
        JniBridge.tunClose()
        tunThread?.join()
        tunThread = null

        SLog.d("[tun-close] close tun done")
        return@Callable true
    })

    /**
     * Synchronized with start so a start and a close cannot interleave their field writes.
     */
    @Synchronized
    @Throws(InterruptedException::class, ExecutionException::class)
    fun close() {
        SLog.d("close stunnel and network observer")
        stoped = true

        // Traffic is switched off before the native parts are torn down.
        JniBridge.enableGa(false) // 预先关闭
        JniBridge.enablePa(false) // 预先关闭
        JniBridge.enableIa(false)

        // tun is closed before stunnel. Each get() blocks until that close has run on its own
        // pool, after any start still queued there.
        tunClose().get() // 先关闭 tun 再关闭 stunnel
        stunnelClose().get()

        // The network listener is closed only after stunnel is down, so no DNS update is queued
        // against a closed process.
        NetworkObserver.close() // 关闭网络监听
        WorkHandler.unregisterService()
        // After close, both switches normally read off, so startTime drops to 0 and the binder is
        // told.
        notifyChange()
    }

    /**
     * A status string that fails to parse yields a default AliyunSaseStatus instead of throwing.
     */
    fun getStatus(): AliyunSaseStatus {
        val statusJson = JniBridge.getStatus()
        var status: AliyunSaseStatus

        try {
            status = Gson().fromJson(statusJson, AliyunSaseStatus::class.java)
        } catch (e: Exception) {
            SLog.e("stunnel status to json error: $statusJson, $e")
            status = AliyunSaseStatus()
        }

        return status
    }

    /**
     * Sets binder, token and stoped before registering the worker, because its callback and the
     * queued starts read them. The handler is registered last.
     */
    @Synchronized
    fun start(
        context: Context,
        binder: SaseBinder,
        fd: Int,
        corp: String,
        token: String,
        paRequest: Boolean,
        gaRequest: Boolean,
        timeout: Int,
        dnsGroup: DnsGroup?,
        tunnelServer: TunnelServer?
    ) {
        this.binder = binder
        this.token = token // 调用 stunnel 时后续需要使用
        stoped = false

        SLog.d("start stunnel corp:$corp, pa:$paRequest, ga:$gaRequest, dns group:$dnsGroup")
        NetworkObserver.start(context) // 监听网络变化，切换网络取 dns 等

        // 循环更新配置、pop
        WorkHandler.registerService(context, corp, token, timeout, object: WorkListener<RspNetAll> {
            override fun onResult(error: SaseError, value: RspNetAll?) {
                // Any failure or empty value is reported to the binder.
                if (error != SaseError.SUCCESS || value == null) {
                    binder.onError(error)

                    // An auth failure whose message contains 101 only reports the error and keeps
                    // the service waiting; every other failure also stops the service.
                    if (error == SaseError.CErrorAuthFailed && error.message.contains("101")) { // 登录状态失效，等待登录状态更改
                        SLog.d("ignore auth failed, loginState is 101")
                    } else {
                        binder.stopService()
                    }

                    return
                }

                val config = value.netConfig
                val localSpeed = value.userNets

                // The server flags are recorded even when stopped, so the handler's gating stays
                // current.
                paEnableFromService = config.paEnabled ?: false
                gaEnableFromService = config.gaEnabled ?: false

                // User nets are replaced only when the server marks them changed; otherwise the
                // previous lastUserNets is reused for start and update.
                if (localSpeed.changed == true) {
                    lastUserNets = localSpeed
                }

                if (stoped) {
                    SLog.d("the service has been canceled by the user")
                    return
                }

                // For example, on the first result both threads are null, so both parts are
                // started; on later results with live threads both are updated.
                if (tunThread?.isAlive != true) {
                    startTime = Date().time // 开始统计流量
                    tunStart(fd, config)
                } else {
                    tunUpdate(config)
                }

                if (stunnelThread?.isAlive != true) {
                    stunnelStart(context, config, paRequest, gaRequest, dnsGroup, tunnelServer, lastUserNets)
                } else {
                    stunnelUpdate(context, config, lastUserNets)
                }
            }
        }, this)

        binder.registerStunnelHandler(funStunnelHandler)
    }

    /**
     * The pool task only spawns the thread and records it. That thread stays alive while
     * JniBridge.tunStart runs, and the worker callback treats a live thread as a running tun.
     */
    internal fun tunStart(fd: Int, config: RspNetConfig) {
        tunThreadPool.execute execute@ {
            if (stoped) return@execute // closed while this start was queued
            tunThread = thread(name = ThreadName.SERVICE_TUN) {
                // confTun is written on the new tun thread, not on the pool; tunUpdate later
                // compares against it.
                confTun = StunnelConfBuilder.buildTun(config)
                SLog.d("[tun-start] start tun config: ${confTun.toJson()}")
                SLog.d("[tun-start] start tun result: ${JniBridge.tunStart(fd, confTun.toJson())}")
            }
        }
    }

    /**
     * Runs on the tun pool, rebuilds the tun config and sends it only when its JSON differs from
     * the last one applied.
     */
    internal fun tunUpdate(config: RspNetConfig) {
        tunThreadPool.execute {
            val newConfig = StunnelConfBuilder.buildTun(config)

            if (newConfig.toJson() == confTun.toJson()) {
                SLog.d("[tun-update] ignore same config ")
                return@execute
            }

            confTun = newConfig
            SLog.d("[tun-update] update tun result: ${JniBridge.tunUpdate(confTun.toJson())}, ${newConfig.toJson()}")
        }
    }
}
