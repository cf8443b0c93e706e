/*
 * Immutable error record pairing a numeric code, zero by default, with a required message.
 */
package com.aliyun.security.sase.channel.model

data class CSaseError(
    // 错误代码
    val code: Int = 0,
    // 错误消息
    val message: String,
)
