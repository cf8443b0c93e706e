// Stand-in for the DingTalk open SDK's messages (package c2): not the provider's code.
package c2

class DingtalkRequest {
    /** Version of this request format. */
    val version: Int = 20230101
    var type: String? = null
    var state: String? = null
}

class DingtalkResponse(val code: String?, val errCode: Int, val errMsg: String?, val state: String?)
