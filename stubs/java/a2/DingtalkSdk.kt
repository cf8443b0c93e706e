// Stand-in for the DingTalk open SDK (package a2): not the provider's code. A request goes to the
// DingTalk app as an Intent; its answer comes back as an Intent to the app's answer activity,
// which reads it through handleIntent.
package a2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import c2.DingtalkRequest
import c2.DingtalkResponse

fun interface DingtalkHandler {
    fun onResponse(response: DingtalkResponse)
}

class DingtalkApi internal constructor(private val context: Context?, private val appId: String?) {
    companion object {
        const val PROVIDER_PACKAGE = "com.alibaba.android.rimet"
        const val ACTION_REQUEST = "a2.action.REQUEST"
        const val EXTRA_APP_ID = "a2.appId"
        const val EXTRA_TYPE = "a2.type"
        const val EXTRA_STATE = "a2.state"
        const val EXTRA_CODE = "a2.code"
        const val EXTRA_ERR_CODE = "a2.errCode"
        const val EXTRA_ERR_MSG = "a2.errMsg"
    }

    private val provider = try {
        context?.packageManager?.getPackageInfo(PROVIDER_PACKAGE, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    val isInstalled: Boolean
        get() = provider != null

    /** The newest request version the installed DingTalk app handles: its version code. */
    @Suppress("DEPRECATION")
    val supportedVersion: Int
        get() = provider?.versionCode ?: 0

    fun send(request: DingtalkRequest): Boolean {
        if (context == null || !isInstalled) return false
        context.startActivity(Intent(ACTION_REQUEST).setPackage(PROVIDER_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_APP_ID, appId)
            .putExtra(EXTRA_TYPE, request.type)
            .putExtra(EXTRA_STATE, request.state))
        return true
    }

    /** Reads DingTalk's answer from the intent that opened the answer activity. */
    fun handleIntent(intent: Intent?, handler: DingtalkHandler): Boolean {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false
        handler.onResponse(DingtalkResponse(
            intent.getStringExtra(EXTRA_CODE),
            intent.getIntExtra(EXTRA_ERR_CODE, -1),
            intent.getStringExtra(EXTRA_ERR_MSG),
            intent.getStringExtra(EXTRA_STATE)))
        return true
    }
}

object DingtalkSdk {
    @JvmStatic
    fun getApi(context: Context?, appId: String?, flag: Boolean): DingtalkApi = DingtalkApi(context, appId)
}
