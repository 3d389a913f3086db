package com.brametra.wanflow.singbox

import android.content.Intent
import apiserver.ApiServer
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.ui.Flow
import com.brametra.wanflow.ui.saas.SaasViewModel
import com.brametra.wanflow.ui.workspace.ConnectionAnalysis
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.SingBoxTrafficMonitor
import com.brametra.wanflow.utils.VpnStateManager
import io.nekohasekai.libbox.StatusMessage
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** Issue 6, jobs 1-3: the VPN service running the libbox stand-in with the configs the app builds. */
@RunWith(RobolectricTestRunner::class)
class SingBoxVpnServiceTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var model: SaasViewModel
    private var service: ServiceController<SingBoxVpnService>? = null

    @Before
    fun setUp() {
        VpnHost.install()
        model = SaasViewModel(app)
        // An acceleration exit; a SaaS-only account gets the app's own config template.
        GlobalVariables.wf_saas_rule_only = 1
        GlobalVariables.currentNodeInfo = NodeInfo.fromJson(JSONObject("""{"id":"7","name":"edge","type":"default","server":"127.0.0.1","port":1}"""))
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Connects as the SaaS screen does: the view model stores the config and starts the service. */
    private fun connect(): SingBoxVpnService {
        assertNull(model.startTunnel(accel = true, mesh = false))
        service = Robolectric.buildService(SingBoxVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun listening(port: Int = 7890) = try { Socket("127.0.0.1", port).close(); true } catch (_: ConnectException) { false }

    @Test
    fun startReloadAndStop() {
        val vpn = connect()
        Flow.until("tunnel running") { VpnStateManager.isVpnRunning }
        assertTrue(shadowOf(vpn).lastForegroundNotification != null)
        // The generated config reached the core: its tun inbound became the TUN, its mixed inbound listens.
        val tun = VpnHost.tuns.single()
        assertEquals(listOf("172.19.0.1/30"), tun.addresses.map { it.toString() })
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(1500, tun.mtu)
        assertTrue(listening())

        // A new config (another proxy port, a search domain), handed over as reloadTunnel does.
        val config = JSONObject(SingBoxService.pending!!.config)
        config.getJSONArray("inbounds").getJSONObject(0).put("listen_port", 7891)
        SingBoxService.pending = PendingLaunch(config.toString(), listOf("corp.example"))
        service!!.withIntent(Intent(app, SingBoxVpnService::class.java).setAction("RELOAD_VPN")).startCommand(0, 2)
        Flow.until("reloaded") { VpnHost.tuns.size == 2 && listening(7891) }
        assertEquals(listOf("corp.example"), VpnHost.tuns[1].searchDomains)
        assertFalse(listening())
        assertTrue(VpnStateManager.isVpnRunning)

        // The enterprise-network monitor stops the tunnel with STOP_VPN.
        service!!.withIntent(Intent(app, SingBoxVpnService::class.java).setAction("STOP_VPN")).startCommand(0, 3)
        assertFalse(VpnStateManager.isVpnRunning)
        assertTrue(shadowOf(vpn).isStoppedBySelf)
        assertTrue(shadowOf(vpn).isForegroundStopped)
        assertFalse(listening(7891))
        assertNull(SingBoxVpnService.latestStatus)
    }

    @Test
    fun badConfigFailsTheStartWithItsMessage() {
        // A content-flow template from the backend that does not close its object.
        GlobalVariables.wf_saas_rule_only = 0
        GlobalVariables.wf_content_flow = """{"inbounds":[{"type":"mixed","listen":"{listen_addr}","listen_port":{port}}{tun_inbound}]"""
        val vpn = connect()
        Flow.until("failed start") { shadowOf(vpn).isStoppedBySelf }
        assertFalse(VpnStateManager.isVpnRunning)
        assertTrue(VpnHost.tuns.isEmpty())
        assertFalse(listening())
        assertTrue(LogUtils.readLogs(), LogUtils.readLogs().contains("Failed to start SingBox: decode config: "))
    }

    @Test
    fun requestThroughTheProxyIsCountedInStatusAndAnalysis() {
        connect()
        // The service's traffic monitor delivers its first status once the core runs.
        Flow.until("first status") { SingBoxVpnService.latestStatus != null }
        // The analysis is process-wide: what earlier tests recorded is cleared first.
        ConnectionAnalysis.clear()
        ConnectionAnalysis.record(true)
        val proxied = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 7890))).build()
        val body = proxied.newCall(Request.Builder().url(api.baseUrl() + "api/user/userinfo").build()).execute().use { it.code to it.body!!.string() }
        assertEquals(401, body.first)
        assertTrue("GET user/userinfo" in api.requests())
        // The closed connection's bytes are the core's whole traffic, and the analysis holds the same bytes.
        Flow.until("status and analysis") {
            val s = SingBoxVpnService.latestStatus
            s != null && s.connectionsIn == 0 && s.downlinkTotal > body.second.length &&
                ConnectionAnalysis.snapshot().targets.singleOrNull()?.bytes == s.uplinkTotal + s.downlinkTotal
        }
        val target = ConnectionAnalysis.snapshot().targets.single()
        assertEquals("127.0.0.1" to 1, target.name to target.count)
        assertEquals(mapOf("直连" to 1), ConnectionAnalysis.snapshot().routes)
        assertSame(SingBoxVpnService.latestStatus, model.getSingBoxStatus())
    }

    @Test
    fun trafficMonitorKeepsTheCoreTotals() {
        connect()
        Flow.until("tunnel running") { VpnStateManager.isVpnRunning }
        val seen = java.util.concurrent.ConcurrentHashMap<String, StatusMessage>()
        val fresh = SingBoxTrafficMonitor { seen["fresh"] = it }.apply { start() }
        // A speed poll before the core's first status leaves the core's totals in use.
        fresh.getCurrentSpeed()
        // A reset right after start replaces the first client, whose retries stop; they would give up ~3.75 s later.
        val reset = SingBoxTrafficMonitor { seen["reset"] = it }.apply { start(); reset() }
        val proxied = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 7890))).build()
        proxied.newCall(Request.Builder().url(api.baseUrl() + "api/user/userinfo").build()).execute().close()
        Flow.until("totals") { seen.values.size == 2 && seen.values.all { it.downlinkTotal > 0 } }
        val status = seen.getValue("fresh")
        // The totals come from the core, not from a fallback taken before its first status.
        assertEquals(status.uplinkTotal to status.downlinkTotal, fresh.getCurrentStats())
        val giveUp = System.currentTimeMillis() + 4_500
        Flow.until("old client's retries over") { System.currentTimeMillis() > giveUp }
        val before = seen.getValue("reset")
        Flow.until("newer client still delivering") { seen.getValue("reset") !== before }
        assertTrue(ShadowLog.getLogsForTag("SingBoxTrafficMonitor").none { "放弃" in it.msg })
        fresh.stop()
        reset.stop()
    }
}
