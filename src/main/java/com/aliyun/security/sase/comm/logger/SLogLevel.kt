/*
 * Names two log levels, debug and error.
 */
package com.aliyun.security.sase.comm.logger

enum class SLogLevel {
    SLogDebug,
    SLogError,
}
