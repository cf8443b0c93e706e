package com.aliyun.security.sase.ddshare

import a2.DingtalkHandler
import a2.DingtalkSdk
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import c2.DingtalkResponse
import com.aliyun.security.sase.channel.OAuthDingtalkPlugin
import com.aliyun.security.sase.comm.logger.SLog

/**
 * The DingTalk app opens this activity with its answer to a login request; the answer is handed
 * on to OAuthDingtalkPlugin as the KEY_ACTION broadcast inside this package.
 */
class DDShareActivity : Activity(), DingtalkHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DingtalkSdk.getApi(this, OAuthDingtalkPlugin.ddAppId, true).handleIntent(intent, this)
        finish()
    }

    override fun onResponse(response: DingtalkResponse) {
        SLog.d("dingtalk answer: ${response.errCode}, ${response.errMsg}")
        sendBroadcast(Intent(OAuthDingtalkPlugin.KEY_ACTION).setPackage(packageName)
            .putExtra(OAuthDingtalkPlugin.KEY_CODE, response.code)
            .putExtra(OAuthDingtalkPlugin.KEY_ERR_CODE, response.errCode)
            .putExtra(OAuthDingtalkPlugin.KEY_ERR_MSG, response.errMsg))
    }
}
