/*
 * Immutable event record of a type plus an optional error and state, both null by default.
 */
package com.aliyun.security.sase.channel.model

data class CSaseEvent(
  // 事件类型
  val type: Int = 0,
  // 异常事件数据
  val error: CSaseError? = null,
  // 当前的状态
  val state: CSaseState? = null,
)
