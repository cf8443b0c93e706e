/*
 * Checks the DingTalk, WeChat Work and Feishu sign-in channels that Dart calls. Each test first
 * calls with no provider app installed and expects an error answer. It then installs the provider
 * package in the Robolectric package manager and expects the next started activity to target that
 * package. Last, it feeds the provider's reply back by that provider's route: an activity launch
 * for DingTalk, a broadcast for WeChat Work, a new intent on the host activity for Feishu.
 */
package com.aliyun.security.sase

import a2.DingtalkApi
import android.content.Intent
import android.content.pm.PackageInfo
import com.aliyun.security.sase.ddshare.DDShareActivity
import com.aliyun.security.sase.example.Host
import com.tencent.wework.api.WWAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import s3.IntentDispatcher

@RunWith(SaseTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own Host and starts with
     * no provider installed.
     */
    private val host = Host().launch()

    /**
     * Registers a package under the given name with the shadow package manager. The version code
     * matters for DingTalk, whose api reports it as the supported request version.
     */
    @Suppress("DEPRECATION")
    private fun installProvider(packageName: String, versionCode: Int = 1) =
        shadowOf(host.app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.versionCode = versionCode
        })

    /**
     * Pops the next activity the app started and asserts it went to the provider package. It fails
     * if nothing was started, so it must follow the call that sends the request.
     */
    private fun providerRequest(packageName: String): Intent {
        val request = shadowOf(host.app).nextStartedActivity
        assertEquals(packageName, request.`package`)
        return request
    }

    @Test
    fun `DingTalk login answers later through ddResponse`() {
        val channel = "sase/dingtalklogin"
        // Listens on the channel, so calls the native side makes back to Dart are recorded in
        // received.
        host.dart.receive(channel)
        val args = mapOf("appid" to "dd-app", "state" to "st")
        // The DingTalk answer arrives as a separate ddResponse call back to Dart, not as the
        // result of ddRequest, so the test reads the last recorded message.
        fun lastResponse() = host.dart.received.last().second.let { it.method to it.arguments }

        host.dart.call(channel, "ddRequest", args)
        // Without the DingTalk package installed, the answer is errCode -100 with an empty code.
        assertEquals("ddResponse" to mapOf("code" to "", "errCode" to -100), lastResponse())
        installProvider(DingtalkApi.PROVIDER_PACKAGE)
        host.dart.call(channel, "ddRequest", args)
        // Installed at version code 1, the request is still refused, now with -101.
        assertEquals("ddResponse" to mapOf("code" to "", "errCode" to -101), lastResponse())

        // Int.MAX_VALUE as the version code clears any version check, so the request goes to
        // DingTalk carrying the given state.
        installProvider(DingtalkApi.PROVIDER_PACKAGE, Int.MAX_VALUE)
        host.dart.call(channel, "ddRequest", args)
        assertEquals("st", providerRequest(DingtalkApi.PROVIDER_PACKAGE).getStringExtra(DingtalkApi.EXTRA_STATE))
        // Launching the answer activity with a code and errCode 0 plays DingTalk's reply, and a
        // third ddResponse follows.
        Robolectric.buildActivity(DDShareActivity::class.java, Intent()
            .putExtra(DingtalkApi.EXTRA_CODE, "dd-code").putExtra(DingtalkApi.EXTRA_ERR_CODE, 0)).setup()
        // Three messages: the two refusals and this answer.
        assertTrue(host.dart.await { host.dart.received.size == 3 })
        assertEquals("ddResponse" to mapOf("code" to "dd-code", "errCode" to 0), lastResponse())
    }

    @Test
    fun `WeChat Work registers the schema and answers the auth request`() {
        val channel = "sase/wechatlogin"
        // The schema registered here is used later as the broadcast action of the reply.
        assertEquals(true, host.dart.call(channel, "wxRegister", "wwauth01").value)
        val args = mapOf("schema" to "wwauth01", "state" to "st", "appid" to "ww-app", "agentId" to "1000")
        // Not installed: the call answers at once with ERR_NOT_INSTALLED in its errCode.
        assertEquals(WWAPIFactory.ERR_NOT_INSTALLED, (host.dart.call(channel, "wxRequest", args).value as Map<*, *>)["errCode"])

        installProvider(WWAPIFactory.PROVIDER_PACKAGE)
        // With the provider installed, the call stays open until the reply arrives.
        val answer = host.dart.call(channel, "wxRequest", args)
        val request = providerRequest(WWAPIFactory.PROVIDER_PACKAGE)
        // The reply uses the schema from the request's EXTRA_SCHEMA as its action and the matching
        // state. The open call then completes with errCode and code only.
        host.app.sendBroadcast(Intent(request.getStringExtra(WWAPIFactory.EXTRA_SCHEMA))
            .putExtra(WWAPIFactory.EXTRA_STATE, "st").putExtra(WWAPIFactory.EXTRA_ERR_CODE, 0)
            .putExtra(WWAPIFactory.EXTRA_CODE, "ww-code"))
        assertTrue(host.dart.await { answer.done })
        assertEquals(mapOf("errCode" to 0, "code" to "ww-code"), answer.value)
    }

    @Test
    fun `Feishu login answers the fsRequest call`() {
        val channel = "sase/feishulogin"
        val args = mapOf("appid" to "fs-app", "deviceId" to "dev")
        // With no Feishu dispatcher installed, the call answers at once with errCode -2 and an
        // empty code.
        assertEquals(mapOf("errCode" to -2, "code" to ""), host.dart.call(channel, "fsRequest", args).value)

        installProvider(IntentDispatcher.PROVIDER_PACKAGE)
        val answer = host.dart.call(channel, "fsRequest", args)
        // The plugin's state travels with the request, and the reply must carry it back.
        val state = providerRequest(IntentDispatcher.PROVIDER_PACKAGE).getStringExtra(IntentDispatcher.EXTRA_STATE)
        // A new intent without the state is ignored, so the call stays open.
        host.controller.newIntent(Intent())
        assertEquals(false, answer.done)
        host.controller.newIntent(Intent().putExtra(IntentDispatcher.EXTRA_STATE, state)
            .putExtra(IntentDispatcher.EXTRA_CODE, "fs-code"))
        assertEquals(mapOf("errCode" to 0, "code" to "fs-code"), answer.value)
    }
}
