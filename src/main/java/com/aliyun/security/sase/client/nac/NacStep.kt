/*
 * Declares eight steps whose ordinal order runs from Init to Done.
 */
package com.aliyun.security.sase.client.nac

enum class NacStep {
    Init, CheckSystem, CheckPms, CheckWifi, DownCert, UpdateWifi, ConnectWifi, Done
}
