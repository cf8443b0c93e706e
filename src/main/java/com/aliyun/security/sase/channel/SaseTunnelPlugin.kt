/*
 * Bridges a Flutter app to the SASE tunnel client. Dart calls arrive on a method channel and are
 * dispatched by name to SaseClient. Tunnel state and error callbacks are turned into JSON and
 * pushed to Dart over an event channel. onAttachedToEngine must run first, because it creates both
 * channels, initializes SaseClient and registers the listener. The login, logout, start and stop
 * calls also need onAttachedToActivity to have stored an activity. Events reach Dart only while a
 * subscriber exists, since the sink is set in onListen and cleared in onCancel.
 */
package com.aliyun.security.sase.channel

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.aliyun.security.sase.AliyunSaseClient
import com.aliyun.security.sase.AliyunSaseOption
import com.aliyun.security.sase.channel.model.CSaseError
import com.aliyun.security.sase.channel.model.CSaseEvent
import com.aliyun.security.sase.channel.model.CSaseState
import com.aliyun.security.sase.client.SaseClient
import com.aliyun.security.sase.comm.logger.SLog
import com.aliyun.security.sase.common.SaseConfig
import com.google.gson.Gson

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.lang.ref.WeakReference

class SaseTunnelPlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
  private lateinit var context: Context
  /**
   * Held weakly so the plugin does not keep the activity alive. Every use below dereferences it
   * with !!, so those calls require an attached activity.
   */
  private lateinit var activity: WeakReference<Activity>
  /// event channel
  private lateinit var eChannel: EventChannel
  /**
   * Null until Dart subscribes in onListen, and null again after onCancel. While it is null,
   * sendEvent drops its data.
   */
  private var eventSink: EventSink? = null
  /// method channel
  private lateinit var mChannel: MethodChannel
  private val kChannelMethod = "sase/tunnel_method"
  private val kChannelEvent = "sase/tunnel_event"

  /**
   * Registered with SaseClient in onAttachedToEngine. Both callbacks wrap their data in a
   * CSaseEvent and send it as JSON. A state change uses 1 as the first constructor argument and an
   * error uses 0.
   */
  private val tunnelListener = object : AliyunSaseClient.SaseListener {
    override fun onServiceChange(paStatus: Boolean, gaStatus: Boolean) {
      SLog.e("on service change: $paStatus, $gaStatus")
      val state = CSaseState(paStatus, gaStatus);
      val event = CSaseEvent(1, null, state)
      sendEvent(Gson().toJson(event))
    }

    override fun onServiceError(code: Int, error: String) {
      // A code of 0 is not logged as an error, but it is still forwarded to Dart as an error
      // event.
      if (code != 0) SLog.e("on service error: $code, $error")
      val e = CSaseError(code, error);
      val event = CSaseEvent(0, e)
      sendEvent(Gson().toJson(event))
    }

  }
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    SLog.d("sase activity attached")
    activity = WeakReference(binding.activity)
    // Hands the same activity to SaseClient. onReattachedToActivityForConfigChanges runs this
    // again with the new activity.
    SaseClient.onAttachToActivity(activity.get()!!)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    mChannel = MethodChannel(binding.binaryMessenger, kChannelMethod)
    mChannel.setMethodCallHandler(this);
    eChannel = EventChannel(binding.binaryMessenger, kChannelEvent)
    eChannel.setStreamHandler(this);
    // The environment is read from SaseConfig for this context before the listener is registered.
    SaseClient.init(context, AliyunSaseOption().apply {
      env = SaseConfig.getAppEnv(context)
    })
    SaseClient.registerListener(tunnelListener)
    SLog.d("sase attached to engine")
  }

  override fun onCancel(arguments: Any?) {
    SLog.d("sase event onCancel $arguments")
    this.eventSink = null;
  }

  override fun onDetachedFromActivity() {
    SLog.d("sase activity detached")
    // Detaches the stored activity. A detach for a config change also goes through here.
    SaseClient.onDetachFromActivity(activity.get()!!)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    SLog.d("sase detached to engine")
    SaseClient.unregisterListener()
  }

  override fun onListen(arguments: Any?, events: EventSink?) {
    SLog.d("sase event onListen: $arguments, $events")
    this.eventSink = events;
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // log is left out because tracing it would print each message a second time. Every other call
    // except getStatus logs its name and arguments.
    if (call.method !in listOf("log", "getStatus")) {
      SLog.d("sase onMethodCall: ${call.method}, ${call.arguments}")
    }
    // Each branch replies once through result, and unknown names get notImplemented. The
    // single-value setters cast call.arguments to String, and enableGa and enablePa cast it to
    // Boolean, so any other argument type fails the cast.
    when (call.method) {
      "onLogin" -> { mOnLogin(call, result) }
      "onLogout" -> {
        SaseClient.onLogout(activity.get()!!)
        result.success(true)
      }
      "startService" -> { mStartService(call, result) }
      "stopService" -> {
        SaseClient.stopService(activity.get()!!)
        result.success(true)
      }
      "isConnected" -> {
        result.success(SaseClient.isConnected())
      }
      "decryptSecret" -> { result.success(SaseClient.decryptSecret(call.arguments as String)) }
      "setToken" -> { result.success(SaseClient.setToken(call.arguments as String)) }
      "setGaPolicy" -> { result.success(SaseClient.setGaPolicy(call.arguments as String)) }
      "signToken" -> { result.success(SaseClient.signToken(call.arguments as String)) }
      "setDnsGroup" -> { result.success(SaseClient.setDnsGroup(call.arguments as String)) }
      "setTunnelServer" -> { result.success(SaseClient.setTunnelServer(call.arguments as String)) }
      "setSamlServer" -> { result.success(SaseClient.setSamlServer(call.arguments as String)) }
      "enableGa" -> result.success(SaseClient.enableGa(call.arguments as Boolean))
      "enablePa" -> result.success(SaseClient.enablePa(call.arguments as Boolean))
      "getStatus" -> {
        val status = SaseClient.getStatus()
        // The status object goes back to Dart as a JSON string.
        result.success(Gson().toJson(status))
      }
      "getStorage" -> { result.success(SaseClient.getStorage(context)) }
      "getVersion" -> { result.success(SaseClient.getVersion()) }
      "getLogPath" -> { result.success(SaseClient.getLogPth(context)) }
      "getDevice" -> { result.success(SaseClient.getDevice(context)) }
      "errorReport" -> mOnException(call, result)
      "log" -> {
        // Expects a map holding a string level and a string message. "debug" is logged at level 0,
        // and any other level, for example "error", is logged at level 1.
        val params = call.arguments as Map<*, *>
        val level = params["level"] as String
        val message = params["message"] as String
        if ("debug" == level) {
          SaseClient.log(0, "SASE:flutter", message)
        } else {
          SaseClient.log(1, "SASE:flutter", message)
        }
        result.success(true)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Never replies on result. It throws a Throwable carrying the Dart-supplied errMsg, which
   * propagates out of onMethodCall.
   */
  private fun mOnException(call: MethodCall, result: Result) {
    val map = call.arguments as Map<*, *>
    val errMsg = map["errMsg"] as String
    throw Throwable(errMsg)
  }

  private fun mOnLogin(call: MethodCall, result: MethodChannel.Result) {
    val params = call.arguments as Map<*, *>
    val corp = params["corp"] as String
    val token = params["token"] as String
    // Passes null for the second parameter of onLogin. The result is returned to Dart before the
    // outcome is logged.
    val success = SaseClient.onLogin(activity.get()!!, null, corp, token)
    result.success(success)
    SLog.d("login result: $success")
  }

  private fun mStartService(call: MethodCall, result: Result) {
    val params = call.arguments as Map<*, *>
    val paStatus = params["paEnable"] as Boolean
    val gaStatus = params["gaEnable"] as Boolean
    // dnsGroup and tunnelServer are optional and fall back to "" when missing. paEnable and
    // gaEnable must be present as Booleans.
    val dns = (params["dnsGroup"] ?: "") as String
    val server = (params["tunnelServer"] ?: "") as String
    val success = SaseClient.startService(activity.get()!!, paStatus, gaStatus, dns, server)
    result.success(success)
  }

  private fun sendEvent(data: String) {
    // Posting to the main looper delivers the event on the platform thread, which EventSink
    // requires, whatever thread the callback ran on. The sink is read at delivery time, so an
    // event posted just before onCancel is dropped.
    Handler(Looper.getMainLooper()).post {
      eventSink?.success(data)
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Stores the new activity and registers it with SaseClient again.
    onAttachedToActivity(binding)
  }

}
