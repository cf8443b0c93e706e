/*
 * Holds string keys grouped by prefix: conf keys for token, DNS group, corp, SAML and tunnel
 * servers and interval, enable keys for pa and ga, and ntf keys, plus channel, request, action and
 * version constants.
 */
package com.aliyun.security.sase.comm.config

object ServiceConfig {
    const val KEY_CONF_TOKEN = "sase.key.conf.token"
    const val KEY_CONF_DNS_GROUP = "sase.key.conf.dnsGroup"
    const val KEY_CONF_CORP = "sase.key.conf.corp"
    const val KEY_CONF_SAML_SERVER = "sase.key.conf.samlServer"
    const val KEY_CONF_TUNNEL_SERVER = "sase.key.conf.tunnelServer"
    const val KEY_CONF_INTERVAL = "sase.key.conf.interval"

    const val KEY_ENABLE_PA = "sase.key.enable.pa"
    const val KEY_ENABLE_GA = "sase.key.enable.ga"

    /**
     * The ntf keys cover an icon, title, text and class name.
     */
    const val KEY_NTF_ICON = "sase.key.ntf.icon"
    const val KEY_NTF_TITLE = "sase.key.ntf.title"
    const val KEY_NTF_TEXT = "sase.key.ntf.text"
    const val KEY_NTF_CLAZZ = "sase.key.ntf.clazz"

    const val CHANNEL_ID = "sase.channel"
    const val REQUEST_CODE = 0x145B
    const val SERVICE_ACTION = "sase.vpn.SaseService"

    const val SDK_VERSION = "1.2.0"
}
