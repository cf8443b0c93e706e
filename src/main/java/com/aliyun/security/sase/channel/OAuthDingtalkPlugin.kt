/*
 * Bridges a Flutter method channel to a DingTalk login: a ddRequest call checks that the app is
 * installed and that the version fits, then sends an sns_login request through the SDK. The answer
 * does not come back on the call's result. It arrives as a broadcast with action KEY_ACTION, which
 * the receiver (registered while an activity is attached) turns into a ddResponse call back to
 * Flutter over the same channel. Local failures take that same ddResponse path. onAttachedToEngine
 * must run before any response, since ddResponse uses the channel, and onAttachedToActivity must
 * run before ddRequest, since the request needs the activity.
 */
package com.aliyun.security.sase.channel

import a2.DingtalkSdk
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import c2.DingtalkRequest
import com.aliyun.security.sase.comm.logger.SLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

class OAuthDingtalkPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        const val KEY_ERR_CODE = "dd_err_code"
        const val KEY_ERR_MSG = "dd_err_msg"
        const val KEY_CODE = "dd_code"
        const val KEY_ACTION = "sase_login_dingtalk"
        /**
         * Holds the last non-null appid passed to ddRequest; it lives in the companion, so every
         * instance shares one value.
         */
        var ddAppId : String = ""
    }

    private val kChannelName = "sase/dingtalklogin"

    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private lateinit var activity: WeakReference<Activity>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action != KEY_ACTION) return
            val code = intent.getStringExtra(KEY_CODE) ?: ""
            // A missing error code defaults to -3, and a missing code defaults to an empty string.
            val errCode = intent.getIntExtra(KEY_ERR_CODE, -3)
            val errMsg = intent.getStringExtra(KEY_ERR_MSG)
            SLog.d("dingtalk sso reveive: $errCode, $errMsg")
            // errMsg is only logged; Flutter receives just errCode and code.
            ddResponse(errCode, code)
        }
    }

    private fun ddRequest(call: Map<String, String>) {
        val appid = call["appid"]
        val state = call["state"]
        if (appid != null) {
            ddAppId = appid
        }
        SLog.d("dingtalk appid: $appid, state: $state")

        // The lateinit activity throws if onAttachedToActivity never ran; once the activity has
        // been collected, get() yields null, which is passed on as is.
        val api = DingtalkSdk.getApi(activity.get(), appid, true)

        // Local failures use their own codes, sent with an empty code: -100 when the app is not
        // installed, -101 when the request version is above the api's supported version.
        if (!api.isInstalled) {
            SLog.e("dingtalk not installed")
            ddResponse(-100, "")
            return
        }

        val req = DingtalkRequest()
        // The request is sent only when its version is at most api.supportedVersion.
        if (req.version > api.supportedVersion) {
            SLog.e("dingtalk version not support")
            ddResponse(-101, "")
            return
        }

        req.type = "sns_login"
        req.state = state
        api.send(req)
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        val filter = IntentFilter()
        filter.addAction(KEY_ACTION)
        // The receiver is not exported, so broadcasts from other apps do not reach it; before
        // Android 13 a signature permission of this app keeps them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activityPluginBinding.activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(activityPluginBinding.activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        activity = WeakReference(activityPluginBinding.activity)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, kChannelName)
        channel.setMethodCallHandler(this)
        SLog.d("dingtalk attached to engine")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        SLog.d("dingtalk onMethodCall: ${call.method}")
        if (call.method == "ddRequest") {
            // Nothing is sent on result here; the outcome reaches Flutter through a separate
            // ddResponse method call.
            ddRequest(call.arguments as Map<String, String>)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromActivity() {
        // Unregisters through the weak reference, so if the activity is already gone nothing is
        // unregistered.
        activity.get()?.unregisterReceiver(receiver)
    }

    /**
     * A config-change detach unregisters too, and reattach registers again through
     * onAttachedToActivity, so each attachment holds one registration.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    /**
     * Pushes a ddResponse method call with code and errCode to Flutter; broadcast results and the
     * local -100/-101 failures both go through here.
     */
    private fun ddResponse(errCode: Int, code: String) {
        channel.invokeMethod("ddResponse", mapOf(
            "code" to code,
            "errCode" to errCode,
        ))
    }
}
