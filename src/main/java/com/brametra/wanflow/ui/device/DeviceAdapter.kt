/*
 * Renders the device list for a RecyclerView, building every row in code on each bind instead of
 * inflating layouts. The owning screen supplies data through updateDevices, which puts the current
 * session's device first, and sets busy while requests run, which rebinds all rows so the logout
 * buttons disable together. A tap on a row's logout button reaches OnDeviceClickListener with that
 * row's Device. The current extension property picks out this session's device from values in
 * GlobalVariables, and it decides both the sort order and which trailing action a row gets.
 */
package com.brametra.wanflow.ui.device

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.WorkspaceUi

class DeviceAdapter(
    private val devices: MutableList<Device>,
    private val listener: OnDeviceClickListener
) : RecyclerView.Adapter<DeviceAdapter.Holder>() {

    interface OnDeviceClickListener {
        fun onDeviceClick(device: Device)
    }

    /**
     * Setting busy rebinds every row because onBindViewHolder reads it for each logout button's
     * enabled state and alpha.
     */
    var busy = false
        set(value) { field = value; notifyDataSetChanged() }

    override fun getItemCount() = devices.size

    /**
     * Each holder is an empty FrameLayout that fills the list width; its content is built later in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val host = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return Holder(host)
    }

    override fun onBindViewHolder(holder: Holder, pos: Int) {
        val ctx = holder.host.context
        val device = devices[pos]
        // Holders are recycled, so the previous device's views are cleared before the row is
        // rebuilt for this position.
        holder.host.removeAllViews()

        holder.host.addView(
            PageUi.column(ctx).apply {
                val row = PageUi.row(ctx).apply {
                    setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
                    minimumHeight = dp(ctx, 56)
                    val os = device.os.orEmpty()
                    // A case-insensitive substring match on the OS string picks the phone icon; a
                    // null os becomes empty and gets the desktop icon.
                    val isMobile = os.contains("android", true) ||
                        os.contains("ios", true) || os.contains("ipad", true)

                    addView(
                        PageUi.icon(
                            ctx,
                            if (isMobile) R.drawable.workspace_phone else R.drawable.workspace_desktop,
                            20
                        ),
                        LinearLayout.LayoutParams(dp(ctx, 32), dp(ctx, 36))
                    )

                    val info = PageUi.column(ctx).apply {
                        addView(
                            PageUi.row(ctx).apply {
                                val name = PageUi.text(ctx, displayName(device), 14f, true).apply {
                                    setTextColor(WorkspaceUi.body)
                                    maxLines = 1
                                    ellipsize = android.text.TextUtils.TruncateAt.END
                                }
                                // Zero weight with wrap_content keeps the name at its text width,
                                // so the tags that follow sit right after it; a long name stays on
                                // one line and ends in an ellipsis.
                                addView(name, LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { weight = 0f })
                                if (device.current) {
                                    addView(
                                        PageUi.text(ctx, "本机", 10f).apply {
                                            setTextColor(WorkspaceUi.blue)
                                        },
                                        LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                        ).apply { leftMargin = dp(ctx, 8) }
                                    )
                                }
                                // Only the exact status "active" counts as online; any other
                                // value, including null, shows the offline label in the muted
                                // colour.
                                addView(
                                    PageUi.text(
                                        ctx,
                                        if (device.status == "active") "● 在线" else "● 离线",
                                        11f
                                    ).apply {
                                        setTextColor(
                                            if (device.status == "active") WorkspaceUi.green
                                            else WorkspaceUi.muted
                                        )
                                    },
                                    LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    ).apply { leftMargin = dp(ctx, 8) }
                                )
                            }
                        )
                        // The second line joins OS and IP with a dot; missing values become empty
                        // strings, so a device with neither still shows the separator.
                        addView(
                            PageUi.text(
                                ctx,
                                "${device.os.orEmpty()} · ${device.ip.orEmpty()}",
                                11f,
                                false,
                                true
                            ).apply { setPadding(0, dp(ctx, 5), 0, 0) }
                        )
                    }
                    // Zero width with weight 1 lets the info column take all the space left after
                    // the icon, which pushes the trailing action to the row's end.
                    addView(
                        info,
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            .apply { leftMargin = dp(ctx, 10) }
                    )

                    // For the trailing action, the current device gets a session label, other
                    // active devices get a logout button, and inactive devices get nothing.
                    if (device.current) {
                        addView(PageUi.text(ctx, "当前会话", 11f, false, true))
                    } else if (device.status == "active") {
                        addView(
                            PageUi.text(ctx, "退出登录", 12f).apply {
                                setTextColor(WorkspaceUi.red)
                                gravity = android.view.Gravity.CENTER
                                minWidth = dp(ctx, 44)
                                minHeight = dp(ctx, 44)
                                isEnabled = !busy
                                alpha = if (busy) 0.45f else 1f
                                isFocusable = true
                                setOnClickListener { listener.onDeviceClick(device) }
                            }
                        )
                    }
                }
                addView(row)
                // A divider is drawn under every row except the last, inset from the left edge.
                if (pos < devices.size - 1) {
                    addView(PageUi.line(ctx).apply {
                        (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(ctx, 62)
                    })
                }
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    class Holder(val host: FrameLayout) : RecyclerView.ViewHolder(host)

    private fun dp(ctx: android.content.Context, v: Int) = WorkspaceUi.dp(ctx, v)

    // Android devices without a usable name are shown as "unknown Android"
    fun displayName(device: Device): String {
        /**
         * The Android placeholder is used only for Android devices whose name is empty or exactly
         * "unknown", and for any name starting with "unknown android". For example, os "Android
         * 13" with name "" gives "unknown Android", os "Windows" with name "" gives the unnamed
         * label, and os "Android" with name "Pixel 7" keeps "Pixel 7".
         */
        val name = device.name.orEmpty().trim()
        val normalized = name.lowercase()
        val osLower = device.os.orEmpty().lowercase()
        return if (("android" !in osLower && !normalized.startsWith("unknown android")) ||
            (name.isNotEmpty() && normalized != "unknown" && !normalized.startsWith("unknown android"))
        ) {
            name.ifEmpty { "未命名设备" }
        } else {
            "unknown Android"
        }
    }

    fun updateDevices(newDevices: List<Device>) {
        devices.clear()
        // Booleans sort false before true, so descending order puts current devices first; the
        // sort is stable, so the other devices keep the order they were given in.
        devices.addAll(newDevices.sortedByDescending { it.current })
        notifyDataSetChanged()
    }
}

/**
 * A device belongs to this session when its uuid equals wf_uuid alone or wf_uid and wf_uuid joined
 * by an underscore; for example, uid 7 and uuid "abc" match "abc" or "7_abc".
 */
val Device.current: Boolean
    get() = uuid == GlobalVariables.wf_uuid ||
        uuid == "${GlobalVariables.wf_uid}_${GlobalVariables.wf_uuid}"
