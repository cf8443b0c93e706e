/*
 * Adapts the system VPN consent flow to the activity result API, yielding true when consent
 * already exists or the user grants it.
 */
package com.aliyun.security.sase.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.aliyun.security.sase.comm.logger.SLog

class SaseContract : ActivityResultContract<Void?, Boolean>() {

    private var confirmationIntent: Intent? = null
    override fun createIntent(context: Context, input: Void?): Intent {
        // Uses the intent stored by getSynchronousResult just before launch, then clears it so
        // each intent is used once.
        return confirmationIntent!!.also { confirmationIntent = null }
    }

    override fun getSynchronousResult(
        context: Context,
        input: Void?
    ): ActivityResultContract.SynchronousResult<Boolean>? {
        confirmationIntent = VpnService.prepare(context)
        SLog.d("confirmation intent state: ${confirmationIntent == null}")
        // A null prepare intent means consent is already granted, so no activity is launched.
        return if (confirmationIntent != null) null else ActivityResultContract.SynchronousResult(true)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        return (resultCode == Activity.RESULT_OK)
    }

}
