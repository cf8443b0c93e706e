/*
 * Receives each polling round's error and, on success, optional response.
 */
package com.aliyun.security.sase.comm.worker

import com.aliyun.security.sase.comm.config.SaseError

interface WorkListener<T> {
    fun onResult(error: SaseError, response: T?)
}
