/*
 * Immutable pair of enable flags, both false unless given when constructed.
 */
package com.aliyun.security.sase.channel.model

data class CSaseState(
  val paEnable: Boolean = false,
  val gaEnable: Boolean = false,
)
