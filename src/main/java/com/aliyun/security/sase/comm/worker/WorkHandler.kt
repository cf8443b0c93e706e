/*
 * Runs two background polling loops that report device and session state to a server at a fixed
 * interval. registerClient's loop checks login status and posts an app summary, but only while the
 * SaseClient is not connected. registerService's loop also fetches the network config and, when GA
 * is enabled, the user nets, then delivers both together. Both loops share this singleton's
 * mutable fields: tokens replaced by updateToken, the tunnel whose counters feed the summary,
 * gaEnable and lastRevision. Each round reports to its listener once, with the first error or
 * SUCCESS, and a loop runs until its unregister method clears its run flag.
 */
package com.aliyun.security.sase.comm.worker

import android.content.Context
import com.aliyun.security.sase.client.SaseClient
import com.aliyun.security.sase.comm.config.ProcessType
import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.config.SaseError.CErrorAuthFailed
import com.aliyun.security.sase.comm.config.SaseError.Companion.rspError
import com.aliyun.security.sase.comm.config.SaseError.SUCCESS
import com.aliyun.security.sase.comm.config.ThreadName
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.comm.model.AppSummary
import com.aliyun.security.sase.comm.network.XHttpClient
import com.aliyun.security.sase.comm.network.model.MResponse
import com.aliyun.security.sase.comm.network.model.RspLoginStatus
import com.aliyun.security.sase.comm.network.model.RspNetAll
import com.aliyun.security.sase.comm.network.model.RspNetConfig
import com.aliyun.security.sase.comm.network.model.RspUserNets
import com.aliyun.security.sase.comm.util.UtilDevice
import com.aliyun.security.sase.service.SaseStunnel
import java.io.InterruptedIOException
import kotlin.concurrent.thread

object WorkHandler {
    /**
     * The looping threads check these references against Thread.currentThread() or call
     * interrupt() on them to stop.
     */
    private var threadForClient: Thread? = null
    private var threadForService: Thread? = null


    private var isRunClient = false
    private var isRunService = false
    private var client: SaseClient? = null
    private var tokenClient = ""
    private var tokenService = ""
    /**
     * The user-nets revision sent to the server. "0" is sent after startup or unregisterService.
     */
    private var lastRevision = "0"
    private var tunnel: SaseStunnel? = null
    /**
     * Set by jobNetConfig earlier in the same round, so it decides in that round whether
     * jobUserNets runs.
     */
    private var gaEnable = false


    /**
     * Fills an AppSummary from device info and, when a tunnel is set, from its traffic counters,
     * then posts it. A failed request maps to rspError(code, message).
     */
    private fun jobAppSummary(context: Context, corp: String, token: String): Pair<SaseError, MResponse<Void?>> {
        val body = AppSummary()
        body.devTag = UtilDevice.getDevTag(context)
        body.hostName = UtilDevice.hostName
        body.appVersion = UtilDevice.getAppVersion(context)
        body.devModel = UtilDevice.devModel
        body.devVersion = UtilDevice.devVersion
        body.innerIP = UtilDevice.getLocalIp(context)
        body.clientType = if (UtilDevice.isSaseApp(context)) "full" else "sdk"
        body.appStatus = "online"
        // Stays "disabled" when no tunnel is registered.
        body.paStatus = "disabled"
        tunnel?.apply {
            val trafficStatistics = getStatus()
            body.paStatus = if (trafficStatistics.paEnable) "enabled" else "disabled"
            body.paTrafficTx = trafficStatistics.paSentBytes
            body.paTrafficRx = trafficStatistics.paRcvdBytes
            // Defense time is whole seconds since the tunnel started; a startTime 90,500 ms ago
            // gives 90, and no start time gives 0.
            val defenseTime = if (trafficStatistics.startTime == 0L) 0 else ((System.currentTimeMillis() - trafficStatistics.startTime) / 1000).toInt()
            body.paDefenseTime = defenseTime
            body.gaTrafficRx = trafficStatistics.gaRcvdBytes
            body.gaTrafficTx = trafficStatistics.gaSentBytes
            body.gaDefenseTime = defenseTime
        }
        XHttpClient.appSummary(corp, token, body.toMapData()).apply {
            return if (!success) Pair(rspError(code, message), this)
            else Pair(SUCCESS, this)
        }
    }

