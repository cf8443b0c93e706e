package com.aliyun.security.sase.comm.config

/**
 * Renaming any key except KEY_STORE_DEV_TAG, which lacks the sase.store. prefix, breaks reading
 * values already stored under it.
 */
object KeyForStore {
    const val KEY_STORE_OPTION_ONLINE = "sase.store.optionEnv"
    const val KEY_STORE_OPTION_DEBUG = "sase.store.optionDebug"
    const val KEY_STORE_DEV_TAG = "device_info_cid"
    const val KEY_STORE_NAC_CA_SSID = "sase.store.nacSsidHash"         // nac ca ssid hash
    const val KEY_STORE_NAC_PK12_EXPIRED = "sase.store.nacPk12Expired" // nac pkcs12 expired time
    const val KEY_STORE_NAC_PK12_MD5 = "sase.store.nacPk12Md5"         // nac pkcs12 md5
    const val KEY_STORE_PRI_KEY = "sase.store.priKey"                  // device private key
    const val KEY_STORE_PUB_KEY = "sase.store.pubKey"                  // device public key
}
