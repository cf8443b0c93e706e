// Stand-in for the Feishu sign-in SDK (package s3): not the provider's code. A request goes to
// the Feishu app as an Intent; the app's answer comes back as an Intent that the host activity
// hands to handleIntent.
package s3

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import java.util.UUID

class AuthResult(val code: String, val message: String)

interface AuthCallback {
    fun onSuccess(success: AuthResult)
    fun onError(error: AuthResult)
}

class IntentDispatcher private constructor() {
    companion object {
        const val PROVIDER_PACKAGE = "com.ss.android.lark"
        const val ACTION_AUTHORIZE = "s3.action.AUTHORIZE"
        const val EXTRA_APP_ID = "s3.appId"
        const val EXTRA_DEVICE_ID = "s3.deviceId"
        const val EXTRA_STATE = "s3.state"
        const val EXTRA_CODE = "s3.code"
        const val EXTRA_ERR_CODE = "s3.errCode"
        const val EXTRA_ERR_MSG = "s3.errMsg"
        /** errCode of a request that could not reach the Feishu app. */
        const val ERR_NOT_INSTALLED = "-2"

        private val instance = IntentDispatcher()

        @JvmStatic
        fun getInstance() = instance
    }

    class Builder {
        internal var appId: String? = null
        internal var provider: String? = null
        internal var showDialog = false
        internal var deviceId: String? = null
        internal var activity: Activity? = null

        fun setAppId(appId: String?) = apply { this.appId = appId }
        fun setProvider(provider: String?) = apply { this.provider = provider }
        fun setShowDialog(showDialog: Boolean) = apply { this.showDialog = showDialog }
        fun setDeviceId(deviceId: String?) = apply { this.deviceId = deviceId }
        fun setActivity(activity: Activity?) = apply { this.activity = activity }
    }

    private var pendingState: String? = null
    private var pendingCallback: AuthCallback? = null

    fun authorize(builder: Builder, callback: AuthCallback) {
        val activity = builder.activity
        val installed = try {
            activity?.packageManager?.getPackageInfo(PROVIDER_PACKAGE, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (activity == null || !installed) {
            callback.onError(AuthResult(ERR_NOT_INSTALLED, "${builder.provider} app not installed"))
            return
        }
        val state = UUID.randomUUID().toString()
        pendingState = state
        pendingCallback = callback
        activity.startActivity(Intent(ACTION_AUTHORIZE).setPackage(PROVIDER_PACKAGE)
            .putExtra(EXTRA_APP_ID, builder.appId)
            .putExtra(EXTRA_DEVICE_ID, builder.deviceId)
            .putExtra(EXTRA_STATE, state))
    }

    /**
     * Answers the pending request when the intent carries its answer; a null intent, one without
     * an answer, or a repeat does nothing.
     */
    fun handleIntent(activity: Activity, intent: Intent?): Boolean {
        val state = intent?.getStringExtra(EXTRA_STATE) ?: return false
        val callback = pendingCallback
        if (callback == null || state != pendingState) return false
        pendingState = null
        pendingCallback = null
        val errCode = intent.getStringExtra(EXTRA_ERR_CODE) ?: "0"
        if (errCode == "0") {
            callback.onSuccess(AuthResult(intent.getStringExtra(EXTRA_CODE) ?: "", "ok"))
        } else {
            callback.onError(AuthResult(errCode, intent.getStringExtra(EXTRA_ERR_MSG) ?: ""))
        }
        return true
    }
}
