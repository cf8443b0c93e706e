/*
 * Checks pure rules that need no Android. One is how SaseError.rspError maps server answers. The
 * other is how StunnelConfBuilder derives tun routes, DNS nets and the stunnel config from one
 * RspNetConfig.
 */
package com.aliyun.security.sase

import com.aliyun.security.sase.comm.config.SaseError
import com.aliyun.security.sase.comm.model.DnsGroup
import com.aliyun.security.sase.comm.model.TunnelServer
import com.aliyun.security.sase.comm.network.model.RspNetConfig
import com.aliyun.security.sase.service.conf.StunnelConfBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RulesTest {
    @Test
    fun `rspError turns a server answer into the shared response error`() {
        val error = SaseError.rspError(-200208, null)
        // Any server code maps to the one shared SErrorResponse object, which then holds that
        // call's code and message; a null message becomes empty.
        assertSame(SaseError.SErrorResponse, error)
        assertEquals(-200208 to "", error.code to error.message)
        assertEquals("user not fund", SaseError.rspError(-1, "user not fund").message)
    }

    /**
     * Groups a and c are both default and b is custom, so the tests can see which default group
     * gets picked.
     */
    private val groups = listOf(DnsGroup("a", "default"), DnsGroup("b", "custom"), DnsGroup("c", "default"))
    private fun config(gaMode: String) = RspNetConfig(gaMode = gaMode, gaRedirectNets = listOf("10.9.0.0/16"),
        paEnabled = true, gaEnabled = false, dnsServerGroups = groups,
        paServerList = listOf(TunnelServer(address = "pop-a:443"), TunnelServer(address = "pop-b:443")))

    @Test
    fun `global GA mode routes everything through GA, other modes keep the server's nets`() {
        assertEquals(listOf("10.9.0.0/16", "0.0.0.0/0"), StunnelConfBuilder.buildTun(config("global")).gaRedirectNets)
        assertEquals(listOf("10.9.0.0/16"), StunnelConfBuilder.buildTun(config("split")).gaRedirectNets)
        assertEquals(listOf("10.9.0.0/16", "0.0.0.0/0"),
            StunnelConfBuilder.buildDnsDomain(config("global"), null, null).gaNets)
    }

    @Test
    fun `stunnel config marks the chosen server, gates switches by the server, picks the DNS group`() {
        val conf = StunnelConfBuilder.buildStunnel(config("global"), "log", listOf("1.1.1.1"), true, true,
            selectServer = TunnelServer(address = "pop-b:443"))
        // Only the server whose address equals selectServer is marked select, so pop-a stays false
        // and pop-b is true.
        assertEquals(listOf(false, true), conf.serverList!!["pa"]!!.map { it.select })
        // Both switches are requested on, but the config has gaEnabled false, so GA stays off
        // while PA follows paEnabled.
        assertEquals(true to false, conf.enablePa to conf.enableGa)
        // With no group passed, the builder picks c and not a, even though both are default.
        assertEquals("c", conf.dnsServerGroup!!.name)
        assertEquals(false, conf.skipTlsVerification)
        val chosen = DnsGroup("mine", "custom")
        // A group that is passed in is used as the very same instance, even with both switches
        // off.
        assertSame(chosen, StunnelConfBuilder.buildStunnel(config("global"), "log", listOf(), false, false, chosen).dnsServerGroup)
    }
}
