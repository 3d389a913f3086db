package com.brametra.wanflow.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.ui.Flow
import com.brametra.wanflow.ui.device.DeviceManagementActivity
import com.brametra.wanflow.ui.workspace.WorkspaceDetailActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    private fun home(email: String): Pair<MainActivity, View> {
        val main = Flow.login(email)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        return main to main.findViewById(R.id.fragment_container)
    }

    /**
     * Searches depth first and checks a view before its children, returning the first content
     * description with the chart prefix, or null if there is none. The description carries the
     * sample count, so tests read the number of points without inspecting the drawing.
     */
    private fun chart(v: View): String? = v.contentDescription?.toString()?.takeIf { it.startsWith("服务带宽图表") }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { chart(g.getChildAt(it)) } }

    /** The metric numbers under the three labels. */
    private fun metrics(root: View) = Flow.texts(root).let { t -> listOf("CPE 设备", "组织成员", "已开通服务").map { t[t.indexOf(it) + 1] } }

    @Test
    fun adminSeesDashboardAndBandwidthPerPeriod_andOpensDevices() {
        val (main, root) = home("admin@corp.example")
        // 10 distinct CPEs over the stand-in's orders, 3 users, 12 orders.
        Flow.until("dashboard") { metrics(root) == listOf("10", "3", "12") && chart(root) != null && "正在加载…" !in Flow.texts(root) }
        assertTrue("GET Saas/app-network-stats?period=1day" in api.requests())
        // Today's axis is labelled by time of day, the longer periods by date, one sample a day.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d").matches(Flow.texts(root)[Flow.texts(root).indexOf("一月") + 1]))
        // Each tap must produce a chart that reports that many samples, for example 30 for one
        // month.
        for ((label, days) in listOf("一周" to 7, "一月" to 30)) {
            Flow.click(root, label)
            Flow.until(label) { chart(root) == "服务带宽图表，共 $days 个采样点" }
        }
        assertTrue(api.requests().containsAll(listOf("GET Saas/app-network-stats?period=1week", "GET Saas/app-network-stats?period=1month")))
        Flow.click(root, "登录设备")
        // The click only records the started intent, so the test compares its class name instead
        // of building the activity.
        assertEquals(DeviceManagementActivity::class.java.name, org.robolectric.Shadows.shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun memberHasNoOrganisationStatistics() {
        val seen = api.requests().size
        val (_, root) = home("member@corp.example")
        Flow.until("message") { "当前账号无企业统计权限" in Flow.texts(root) }
        // Each metric shows a dash when the account has no statistics rights.
        assertEquals(listOf("—", "—", "—"), metrics(root))
        assertFalse(api.requests().drop(seen).any { it.startsWith("GET info/dashboard") })
    }

    @Test
    fun ordersPageListsTheOrganisationsServicesByPage() {
        val (main, root) = home("admin@corp.example")
        Flow.until("dashboard") { metrics(root)[2] == "12" }
        Flow.click(root, "已开通服务")
        // Flow.next checks that the started activity is WorkspaceDetailActivity and builds it.
        val page = Flow.next(main, WorkspaceDetailActivity::class.java).window.decorView
        Flow.until("page 1") { "共 12 项服务 · 第 1 页" in Flow.texts(page) }
        assertTrue(Flow.texts(page).containsAll(listOf("研发加速", "已激活", "服务带宽  100 Mbps", "2 个回源出口   ·   1 台 CPE")))
        Flow.click(page, "下一页")
        Flow.until("page 2") { "共 12 项服务 · 第 2 页" in Flow.texts(page) }
        // Page 2 holds the remaining services and none from page 1.
        assertTrue(Flow.texts(page).containsAll(listOf("备用线路", "新分支试用", "试用中")))
        assertFalse("研发加速" in Flow.texts(page))
        // Pages are requested ten at a time, so the 12 services span two pages.
        assertTrue("GET orders/?per_page=10&page=2" in api.requests())
    }
}
