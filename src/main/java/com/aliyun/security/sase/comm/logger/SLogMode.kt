/*
 * Debug mode also echoes errors to logcat; release writes only to the file.
 */
package com.aliyun.security.sase.comm.logger

enum class SLogMode {
    SLogModeDebug,
    SLogModeRelease,
}
