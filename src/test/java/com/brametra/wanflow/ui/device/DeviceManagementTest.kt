package com.brametra.wanflow.ui.device

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import apiserver.ApiServer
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

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    companion object {
        lateinit var api: ApiServer
        @BeforeClass @JvmStatic fun startApi() { api = ApiServer.start(0); System.setProperty("wanflow.api.base", api.baseUrl()) }
        @AfterClass @JvmStatic fun stopApi() = api.stop()
    }

    @Test
    fun listsThisDeviceFirst_refreshes_andLogsOutAnotherDevice() {
        Flow.login("admin@corp.example")
        val screen = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get()
        val root: View = screen.window.decorView
        Flow.until("device list") { "3 台登录设备" in Flow.texts(root) }
        val rows = Flow.texts(root)
        // This device (registered at login) comes first, before the seeded laptop and old phone.
        assertTrue(rows.indexOf("本机") < rows.indexOf("MacBook Pro"))
        assertEquals(listOf("当前会话", "退出登录"), rows.filter { it == "当前会话" || it == "退出登录" })
        assertTrue("● 离线" in rows)

        val before = api.requests().count { it.startsWith("GET app/devices") }
        Flow.click(root, "刷新")
        Flow.until("refresh") { api.requests().count { it.startsWith("GET app/devices") } == before + 1 }

        Flow.click(root, "退出登录")
        (Flow.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Flow.until("logout and reload") { "2 台登录设备" in Flow.texts(root) }
        assertTrue("POST app/devices/logout" in api.requests())
        val left = Flow.texts(root)
        assertFalse("MacBook Pro" in left)
        // Only this device and the offline phone stay; neither offers a logout.
        assertFalse("退出登录" in left)
        assertTrue("本机" in left && "旧手机" in left)
    }
}
