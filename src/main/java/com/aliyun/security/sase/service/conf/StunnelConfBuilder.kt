/*
 * Turns one RspNetConfig response into three client configs: DNS domain rules, the stunnel config
 * and the tun config. applyGaMode is shared by the DNS and tun builders, so both get the same GA
 * net list. buildStunnel also marks the chosen server inside the response's own paServerList, so
 * it changes the response it reads.
 */
package com.aliyun.security.sase.service.conf

import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.TunnelServer
import com.aliyun.security.sase.comm.network.model.RspNetConfig

object StunnelConfBuilder {

    // global 模式下在重定向网段后追加默认路由
    private fun applyGaMode(response: RspNetConfig): List<String>? {
        return if (response.gaMode?.let { it == "global" } == true) {
            mutableListOf<String>().apply {
                response.gaRedirectNets?.let { addAll(it) }
                add("0.0.0.0/0")
            }
        } else {
            response.gaRedirectNets
        }
    }

    /**
     * 从 RspNetConfig 构建 DNS 域名/网络配置
     *
     * @param response        网络配置响应
     * @param paFullDomains   全通域名列表
     * @param paFullNets      全通网段列表
     */
    fun buildDnsDomain(
        response: RspNetConfig,
        paFullDomains: List<String>?,
        paFullNets: List<String>?,
    ): ConfDnsDomain {
        return ConfDnsDomain().apply {
            iaBypassDomains = response.iaBypassDomains
            paDomains = response.paDomains
            paNets = response.paRedirectNets
            gaDomains = response.gaDomains
            gaNets = applyGaMode(response)
            dnsBypassDomains = response.dnsBypassDomains
            fullDomains = paFullDomains
            fullNets = paFullNets
        }
    }

    /**
     * 从 RspNetConfig 构建 ConfStunnel
     *
     * IA 始终关闭
     */
    fun buildStunnel(
        response: RspNetConfig,
        logFile: String,
        dnsServices: List<String>,
        paEnable: Boolean,
        gaEnable: Boolean,
        selectDnsGroup: DnsGroup? = null,
        selectServer: TunnelServer? = null,
    ): ConfStunnel {
        return ConfStunnel().apply {
            enableIa=false
            // PA and GA are on only when the caller's flag and the response flag are both true; a
            // null response flag counts as off.
            enablePa =  if ( paEnable ) response.paEnabled == true else false
            enableGa =  if ( gaEnable )  response.gaEnabled == true else false

            gaMode =  response.gaMode
            dnsServers = dnsServices
            logfile = logFile
            // Items match by address and are only ever set to true here, so marks from an earlier
            // call on the same response stay in place.
            if ( selectServer!=null && response.paServerList!=null){
                for ( item in response.paServerList!!){
                    if ( item.address == selectServer.address){
                        item.select = true
                    }
                }
            }
            // A null server list gives an empty map rather than a map holding null.
            serverList = response.paServerList?.let { mapOf("pa" to it) } ?: emptyMap()

            // 未指定时取最后一个 default 分组
            // An explicit group always wins. If none is given and there is no default group, the
            // result is null.
            dnsServerGroup = selectDnsGroup ?: response.dnsServerGroups?.lastOrNull { it.groupType == "default" }
        }
    }

    /**
     * 从 RspNetConfig 构建 ConfTun
     * IA 始终关闭，其余配置透传
     */
    fun buildTun(response: RspNetConfig): ConfTun {
        return ConfTun().apply {
            iaEnabled = false
            iaRedirectNets = response.iaRedirectNets
            iaIgnoreNets = response.iaIgnoreNets
            paEnabled = response.paEnabled
            paRedirectNets = response.paRedirectNets
            paIgnoreNets = response.paIgnoreNets
            gaEnabled = response.gaEnabled
            gaMode = response.gaMode
            gaRedirectNets = applyGaMode(response)
            udpMode = response.udpMode
        }
    }
}
