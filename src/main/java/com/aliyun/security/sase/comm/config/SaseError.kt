/*
 * Pairs each error entry with a numeric code and a message, with SUCCESS at 0 and every other code
 * negative. Both fields are mutable and each enum entry is one shared instance, so rspError and
 * message rewrite entries in place for every later reader.
 */
package com.aliyun.security.sase.comm.config

/**
 * The codes and messages listed here are only starting values, since both are var.
 */
enum class SaseError(var code: Int, var message: String) {
    SUCCESS(0, ""),
    CErrorUserToken(-100000, "get user token failed"),
    CErrorDeviceRegister(-100001, "device register failed"),
    CErrorAuthFailed(-100002, "authentication failed"),
    CErrorParamInvalid(-100003, "input param invalid"),
    CErrorNoVpnPms(-100004, "the user is not authorized to use the vpn"),
    CErrorLoginFirst(-100005, "must login to start the service"),
    CErrorBindFailed(-100006, "bind sase service failed"),
    CErrorGaClose(-100007, "ga is disabled on the server"),

    SErrorAuth(-200101, "authentication failed"),
    SErrorNotAllow(-200102, "the request interface is not allow"),
    SErrorParams(-200103, "request parameter error"),
    SErrorAliUid(-200104, "invalid aliuid"),

    SErrorUser(-200208, "user not fund"),
    SErrorCorp(-200500, "corp name not exist"),

    SErrorLockedD(-300100, "the device is locked"),
    SErrorLostD(-300101, "the device has been lost"),
    SErrorRegisteredD(-300102, "the device has been registered"),

    SErrorDisableU(-300103, "user was disabled"),
    SErrorLimitU(-300104, "the number of user devices exceeds the upper limit"),
    SErrorRegistrationU(-300105, "the user has applied for registration"),
    SErrorNoLimitU(-300106, "the number limit of user devices is removed"),

    /**
     * The -9999xx block covers json, response, network and unknown failures.
     */
    SErrorJson(-999996, "json format error"),
    SErrorResponse(-999997, "server response error"),
    SErrorNetwork(-999998, "network error"),
    SErrorUnknown(-999999, "unknown error")
    ;

    companion object {
        /**
         * Reuses SErrorResponse for any server code, e.g. rspError(-1, null) leaves it at code -1
         * with an empty message, and -999997 is not restored.
         */
        fun rspError(code: Int, message: String?): SaseError {
            SErrorResponse.apply {
                this.code = code
                this.message = message ?: ""
            }
            return SErrorResponse
        }
    }

    /**
     * Overwrites this entry's message and returns the same entry, so CErrorAuthFailed message "x"
     * changes CErrorAuthFailed itself.
     */
    infix fun message(message: String): SaseError {
        this.message = message
        return this
    }
}
