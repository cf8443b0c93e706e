// Stand-in for the Flutter embedding's activity plugin API: not Flutter's code.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

/**
 * Unlike Flutter's binding, listeners cannot be removed and activity results are not forwarded.
 */
class ActivityPluginBinding(val activity: Activity) {
    internal val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }
}

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
