package com.brametra.wanflow.ui.device

import android.view.View
import apiserver.ApiServer
import com.brametra.wanflow.GlobalApplication
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.ui.Flow
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = Flow.api() }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    @Test
    fun listsThisDeviceFirst_refreshes_andLogsOutAnotherDevice() {
        Flow.login("admin@corp.example")
        val screen = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get()
        val root: View = screen.window.decorView
        // The device-count line is the signal that the list has loaded; Flow.until gives up after
        // 20 s.
        Flow.until("device list") { "3 台登录设备" in Flow.texts(root) }
        val rows = Flow.texts(root)
        // This device (registered at login) comes first, before the seeded laptop and old phone.
        assertTrue(rows.indexOf("本机") < rows.indexOf("MacBook Pro"))
        // Filtering down to these two labels shows that one row is the current session and exactly
        // one other row offers a logout, in that order.
        assertEquals(listOf("当前会话", "退出登录"), rows.filter { it == "当前会话" || it == "退出登录" })
        assertTrue("● 离线" in rows)

        // The first load has already sent a devices request, so the count is taken first and the
        // refresh must add exactly one more. startsWith allows a query string.
        val before = api.requests().count { it.startsWith("GET app/devices") }
        Flow.click(root, "刷新")
        Flow.until("refresh") { api.requests().count { it.startsWith("GET app/devices") } == before + 1 && Flow.find(root, "退出登录")!!.isEnabled }

        Flow.click(root, "退出登录")
        // Flow.confirm taps the positive button of the latest dialog, which is the logout
        // confirmation opened by the click.
        Flow.confirm()
        // The session ends, the device stays listed: the reloaded list shows the laptop offline and
        // no logout action is left, since this device's own session cannot be ended here.
        Flow.until("logout and reload") { "退出登录" !in Flow.texts(root) }
        assertTrue("POST app/devices/logout" in api.requests())
        val left = Flow.texts(root)
        assertEquals(listOf("● 在线", "● 离线", "● 离线"), left.filter { it.startsWith("● ") })
        // Texts come in layout order, so the text that follows the current-session label is
        // expected to be the laptop's name.
        assertEquals("MacBook Pro", left[left.indexOf("当前会话") + 1])
    }

    @Test
    fun anExpiredLoginLeadsBackToTheLoginScreen() {
        Flow.login("member@corp.example")
        GlobalVariables.wf_token = "Bearer expired"
        val screen = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get()
        Flow.until("expired dialog") { ShadowDialog.getLatestDialog()?.let { "登录已过期" in Flow.texts(it.window!!.decorView) } == true }
        assertTrue(Flow.texts(screen.window.decorView).any { it.contains("登录已过期") })
        Flow.confirm()
        assertFalse(GlobalApplication.isLoggedIn())
        // Flow.next fails unless the activity started from the screen is LoginActivity.
        Flow.next(screen, LoginActivity::class.java)
    }
}
