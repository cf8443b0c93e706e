/*
 * Starts a Feishu login for Flutter. An fsRequest call carries appid and deviceId, which are set
 * on an IntentDispatcher builder together with the current activity. authorize is then given an
 * FsRequestCallback that completes the call's own result, so the answer comes back on the same
 * method call. The activity comes from the attach callbacks and must be set before fsRequest runs.
 */
package com.aliyun.security.sase.channel

import android.app.Activity
import android.content.Context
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
import s3.IntentDispatcher

class OAuthFeishuPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private val kChannelName = "sase/feishulogin"

    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private lateinit var activity: WeakReference<Activity>

    private fun fsRequest(call: Map<String, String>, result: Result) {
        val appid = call["appid"]
        val deviceId = call["deviceId"]

        val provider = "Feishu"

        // The provider is fixed to Feishu and the dialog is turned off; a missing appid or
        // deviceId is passed on as null.
        val builder = IntentDispatcher.Builder()
        builder.setAppId(appid)
        builder.setProvider(provider)
        builder.setShowDialog(false)
        builder.setDeviceId(deviceId)
        // The lateinit field throws if no activity was ever attached, and get() is null once the
        // activity has been collected.
        builder.setActivity(activity.get())

        IntentDispatcher.getInstance().authorize(builder, FsRequestCallback(result))
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, kChannelName)
        channel.setMethodCallHandler(this)
        SLog.d("feishu attached to engine")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        SLog.d("feishu onMethodCall: ${call.method}")
        if (call.method == "fsRequest") {
            // The cast checks only that the arguments are a Map; an argument that is not a map
            // throws ClassCastException here.
            fsRequest(call.arguments as Map<String, String>, result)
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Attach and reattach set the activity. The detach callbacks leave the old weak reference
        // in place.
        activity = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {}
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {}
}
