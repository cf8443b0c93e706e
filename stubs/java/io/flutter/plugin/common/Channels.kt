// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common): not Flutter's
// code. Messages travel as plain objects through BinaryMessenger, which also plays the Dart end
// for the host (the example and the tests).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/**
 * Carries calls between the plugins (native end) and the Dart end of each named channel.
 */
class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Any?>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    internal fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) {
            callback?.notImplemented()
            return
        }
        val answer = handler(call)
        callback?.success(answer)
    }

    /**
     * Dart end: calls a channel's method. A RuntimeException of the handler answers as an error,
     * as the engine does; any other Throwable propagates.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        if (handler == null) {
            result.notImplemented()
            return
        }
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    /** Dart end: starts listening on an event channel. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    /** Dart end: stops listening on an event channel. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    /** Dart end: receives the methods that native code invokes on a channel. */
    fun setDartHandler(channel: String, handler: ((MethodCall) -> Any?)?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.invokeDart(name, MethodCall(method, arguments), callback)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
