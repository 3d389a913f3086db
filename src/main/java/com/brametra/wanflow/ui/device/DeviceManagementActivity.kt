/*
 * Shows the signed-in devices screen by building a scrolling page with a count header, a refresh
 * control, error and empty texts and a card that holds the device list. The page is bound to
 * DeviceViewModel through three LiveData observers: isLoading disables the refresh and logout
 * controls, deviceList feeds the adapter and the count, and operationResult reports errors, token
 * expiry and success toasts. Logout taps arrive through onDeviceClick, which asks for confirmation
 * before calling deviceLogout. The first load starts at the end of onCreate, after all observers
 * are attached.
 */
package com.brametra.wanflow.ui.device

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brametra.wanflow.ui.workspace.DetailUi
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.WorkspaceUi
import com.brametra.wanflow.utils.TokenExpiredHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DeviceManagementActivity : AppCompatActivity(), DeviceAdapter.OnDeviceClickListener {
    private lateinit var model: DeviceViewModel
    private lateinit var adapter: DeviceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model comes from ViewModelProvider, so it and its LiveData survive configuration
        // changes of this activity.
        model = ViewModelProvider(this)[DeviceViewModel::class.java]

        val root = DetailUi.root(this, "登录设备")
        val body = PageUi.column(this).apply {
            setPadding(dp(this@DeviceManagementActivity, 20), 0, dp(this@DeviceManagementActivity, 20), dp(this@DeviceManagementActivity, 24))
        }
        val count = PageUi.text(this, "0 台登录设备", 12f, false, true)
        val title = PageUi.row(this).apply {
            addView(count, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val refresh = PageUi.text(this@DeviceManagementActivity, "刷新", 13f).apply {
                setTextColor(WorkspaceUi.blue)
                gravity = Gravity.CENTER
                setOnClickListener { model.getDeviceList() }
            }
            addView(refresh, LinearLayout.LayoutParams(dp(this@DeviceManagementActivity, 48), dp(this@DeviceManagementActivity, 44)))
        }
        body.addView(title)
        val error = PageUi.text(this, "", 12f).apply {
            setTextColor(WorkspaceUi.red); visibility = View.GONE
        }
        body.addView(error)
        val empty = PageUi.text(this, "", 13f, false, true).apply {
            setPadding(0, dp(this@DeviceManagementActivity, 24), 0, dp(this@DeviceManagementActivity, 24))
        }
        body.addView(empty)
        adapter = DeviceAdapter(mutableListOf(), this)
        val listView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@DeviceManagementActivity)
            adapter = this@DeviceManagementActivity.adapter
            // Nested scrolling is off so the outer NestedScrollView scrolls the list along with
            // the rest of the page; there is no item animator because every update rebinds the
            // whole list.
            isNestedScrollingEnabled = false
            itemAnimator = null
        }
        val card = PageUi.card(this, listView)
        body.addView(card)
        body.addView(PageUi.gap(this, 16))
        body.addView(PageUi.text(this, "退出设备会结束该设备的登录会话，不会删除企业中的网络设备。", 11f, false, true).apply {
            setLineSpacing(dp(this@DeviceManagementActivity, 5).toFloat(), 1f)
        })
        root.addView(NestedScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(body)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Child 1 of the title row is the refresh text, which is disabled while a request runs;
        // starting a load also hides the previous error.
        model.isLoading.observe(this) { loading ->
            title.getChildAt(1)?.isEnabled = !loading
            adapter.busy = loading
            empty.text = if (loading) "正在加载…" else "暂无登录设备"
            if (loading) error.visibility = View.GONE
        }
        model.deviceList.observe(this) { devices ->
            adapter.updateDevices(devices)
            count.text = "${devices.size} 台登录设备"
            // The empty text and the list card never show together; which one appears depends on
            // whether the list is empty.
            empty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
            card.visibility = if (devices.isEmpty()) View.GONE else View.VISIBLE
        }
        // A failure shows its message, or a fallback text when the message is null, and an Expired
        // failure is also passed to the token-expiry handler; a success is toasted unless its
        // message contains "获取".
        model.operationResult.observe(this) { result ->
            result.onFailure { error.text = it.message ?: "加载失败，请重试"; error.visibility = View.VISIBLE }
            result.onFailure { if (it is DeviceViewModel.Expired) TokenExpiredHandler.handle401Error(this) }
            result.onSuccess { if (!it.contains("获取")) Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        }
        model.getDeviceList()
    }

    private fun dp(context: Context, value: Int) = WorkspaceUi.dp(context, value)

    override fun onDeviceClick(device: Device) {
        // This repeats the adapter's rule that only non-current active devices can be logged out,
        // and it also ignores taps while loading.
        if (device.current || device.status != "active" || model.isLoading.value == true) return
        // Button colours are set after show() because the dialog's buttons do not exist until it
        // is shown; the confirm handler checks current again before logging out.
        MaterialAlertDialogBuilder(this)
            .setTitle("退出 ${adapter.displayName(device)}？")
            .setMessage("该设备需要重新登录才能继续使用服务。")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出登录") { _, _ ->
                if (!device.current) model.deviceLogout(device)
            }
            .show()
            .also { dialog ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(WorkspaceUi.red)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(WorkspaceUi.blue)
            }
    }
}
