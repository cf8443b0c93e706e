/*
 * Thread names by process role: three service threads and three client threads, each prefixed by
 * its role.
 */
package com.aliyun.security.sase.comm.config

object ThreadName {
    const val SERVICE_STUNNEL = "thread.service.stunnel"
    const val SERVICE_TUN = "thread.service.tun"
    const val SERVICE_JOBS = "thread.service.jobs"

    const val CLIENT_INIT = "thread.client.init"
    const val CLIENT_JOBS = "thread.client.jobs"
    const val CLIENT_NAC = "thread.client.nac"
}
