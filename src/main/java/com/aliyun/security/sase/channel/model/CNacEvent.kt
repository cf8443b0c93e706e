/*
 * Immutable event record of a type, failing step and reason, each defaulting to zero.
 */
package com.aliyun.security.sase.channel.model

data class CNacEvent(
  // 错误类型
  val type: Int = 0,
  // 失败的步骤
  val step: Int = 0,
  // 失败的原因
  val error: Int = 0,
)
