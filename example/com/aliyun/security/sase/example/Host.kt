package com.aliyun.security.sase.example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import com.aliyun.security.sase.MainActivity
import com.aliyun.security.sase.service.SaseService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Android's part for the example and the tests: runs SaseService with its real binder for the
 * app's bind, starts the service that the app asked to start, and launches the app from its
 * manifest.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: ServiceController<SaseService> =
        Robolectric.buildService(SaseService::class.java, Intent(app, SaseService::class.java)).create()
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var dart: Dart

    init {
        // The device is on an unmetered Wi-Fi network with internet access.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        val bind = Intent(app, SaseService::class.java).setAction("sase.vpn.SaseService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, SaseService::class.java), service.get().onBind(bind))
    }

    fun launch(): Host {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        dart = Dart(activity.flutterEngine!!.binaryMessenger)
        return this
    }

    /** Starts the foreground service that the app asked for, if it asked. */
    fun startRequestedService(): Boolean {
        dart.await(2_000) { false }
        val intent = shadowOf(app).nextStartedService ?: return false
        service.withIntent(intent).startCommand(0, 1)
        return true
    }

    /** Answers the VPN consent dialog that the app opened. */
    fun answerVpnConsent(activity: Activity, granted: Boolean) {
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent,
            if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
}

/**
 * The system part of VpnService.Builder: the tun interface is a plain file here.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
