/*
 * Builds the two Android objects the VPN service needs. The first is an ongoing foreground
 * notification on a low-importance channel. The second is the tun interface, made by
 * VpnService.Builder from the values in VpnConfig.
 */
package com.aliyun.security.sase.comm.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.aliyun.security.sase.R
import com.aliyun.security.sase.comm.config.ServiceConfig
import com.aliyun.security.sase.comm.config.VpnConfig

object UtilWidget {
    /**
     * The foreground notification of the VPN service; tapping it opens mainActivityClass.
     */
    fun buildNotification(service: Service, mainActivityClass: Class<*>): Notification {
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first call; later calls find it by id and reuse it.
        if (manager.getNotificationChannel(ServiceConfig.CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(ServiceConfig.CHANNEL_ID,
                service.getString(R.string.sase_nty_title), NotificationManager.IMPORTANCE_LOW))
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. With the same
        // request code and an equal intent, getActivity hands back the existing PendingIntent.
        val open = PendingIntent.getActivity(service, ServiceConfig.REQUEST_CODE,
            Intent(service, mainActivityClass), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(service, ServiceConfig.CHANNEL_ID)
            .setSmallIcon(R.drawable.sase_nty_icon)
            .setContentTitle(service.getString(R.string.sase_nty_title))
            .setContentText(service.getString(R.string.sase_nty_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /**
     * The tun interface for tun2socks; null when the system refuses it.
     */
    fun buildVpn(vpnService: VpnService): ParcelFileDescriptor? {
        // A prefix of 32 gives the tun a single host address, and a prefix of 0 makes the route
        // cover its whole address family. establish returns null, for example when the app lacks
        // VPN consent, so callers must check it.
        return vpnService.Builder()
            .setSession(VpnConfig.SESSION)
            .addAddress(VpnConfig.ALLOW, 32)
            .addRoute(VpnConfig.ROUTE, 0)
            .addDnsServer(VpnConfig.DNS)
            .setMtu(VpnConfig.MTU)
            .setBlocking(VpnConfig.BLOCKING)
            .establish()
    }
}
