/*
 * Two process roles, client and service, mirroring LogFileName's names.
 */
package com.aliyun.security.sase.comm.config

enum class ProcessType {
    CLIENT, SERVICE
}