    /**
     * A failed request gives rspError. An explicit authed == false gives CErrorAuthFailed with a
     * "loginStatus:authFailedDescEn" message. A null authed counts as success.
     */
    private fun jobLoginStatus(context: Context, corp: String, token: String): Pair<SaseError, MResponse<RspLoginStatus>> {
        val devId = UtilDevice.getDevTag(context)
        val version = UtilDevice.getAppVersion(context)!!
        XHttpClient.loginStatus(corp, token, devId, version).apply {
            return if (!success)
                Pair(rspError(code, message), this)
            else if (data!!.authed == false)
                Pair(CErrorAuthFailed message ("${data!!.loginStatus}:${data!!.authFailedDescEn}"), this)
            else Pair(SUCCESS, this)
        }
    }

    /**
     * gaEnable is updated only when the request succeeds and authed is not false. A null gaEnabled
     * makes it false.
     */
    private fun jobNetConfig(context: Context, corp: String, token: String): Pair<SaseError, MResponse<RspNetConfig>> {
        val devId = UtilDevice.getDevTag(context)
        XHttpClient.netConfig(corp, token, devId).apply {
            if (!success) return Pair(rspError(code, message), this)
            if (data!!.authed == false) return Pair(CErrorAuthFailed, this)
            gaEnable = data!!.gaEnabled == true
            return Pair(SUCCESS, this)
        }
    }

    private fun jobUserNets(context: Context, corp: String, token: String, revision: String): Pair<SaseError, MResponse<RspUserNets>> {
        val devId = UtilDevice.getDevTag(context)
        XHttpClient.userNets(corp, token, revision, devId, "pa").apply {
            if (!success) return Pair(rspError(code, message), this)
            // The returned revision is sent with the next request, unless the round fails, until
            // unregisterService resets it to "0".
            lastRevision = data!!.revision.toString()
            return Pair(SUCCESS, this)
        }
    }

    @Synchronized
    internal fun registerClient(
        context: Context, corp: String, token: String, interval: Int = 60 * 1000,
        listener: WorkListener<Void?>, client: SaseClient?
    ) {
        if (threadForClient?.isAlive == true) {
            SLog.d("client work looper is running")
            return
        }

        isRunClient = true
        tokenClient = token
        this.client = client

        // The thread is created unstarted so threadForClient is assigned before the loop first
        // compares it with Thread.currentThread().
        threadForClient = thread(start = false, name = ThreadName.CLIENT_JOBS) {
            SLog.d("client work looper start")
            // A loop that was unregistered stops, even when a new one has been registered since.
            while (isRunClient && threadForClient == Thread.currentThread()) {
                // While the client is connected, the round only waits one interval; the service
                // loop runs the jobs then.
                if (this.client != null && this.client!!.isConnected()) {
                    SLog.d("sase provider is alive, ignore client loop")
                    var wait = interval
                    while (wait > 0 && isRunClient && threadForClient == Thread.currentThread()) {
                        Thread.sleep(500)
                        wait -= 500
                    }
                    continue
                }
                // Both jobs run before any result is checked, because the list is built eagerly.
                // If login status fails, the summary is still posted, and only the first failure
                // is reported.
                val jobs = mutableListOf(
                    jobLoginStatus(context, corp, tokenClient),
                    jobAppSummary(context, corp, tokenClient)
                )
                var isError = false
                for (job in jobs) {
                    if (job.first != SUCCESS) {
                        listener.onResult(job.first, null)
                        isError = true
                        break
                    }
                }
                if (!isError) listener.onResult(SUCCESS, null)
                // Sleeping in 500 ms steps lets unregister stop the wait within about half a
                // second. An interval of 60000 gives 120 sleeps, while 1200 gives three sleeps,
                // 1500 ms in total.
                var wait = interval
                while (wait > 0 && isRunClient && threadForClient == Thread.currentThread()) {
                    Thread.sleep(500)
                    wait -= 500
                }
            }
            SLog.d("client work looper finish")
        }
        threadForClient?.start()
    }

