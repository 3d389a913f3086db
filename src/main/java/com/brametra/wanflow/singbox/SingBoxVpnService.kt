/*
 * Runs the core as a foreground VpnService and serves as its PlatformInterface. startVpn posts a
 * low-importance ongoing notification and goes foreground. It then starts the SingBoxService,
 * created once per run, and a traffic monitor whose callbacks fill latestStatus. While running,
 * the core calls back into openTun to build the TUN interface and autoDetectInterfaceControl to
 * keep its own sockets out of the tunnel. The two interface-monitor hooks hand one listener to
 * DefaultNetworkMonitor. stopVpn stops the monitor, then the core, then closes the tunnel, and is
 * reached from "STOP_VPN", onRevoke and onDestroy.
 */
package com.brametra.wanflow.singbox

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.brametra.wanflow.R
import com.brametra.wanflow.utils.SingBoxTrafficMonitor
import com.brametra.wanflow.utils.VpnStateManager

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions

import java.net.InetAddress

/**
 * VPN 服务：在前台运行 sing-box 核心（SingBoxService），为它建立 TUN 并提供平台能力。
 * 无 action = 启动，"RELOAD_VPN" = 重载配置，"STOP_VPN" = 停止。
 */
class SingBoxVpnService : VpnService(), PlatformInterface {

    /**
     * The notification channel and ID stay fixed so that each start reuses and replaces the same
     * ongoing notification.
     */
    companion object {
        private const val TAG = "SingBoxVpnService"
        private const val CHANNEL_ID = "wanflow_vpn"
        private const val NOTIFICATION_ID = 1

        // 最近一次核心状态（流量、连接数、内存），停止后为 null
        @Volatile
        var latestStatus: StatusMessage? = null
    }

    /**
     * These three hold one running session. stopVpn nulls them so a later start builds fresh ones.
     */
    private var singBox: SingBoxService? = null
    private var trafficMonitor: SingBoxTrafficMonitor? = null
    private var tun: ParcelFileDescriptor? = null

    /**
     * "RELOAD_VPN" does nothing while no core exists, because of the safe call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "RELOAD_VPN" -> singBox?.serviceReload()
            "STOP_VPN" -> stopVpn()
            else -> startVpn()
        }
        // START_NOT_STICKY: after the system kills the process, it does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY
    }

    private fun startVpn() {
        Log.i(TAG, "启动 VPN 服务")
        // Channels exist only from API 26. Creating a channel with an existing ID again is
        // allowed, so repeated starts are fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "WanFlow 连接", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.wanflow_icon_main)
            .setContentTitle("WanFlow")
            .setContentText("工作空间连接运行中")
            .setOngoing(true)
            .build()
        // From API 29 the three-argument form applies the foreground service types declared in the
        // manifest. Older levels use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        (singBox ?: SingBoxService(this, this).also { singBox = it }).start()
        // Only one monitor per run, so repeated starts do not stack callbacks writing
        // latestStatus.
        if (trafficMonitor == null) {
            trafficMonitor = SingBoxTrafficMonitor { latestStatus = it }.also { it.start() }
        }
    }

    private fun stopVpn() {
        Log.i(TAG, "停止 VPN 服务")
        // The monitor is stopped before the core so no status arrives after latestStatus is
        // cleared.
        trafficMonitor?.stop()
        trafficMonitor = null
        latestStatus = null
        // stopBlocking returns only after the core has shut down; the tunnel descriptor is closed
        // after that.
        singBox?.stopBlocking()
        singBox = null
        tun?.close()
        tun = null
        // SaasFragment watches this flag to finish its disconnect animation and to hide the
        // traffic card.
        VpnStateManager.isVpnRunning = false
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN starts.
     * The service then tears itself down.
     */
    override fun onRevoke() {
        stopVpn()
    }

    /**
     * stopVpn may already have run for "STOP_VPN". Every step uses safe calls on fields that are
     * by then null, so running it again is harmless.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Drains the libbox iterator, calling action for each remaining element.
     */
    private fun StringIterator.each(action: (String) -> Unit) {
        while (hasNext()) action(next())
    }

    override fun openTun(options: TunOptions): Int {
        val builder = Builder().setSession("WanFlow").setMtu(options.mtu)
        // Prefixes such as 172.19.0.1/30 hold literal addresses, so getByName looks nothing up.
        options.address.each { builder.addAddress(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt()) }
        options.routeAddress.each { builder.addRoute(InetAddress.getByName(it.substringBefore('/')), it.substringAfter('/').toInt()) }
        builder.addDnsServer(InetAddress.getByName(options.dnsServerAddress))
        // Search domains are added only when SingBoxService has a pending configuration that
        // carries them.
        SingBoxService.pending?.searchDomains?.forEach { builder.addSearchDomain(it) }
        // establish returns null when the app is not prepared as the VPN or its consent was
        // revoked. That becomes an exception here, which goes back to the core.
        val pfd = builder.establish() ?: throw IllegalStateException("VPN 未授权或已被撤销")
        // A tunnel from an earlier call is closed only after the new one exists, so a reopen
        // replaces it. The new descriptor stays owned by tun and is closed in stopVpn.
        tun?.close()
        tun = pfd
        return pfd.fd
    }

    /**
     * true tells the core to pass each of its sockets to autoDetectInterfaceControl below.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect exempts the socket from the VPN, so the core's own outbound traffic leaves
        // through the real network instead of looping back into the tunnel.
        protect(fd)
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Clears whichever listener is set, regardless of the one passed in.
        DefaultNetworkMonitor.setListener(null)
    }

    /**
     * DNS lookups the core does through the platform go to LocalResolver.
     */
    override fun localDNSTransport(): LocalDNSTransport = LocalResolver
}
