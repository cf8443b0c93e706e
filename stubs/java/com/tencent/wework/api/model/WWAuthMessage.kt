// Stand-in for the WeChat Work open SDK's messages: not the provider's code.
package com.tencent.wework.api.model

open class BaseMessage

class WWAuthMessage {
    class Req : BaseMessage() {
        var sch: String? = null
        var state: String? = null
        var appId: String? = null
        var agentId: String? = null
    }

    class Resp : BaseMessage() {
        var errCode: Int = 0
        var errMsg: String? = null
        var state: String? = null
        var code: String? = null
    }
}
