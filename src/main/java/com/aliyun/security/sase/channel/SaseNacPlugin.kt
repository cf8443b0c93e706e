/*
 * Exposes network access setup to Flutter over a method channel and streams its progress over an
 * event channel. connectNac reads certUrl, corp, token and username, starts
 * SaseClientNac.connectNac with the activity and two callbacks, and replies true at once. The step
 * and error callbacks are serialized by Gson into CNacEvent JSON (type 0 for steps, 1 for errors)
 * and pushed to the current event sink. connectNac also returns a function, which the plugin keeps
 * and calls with each permission result the activity delivers. removeNac works from the
 * application context.
 */
package com.aliyun.security.sase.channel

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.aliyun.security.sase.channel.model.CNacEvent
import com.aliyun.security.sase.client.nac.SaseClientNac
import com.aliyun.security.sase.comm.logger.SLog
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference

class SaseNacPlugin : FlutterPlugin, MethodCallHandler, StreamHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {
    private val kChannelMethod = "sase/nac_method"
    private val kChannelEvent = "sase/nac_event"

    private lateinit var mChannel : MethodChannel
    private lateinit var eChannel : EventChannel
    private lateinit var context: Context
    private lateinit var activity: WeakReference<Activity>
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Replaced on each connectNac, so only the latest connect receives permission results; it
     * stays null until the first connect.
     */
    private var onPmsRequest: ((Int, IntArray) -> Unit)? = null

    private fun mConnectNac(call: MethodCall, result: Result) {
        val params = call.arguments as Map<*, *>
        // Each parameter must be a non-null String; a missing key or another type throws a cast
        // exception before the connect starts.
        val cert = params["certUrl"] as String
        val corp = params["corp"] as String
        val token = params["token"] as String
        val user = params["username"] as String

        onPmsRequest = SaseClientNac.connectNac(
            activity.get()!!,
            cert, corp, token, user,
            { event ->
                SLog.d("nac step value: $event")
                val json = Gson().toJson(CNacEvent(type = 0, step = event))
                sendEvent(json)
            },
            { error ->
                SLog.e("nac error value: $error")
                val json = Gson().toJson(CNacEvent(type = 1, error = error))
                sendEvent(json)
            }
        )

        // True only means the connect was started; its progress and failures arrive later as
        // events.
        result.success(true)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        SLog.d("nac activity attached")
        activity = WeakReference(binding.activity)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, kChannelMethod)
        mChannel.setMethodCallHandler(this)
        eChannel = EventChannel(flutterPluginBinding.binaryMessenger, kChannelEvent)
        eChannel.setStreamHandler(this)
    }

    override fun onCancel(arguments: Any?) {
        SLog.d("nac event onCancel $arguments")
        eventSink = null
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        SLog.d("nac event onListen: $arguments, $sink")
        // Events sent while no listener is attached are dropped, because sendEvent checks the sink
        // for null.
        eventSink = sink
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "connectNac") {
            mConnectNac(call, result)
        } else if (call.method == "removeNac") {
            SaseClientNac.removeNac(context)
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {}
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {}

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        onPmsRequest?.invoke(requestCode, grantResults)
        SLog.d("nac permission request: $requestCode, $permissions, $grantResults")
        // Every request code is forwarded to the stored callback and reported as handled.
        return true
    }

    private fun sendEvent(data: String) {
        // Posts to the main looper because event sink calls must run on the platform thread,
        // whatever thread the callbacks run on.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            eventSink?.success(data)
        }
    }
}
