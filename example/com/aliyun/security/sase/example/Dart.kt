package com.aliyun.security.sase.example

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Dart end of the channels, played by the host through the Flutter stand-in's messenger.
 * Calls are made on the main thread; waits idle the main looper so that posted events arrive.
 */
class Dart(private val messenger: BinaryMessenger) {
    class Answer : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        @Volatile var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorMessage; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    /** What native code invoked on the Dart end, per channel. */
    val received = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    fun call(channel: String, method: String, arguments: Any? = null): Answer =
        Answer().also { messenger.invokeMethod(channel, method, arguments, it) }

    fun listen(channel: String): MutableList<Any?> {
        val events = CopyOnWriteArrayList<Any?>()
        messenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorMessage) }
            override fun endOfStream() {}
        })
        return events
    }

    fun receive(channel: String) = messenger.setDartHandler(channel) { received.add(channel to it); null }

    /** Idles the main looper until the condition holds; false after the timeout. */
    fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
