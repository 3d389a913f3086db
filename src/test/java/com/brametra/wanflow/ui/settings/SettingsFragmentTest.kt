/*
 * Checks the Settings tab after a real login through Flow. It covers switches that write to prefs
 * and KeychainManager, the remote DNS lock during a connection attempt, DNS sheets prefilled from
 * saved values, the account, about, repair, legal and support entries, log redaction and clearing,
 * and logout. One ApiServer serves the whole class, and there is no per-test reset, so each test
 * creates the state it checks.
 */
package com.brametra.wanflow.ui.settings

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import apiserver.ApiServer
import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.WebViewActivity
import com.brametra.wanflow.ui.Flow
import com.brametra.wanflow.ui.workspace.MeshRepository
import com.brametra.wanflow.ui.workspace.WorkspaceDetailActivity
import com.brametra.wanflow.utils.KeychainManager
import com.brametra.wanflow.utils.LogUtils
import com.brametra.wanflow.utils.VpnStateManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    /**
     * Selects the settings tab and waits for the logout button; the safe call covers the
     * fragment's views not existing yet.
     */
    private fun settings(email: String): MainActivity = Flow.login(email).also {
        it.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        Flow.until("settings") { it.findViewById<View>(R.id.btn_logout)?.isShown == true }
    }

    @Test
    fun switchesPersist_remoteDnsLockedWhileConnected_dnsSheetsShowSavedValues() {
        val main = settings("member@corp.example")
        val prefs = main.getSharedPreferences("wanflow_prefs", 0)
        val remoteDns = main.findViewById<SwitchCompat>(R.id.switch_dns)
        assertTrue(remoteDns.isChecked)
        remoteDns.performClick()
        // The switch stores its state as a string, and "0" means off.
        assertEquals("0", KeychainManager.getString(main, "wf_remote_dns"))
        // While a connection is being made, the switch is locked and a tap is undone.
        assertTrue(VpnStateManager.beginConnection())
        try {
            Flow.until("lock") { !remoteDns.isEnabled }
            remoteDns.performClick()
            assertFalse(remoteDns.isChecked)
            assertTrue("请停止服务后再操作" in Flow.texts(Flow.dialogView()))
            Flow.dialog().dismiss()
        } finally {
            VpnStateManager.finishConnectionAttempt()
        }
        Flow.until("unlock") { remoteDns.isEnabled }

        // The member is SaaS-only (saas_rule_only 1), so smart routing is offered and preloads the China rules.
        main.findViewById<SwitchCompat>(R.id.switch_smart_routing).performClick()
        assertTrue(prefs.getBoolean("smart_routing_enabled", false))
        // Waits for SettingsViewModel's log line reporting the loaded IP rule count, which comes
        // from the server's data.
        Flow.until("china rules") { ShadowLog.getLogsForTag("SettingsViewModel").any { "IP规则数量: 23条" in it.msg } }
        main.findViewById<SwitchCompat>(R.id.workspace_bypass).performClick()
        assertFalse(prefs.getBoolean("workspace_bypass_lan", true))
        main.findViewById<SwitchCompat>(R.id.workspace_mesh_accept_dns).performClick()
        assertFalse(MeshRepository.acceptDns(main))

        // The DNS sheets open with what is saved; their blanked validators keep Save off.
        prefs.edit().putString("workspace_dns_remote", "https://doh.corp.example/dns-query").putString("workspace_dns_local", "10.1.1.53").apply()
        val root = main.findViewById<View>(R.id.fragment_container)
        Flow.click(root, "DNS 设置")
        var sheet = Flow.dialogView()
        assertEquals(listOf("https://doh.corp.example/dns-query", "10.1.1.53"), Flow.all(sheet, EditText::class.java).map { it.text.toString() })
        // The single button is the sheet's Save, which stays off until an entry changes.
        assertFalse(Flow.all(sheet, Button::class.java).single().isEnabled)
        Flow.dialog().dismiss()
        assertEquals("223.5.5.5", main.findViewById<android.widget.TextView>(R.id.workspace_mesh_dns_value).text.toString())
        Flow.click(root, "组网 DNS")
        sheet = Flow.dialogView()
        assertEquals(listOf("223.5.5.5"), Flow.all(sheet, EditText::class.java).map { it.text.toString() })
        assertFalse(Flow.all(sheet, Button::class.java).single().isEnabled)
    }

    @Test
    fun accountAboutRepairPagesAndSupport() {
        val main = settings("member@corp.example")
        val root = main.findViewById<View>(R.id.fragment_container)
        main.findViewById<View>(R.id.include).performClick()
        val account = Flow.next(main, WorkspaceDetailActivity::class.java).window.decorView
        assertTrue(Flow.texts(account).containsAll(listOf("账号信息", "李成员", "组织成员", "13800000002", "member@corp.example", "云桥示例科技有限公司", "完成后可使用边缘加速")))

        main.findViewById<View>(R.id.workspace_settings_about).performClick()
        assertTrue("版本 1.6.4 · Android" in Flow.texts(Flow.dialogView()))
        Flow.dialog().dismiss()

        // A value is seeded first, so that the repair's clearing of the cached rules can be seen.
        GlobalVariables.wf_saas_rules = "DOMAIN-SUFFIX, corp.example, Proxy"
        Flow.click(root, "诊断与修复")
        Flow.confirm()
        assertEquals("", GlobalVariables.wf_saas_rules)
        assertEquals("已清除配置缓存，下次连接时重新获取", ShadowToast.getTextOfLatestToast())

        // nextStartedActivity removes each start it returns, so every pass checks the page its own
        // click opened.
        for ((label, page) in listOf("最新公告" to "announcement", "服务条款" to "terms", "隐私政策" to "privacy")) {
            Flow.click(root, label)
            val web = shadowOf(main).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, web.component!!.className)
            assertEquals("${api.baseUrl()}legal/$page.html", web.getStringExtra("extra_url"))
        }
        Flow.click(root, "服务支持")
        assertTrue("请联系组织管理员" in Flow.texts(Flow.dialogView()))
    }

    @Test
    fun logsPageShowsTheRedactedLogAndClearsIt() {
        val main = settings("admin@corp.example")
        // Writes a line that holds a password assignment; the page must show it with the value
        // hidden, and the raw value must not appear.
        LogUtils.writeLog("upstream login password=hunter2 accepted", LogUtils.LogType.INFO)
        Flow.click(main.findViewById(R.id.fragment_container), "运行日志")
        val logs = Flow.next(main, WorkspaceDetailActivity::class.java).window.decorView
        Flow.until("log") { Flow.texts(logs).any { "password=[已隐藏] accepted" in it } }
        assertFalse(Flow.texts(logs).any { "hunter2" in it })
        assertTrue(Flow.texts(logs).any { "用户 王管理(1) 登录成功" in it })
        Flow.click(logs, "清空日志")
        Flow.confirm()
        Flow.until("cleared") { "暂无运行日志" in Flow.texts(logs) }
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndOnTheLoginScreen() {
        val main = settings("admin@corp.example")
        // The count marks the requests made before logout, and drop(seen) keeps login-time
        // requests from satisfying the check.
        val seen = api.requests().size
        main.findViewById<View>(R.id.btn_logout).performClick()
        Flow.confirm()
        Flow.until("logout requests") { api.requests().drop(seen).containsAll(listOf("POST app/devices/logout", "POST user/logout")) }
        assertEquals("", GlobalVariables.wf_token)
        assertFalse(GlobalApplication.isLoggedIn())
        // Logout also empties the stored wf_sales entry.
        assertEquals("", KeychainManager.getString(main, "wf_sales"))
        // The login screen stays, instead of forwarding to MainActivity.
        assertNull(shadowOf(Flow.next(main, LoginActivity::class.java)).nextStartedActivity)
    }
}
