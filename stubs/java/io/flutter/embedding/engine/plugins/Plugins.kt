// Stand-in for the Flutter embedding's plugin API (io.flutter.embedding.engine.plugins): not
// Flutter's code. The engine's registry attaches each added plugin to the engine and, when
// ActivityAware, to the activity.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val engineBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** A second plugin of the same class is ignored, as the engine does. */
    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(engineBinding)
        activityBinding?.let { if (plugin is ActivityAware) plugin.onAttachedToActivity(it) }
    }

    fun attachToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun removeAll() {
        activityBinding?.let { plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() } }
        activityBinding = null
        plugins.values.forEach { it.onDetachedFromEngine(engineBinding) }
        plugins.clear()
    }
}
