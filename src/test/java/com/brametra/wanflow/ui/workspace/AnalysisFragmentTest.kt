package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import apiserver.ApiServer
import com.brametra.wanflow.R
import com.brametra.wanflow.singbox.PendingLaunch
import com.brametra.wanflow.singbox.SingBoxService
import com.brametra.wanflow.singbox.SingBoxVpnService
import com.brametra.wanflow.singbox.VpnHost
import com.brametra.wanflow.ui.Flow
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 6, job 4: the Analysis tab fed by the traffic monitor of the running VPN service. */
@RunWith(RobolectricTestRunner::class)
class AnalysisFragmentTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    /** The rows of the target list: name, value and bar, top first. */
    private fun rows(root: View): List<Triple<String, String, Int>> {
        val t = Flow.texts(root)
        val bars = Flow.all(root, ProgressBar::class.java).filter { it.max == 1000 }.map { it.progress }
        return bars.indices.map { Triple(t[t.indexOf("目标分布  ${bars.size}") + 3 + 2 * it], t[t.indexOf("目标分布  ${bars.size}") + 4 + 2 * it], bars[it]) }
    }

    @Test
    fun recordsConnectionsSortsAndClears() {
        val app = RuntimeEnvironment.getApplication()
        // The analysis is process-wide: start with nothing recorded and recording off.
        ConnectionAnalysis.record(false)
        ConnectionAnalysis.clear()
        val main = Flow.login("admin@corp.example")
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_analysis
        // Lets the tab switch and the fragment's views settle before they are searched.
        shadowOf(main.mainLooper).idle()
        val root = main.supportFragmentManager.fragments.filterIsInstance<AnalysisFragment>().single().requireView()
        val recording = Flow.all(root, SwitchCompat::class.java).single()
        assertFalse(recording.isEnabled)
        assertTrue("连接服务后可开启" in Flow.texts(root))

        // No tracked default network here (Robolectric's cannot resolve), so names go to the process resolver.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        VpnHost.install()
        // The service built next starts from this config; its mixed inbound is the proxy the
        // requests below go through.
        SingBoxService.pending = PendingLaunch("""{"inbounds":[{"type":"mixed","tag":"mixed-in","listen":"127.0.0.1","listen_port":7890},
            {"type":"tun","address":["172.19.0.1/30"],"mtu":1500,"auto_route":true}],"outbounds":[{"type":"direct","tag":"direct"}]}""")
        val vpn = Robolectric.buildService(SingBoxVpnService::class.java, Intent(app, SingBoxVpnService::class.java)).create().startCommand(0, 1)
        try {
            Flow.until("recording switch enabled") { recording.isEnabled }
            recording.performClick()
            Flow.until("recording") { "● 记录中" in Flow.texts(root) }

            // Two small requests to 127.0.0.1, one large to localhost, all through the proxy to the API stand-in.
            val proxied = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 7890))).build()
            val port = api.baseUrl().substringAfterLast(':').trimEnd('/')
            // The 6000-character padding makes the single localhost request the largest in bytes,
            // so sorting by traffic reverses the order seen by count.
            for (url in listOf("http://127.0.0.1:$port/api/user/userinfo", "http://127.0.0.1:$port/api/user/userinfo", "http://localhost:$port/api/user/userinfo?pad=" + "x".repeat(6000))) {
                proxied.newCall(Request.Builder().url(url).build()).execute().close()
            }
            Flow.until("three connections") { Flow.texts(root).let { "3" in it && "localhost" in it } }
            assertTrue("TCP  100%" in Flow.texts(root))
            // By count: 127.0.0.1 leads with 2, localhost's bar is half of it.
            assertEquals(listOf(Triple("127.0.0.1", "2", 1000), Triple("localhost", "1", 500)), rows(root))
            Flow.click(root, "流量")
            val byBytes = rows(root)
            assertEquals(listOf("localhost", "127.0.0.1"), byBytes.map { it.first })
            // The value text is passed as the failure message; the top row has the full bar, and
            // the second row's bar is partial but above zero.
            assertTrue(byBytes[0].second, byBytes[0].second.endsWith(" KB") && byBytes[0].third == 1000 && byBytes[1].third in 1..999)

            // The clear button is found by its content description, and the confirming dialog must
            // be accepted before the records go.
            Flow.all(root, View::class.java).single { it.contentDescription == "清空记录" }.performClick()
            Flow.click(Flow.dialogView(), "清空")
            assertTrue("暂无连接记录" in Flow.texts(root))
            assertEquals(0, ConnectionAnalysis.snapshot().total)
        } finally {
            // Runs even on failure, so later tests do not inherit recording or a live service.
            ConnectionAnalysis.record(false)
            vpn.destroy()
        }
    }
}
