// Stand-in for the WeChat Work open SDK (com.tencent.wework.api): not the provider's code. A
// request goes to the WeChat Work app as an Intent; its answer comes back as a broadcast to the
// registered schema, which this SDK hands to the request's callback.
package com.tencent.wework.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import com.tencent.wework.api.model.BaseMessage
import com.tencent.wework.api.model.WWAuthMessage

fun interface IWWAPIEventHandler {
    fun handleResp(resp: BaseMessage)
}

/**
 * The real IWWAPI also offers isWWAppInstalled and further calls; this stub has only these two.
 */
interface IWWAPI {
    fun registerApp(schema: String): Boolean
    fun sendMessage(req: BaseMessage, callback: IWWAPIEventHandler): Boolean
}

object WWAPIFactory {
    const val PROVIDER_PACKAGE = "com.tencent.wework"
    const val ACTION_AUTH = "com.tencent.wework.api.action.AUTH"
    const val EXTRA_SCHEMA = "wwapi.schema"
    const val EXTRA_APP_ID = "wwapi.appId"
    const val EXTRA_AGENT_ID = "wwapi.agentId"
    const val EXTRA_STATE = "wwapi.state"
    const val EXTRA_CODE = "wwapi.code"
    const val EXTRA_ERR_CODE = "wwapi.errCode"
    const val EXTRA_ERR_MSG = "wwapi.errMsg"
    /** errCode of a request that could not reach the WeChat Work app. */
    const val ERR_NOT_INSTALLED = -1

    @JvmStatic
    fun createWWAPI(context: Context): IWWAPI = WWAPI(context.applicationContext)
}

private class WWAPI(private val context: Context) : IWWAPI {
    private var schema: String? = null

    override fun registerApp(schema: String): Boolean {
        this.schema = schema
        return schema.isNotEmpty()
    }

    private fun installed() = try {
        context.packageManager.getPackageInfo(WWAPIFactory.PROVIDER_PACKAGE, 0) != null
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun sendMessage(req: BaseMessage, callback: IWWAPIEventHandler): Boolean {
        // Only auth requests are sent: any other message, such as the real SDK's share messages,
        // returns false without calling back.
        val auth = req as? WWAuthMessage.Req ?: return false
        val schema = auth.sch ?: this.schema
        if (schema == null || !installed()) {
            callback.handleResp(WWAuthMessage.Resp().apply {
                errCode = WWAPIFactory.ERR_NOT_INSTALLED
                errMsg = "WeChat Work app not installed"
                state = auth.state
            })
            return false
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.getStringExtra(WWAPIFactory.EXTRA_STATE) != auth.state) return
                context.unregisterReceiver(this)
                callback.handleResp(WWAuthMessage.Resp().apply {
                    errCode = intent.getIntExtra(WWAPIFactory.EXTRA_ERR_CODE, -1)
                    errMsg = intent.getStringExtra(WWAPIFactory.EXTRA_ERR_MSG)
                    state = auth.state
                    code = intent.getStringExtra(WWAPIFactory.EXTRA_CODE)
                })
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(schema), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(schema))
        }
        context.startActivity(Intent(WWAPIFactory.ACTION_AUTH).setPackage(WWAPIFactory.PROVIDER_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(WWAPIFactory.EXTRA_SCHEMA, schema)
            .putExtra(WWAPIFactory.EXTRA_APP_ID, auth.appId)
            .putExtra(WWAPIFactory.EXTRA_AGENT_ID, auth.agentId)
            .putExtra(WWAPIFactory.EXTRA_STATE, auth.state))
        return true
    }
}
