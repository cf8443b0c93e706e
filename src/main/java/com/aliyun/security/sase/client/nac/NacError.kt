/*
 * Declares an enum of five error kinds, with no data or behavior attached.
 */
package com.aliyun.security.sase.client.nac

enum class NacError {
    Download, Empty, Remove, Permission, Connection
}