    @Synchronized
    fun registerService(
        context: Context, corp: String, token: String, interval: Int = 60 * 1000,
        listener: WorkListener<RspNetAll>, tunnel: SaseStunnel?
    ) {
        if (threadForService?.isAlive == true) {
            SLog.d("service work looper is running")
            return
        }

        // Fields are set before the thread starts, because the jobs read them on each round.
        WorkHandler.tunnel = tunnel
        isRunService = true
        tokenService = token

        threadForService = thread(start = true, name = ThreadName.SERVICE_JOBS) {
            // Unlike the client loop, this loop does not check thread identity. It stops through
            // the run flag or through the interrupt sent by unregisterService.
            while (isRunService) {
                try {
                    // Saved so a failed round can restore the revision that jobUserNets may
                    // already have advanced.
                    val revision = lastRevision
                    val jobs = mutableListOf(
                        jobLoginStatus(context, corp, tokenService),
                        jobAppSummary(context, corp, tokenService),
                        jobNetConfig(context, corp, tokenService),
                        // without GA there are no user nets to fetch, so an empty result stands in
                        if (gaEnable) jobUserNets(context, corp, tokenService, lastRevision)
                        else Pair(SUCCESS, MResponse<RspUserNets>(data = RspUserNets()))
                    )
                    // An interrupt that arrives while the jobs run ends the loop before the
                    // listener is called.
                    if (Thread.currentThread().isInterrupted) {
                        SLog.d("the service work loop has been canceled 1")
                        break
                    }

                    var isError = false
                    for (job in jobs) {
                        if (job.first != SUCCESS) {
                            lastRevision = revision // the user nets of this round are not taken
                            listener.onResult(job.first, null)
                            isError = true
                            break
                        }
                    }
                    if (!isError) {
                        // Indexes 2 and 3 depend on the order of the jobs list above, so
                        // reordering the list changes what these casts read.
                        val netConfig = jobs[2].second.data as RspNetConfig
                        val userNets = jobs[3].second.data as RspUserNets
                        val response = RspNetAll(netConfig, userNets)
                        listener.onResult(SUCCESS, response)
                    }

                    var wait = interval
                    while (wait > 0 && isRunService) {
                        Thread.sleep(500)
                        wait -= 500
                    }
                } catch (e: InterruptedException) {
                    SLog.e("the service work loop has been canceled 2", e)
                    break
                } catch (e: InterruptedIOException) {
                    SLog.e("the service work loop has been canceled 3", e)
                    break
                }
            }
            SLog.d("service work looper finish")
        }
    }

    /**
     * Does not interrupt the thread. The loop exits at its next flag or identity check, so a round
     * already in its jobs still finishes and reports.
     */
    fun unregisterClient() {
        isRunClient = false
        client = null
        threadForClient = null
        SLog.d("client work looper unregister")
    }

    /**
     * Interrupting breaks the sleep at once. The revision reset makes the next registration
     * request user nets from "0".
     */
    fun unregisterService() {
        isRunService = false
        tunnel = null
        threadForService?.interrupt()
        threadForService = null
        lastRevision = "0"
        SLog.d("service work looper unregister")
    }

    /**
     * Each loop reads its token afresh on every round, so the new token is used from the next
     * round on.
     */
    fun updateToken(type: ProcessType, token: String) {
        if (type == ProcessType.SERVICE) tokenService = token
        if (type == ProcessType.CLIENT) tokenClient = token
    }
}
