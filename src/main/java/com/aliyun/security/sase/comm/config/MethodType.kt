/*
 * Nine method kinds; declaration order fixes each entry's ordinal.
 */
package com.aliyun.security.sase.comm.config

enum class MethodType {
    M_VERSION,
    M_STATUS,
    M_ENABLE_PA,
    M_ENABLE_GA,
    M_TOKEN,
    M_DNS_GROUP,
    M_SAML_SERVER,
    M_TUNNEL_SERVER,
    M_GA_POLICY,
}
