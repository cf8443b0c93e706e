/*
 * Connects Flutter to the WeWork API for login. The API object is created when the engine
 * attaches. wxRegister registers an app schema and returns the SDK's answer. wxRequest sends a
 * WWAuthMessage request whose response callback completes the call with errCode and code. The
 * plugin does not follow the activity lifecycle and works from the application context alone.
 */
package com.aliyun.security.sase.channel

import android.app.Activity
import android.content.Context
import com.aliyun.security.sase.comm.logger.SLog
import com.tencent.wework.api.IWWAPI
import com.tencent.wework.api.WWAPIFactory
import com.tencent.wework.api.model.WWAuthMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

class OAuthWechatPlugin : FlutterPlugin, MethodCallHandler {
    private val kChannelName = "sase/wechatlogin"

    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private lateinit var iwwapi: IWWAPI
    private lateinit var activity: WeakReference<Activity>

    private fun wxRegister(call: String, result: Result) {
        // The argument is the schema string itself, and result receives the value that registerApp
        // returns, unchanged.
        val register = iwwapi.registerApp(call)
        SLog.d("weixin register app schema: $call, $register")
        result.success(register)
    }

    private fun wxRequest(call: Map<String, String>, result: Result) {
        val sch = call["schema"]
        val state = call["state"]
        val appid = call["appid"]
        val agentId = call["agentId"]

        SLog.d("weixin request: $sch, $state, $appid, $agentId")

        // Each of the four fields is copied from the argument map and is null when its key is
        // missing.
        val req = WWAuthMessage.Req()
        req.sch = sch
        req.state = state
        req.appId = appid
        req.agentId = agentId

        // Only a response of type WWAuthMessage.Resp completes the call, and a null code is sent
        // as an empty string.
        iwwapi.sendMessage(req) { baseResp ->
            if (baseResp is WWAuthMessage.Resp) {
                SLog.d("weixin response " + baseResp.errCode + ", " + baseResp.errMsg + ", " + baseResp.state)
                result.success(mapOf(
                    "errCode" to baseResp.errCode,
                    "code" to (baseResp.code ?: ""),
                ))
            }
        }
    }
    
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, kChannelName)
        channel.setMethodCallHandler(this)
        // iwwapi is created here, so wxRegister and wxRequest depend on onAttachedToEngine having
        // run first.
        iwwapi = WWAPIFactory.createWWAPI(context)
        SLog.d("weixin attached to engine")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        SLog.d("weixin onMethodCall: ${call.method}")
        if (call.method == "wxRegister") {
            wxRegister(call.arguments as String, result)
        } else if (call.method == "wxRequest") {
            wxRequest(call.arguments as Map<String, String>, result)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {}
}
