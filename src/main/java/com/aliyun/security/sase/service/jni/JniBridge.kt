/*
 * Declares the JNI entry points of the sasetunnel library. The library is loaded when JniBridge is
 * first touched. ServiceRulesTest drives the engine by calling stunnelStart, then the enable
 * calls, then stunnelClose. Configuration goes in as JSON strings.
 */
package com.aliyun.security.sase.service.jni

/**
 * The native tunnel engine (stunnel and tun2socks). Every call returns the engine's result code
 * unless it returns text.
 */
object JniBridge {
    init {
        // This runs once for each class loader that loads JniBridge. The JVM refuses to load one
        // library into a second loader, which is why SaseTestRunner keeps this class shared.
        System.loadLibrary("sasetunnel")
    }

    external fun logInit(path: String): Int
    external fun getVersion(): String
    external fun stunnelStart(json: String): Int
    external fun stunnelWait(): Int
    external fun stunnelClose(): Int
    external fun tunStart(fd: Int, json: String): Int
    external fun tunUpdate(json: String): Int
    external fun tunClose(): Int
    external fun getStatus(): String
    external fun enablePa(enable: Boolean): Int
    external fun enableGa(enable: Boolean): Int
    external fun enableIa(enable: Boolean): Int
    external fun setToken(token: String): Int
    external fun setDevice(json: String): Int
    external fun setGaMode(mode: String): Int
    external fun setDnsDomain(json: String): Int
    external fun setDnsGroup(json: String): Int
    external fun setDnsServer(json: String): Int
    external fun setTunnelServer(address: String, zone: String): Int
    external fun setGaPolicy(json: String): Int
    external fun SetServerPops(type: String, json: String): Int
}
