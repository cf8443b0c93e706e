/*
 * Hosts the Flutter UI, adds five native channel plugins to its engine and passes incoming intents
 * to the shared IntentDispatcher. Intents reach the dispatcher from three callbacks: a new intent,
 * every resume and each activity result. Because onResume re-reads getIntent(), the launch intent
 * reaches handleIntent again on each resume. Plugins are removed on destroy.
 */
package com.aliyun.security.sase

import android.content.Intent
import androidx.annotation.NonNull
import com.aliyun.security.sase.channel.OAuthDingtalkPlugin
import com.aliyun.security.sase.channel.OAuthFeishuPlugin
import com.aliyun.security.sase.channel.OAuthWechatPlugin
import com.aliyun.security.sase.channel.SaseNacPlugin
import com.aliyun.security.sase.channel.SaseTunnelPlugin
import s3.IntentDispatcher
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterFragmentActivity() {
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The custom plugins are added by hand after the generated registrant has run.
        flutterEngine.plugins.add(OAuthDingtalkPlugin())
        flutterEngine.plugins.add(OAuthWechatPlugin())
        flutterEngine.plugins.add(OAuthFeishuPlugin())
        flutterEngine.plugins.add(SaseTunnelPlugin())
        flutterEngine.plugins.add(SaseNacPlugin())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        IntentDispatcher.getInstance().handleIntent(this, intent)
    }


    override fun onResume() {
        super.onResume()
        IntentDispatcher.getInstance().handleIntent(this, getIntent())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data may be null when the started activity returned no intent; it is passed on as is.
        IntentDispatcher.getInstance().handleIntent(this, data)
    }

    override fun onDestroy() {
        // Skipped when no engine is attached. It runs before super.onDestroy, so plugins are
        // removed while the engine still exists.
        flutterEngine?.plugins?.removeAll()
        super.onDestroy()
    }
}
