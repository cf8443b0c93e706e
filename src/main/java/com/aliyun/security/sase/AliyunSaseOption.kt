package com.aliyun.security.sase

/**
 * Options for SaseClient.init. interval is in milliseconds, as WorkHandler's loops count it; the
 * notification ids are put on the service intent.
 */
class AliyunSaseOption {
    enum class Env { ONLINE, PRE }

    var env: Env = Env.ONLINE
    var debug: Boolean = false
    var samlServer: String? = null
    var interval: Int = 60 * 1000
    var ntyIconId: Int = R.drawable.sase_nty_icon
    var ntyTitleId: Int = R.string.sase_nty_title
    var ntyTextId: Int = R.string.sase_nty_text

    /**
     * Makes the option usable: a blank SAML server means the environment's own, and a
     * non-positive interval falls back to the default.
     */
    fun checkout() {
        if (samlServer.isNullOrBlank()) samlServer = null
        if (interval <= 0) interval = 60 * 1000
    }

    override fun toString(): String =
        "AliyunSaseOption(env=$env, debug=$debug, samlServer=$samlServer, interval=$interval)"
}
