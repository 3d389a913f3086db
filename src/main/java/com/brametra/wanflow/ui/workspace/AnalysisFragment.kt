/*
 * Shows local connection statistics from ConnectionAnalysis: a recording switch, the total count,
 * a TCP/UDP split meter and the ten largest targets ranked by count or bytes. onCreateView builds
 * every view in code through PageUi and keeps references in fields, and render then copies the
 * current snapshot, VPN state and sort choice into those views. A main-thread handler calls render
 * once a second between onResume and onPause. Render skips all work when nothing it shows has
 * changed. onDestroyView resets the cached state so a recreated view is filled from scratch.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.brametra.wanflow.R
import com.brametra.wanflow.utils.VpnStateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AnalysisFragment : Fragment() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Nullable so render can tell whether a view hierarchy exists; the lateinit fields below keep
     * their old views after onDestroyView, so this is the only guard.
     */
    private var body: LinearLayout? = null
    private lateinit var hint: TextView
    private lateinit var recording: SwitchCompat
    private lateinit var clear: View
    private lateinit var state: TextView
    private lateinit var total: TextView
    private lateinit var meter: ProgressBar
    private lateinit var tcp: TextView
    private lateinit var udp: TextView
    private lateinit var targetTitle: TextView
    private lateinit var targetList: LinearLayout
    /**
     * Render treats 0 as ranking by connection count and any other value as ranking by bytes; it
     * is kept across recreation under the "sort" key.
     */
    private var sort = 0
    /**
     * The key of the last completed render; null means the next render must rebuild even if the
     * data is unchanged.
     */
    private var lastRender: List<Any>? = null

    // Refreshes the page once a second while it is resumed.
    private val update = object : Runnable {
        override fun run() {
            render()
            // Reposts itself, so the loop runs until onPause or onDestroyView removes it.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        // Without a saved bundle, as on first creation, sorting starts at 0, by count.
        sort = savedInstanceState?.getInt("sort") ?: 0
        // The pair gives the view handed back to the framework and the column that all content
        // below is added to.
        val (root, page) = PageUi.page(context, "分析")
        body = page
        page.addView(PageUi.row(context).apply {
            setPadding(0, PageUi.dp(context, 4), 0, PageUi.dp(context, 20))
            addView(PageUi.column(context).apply {
                addView(PageUi.text(context, "本机连接统计", 14f).apply { setTextColor(WorkspaceUi.ink) })
                hint = PageUi.text(context, "连接服务后可开启", 11f, false, true)
                hint.setPadding(0, PageUi.dp(context, 5), 0, 0)
                addView(hint)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            recording = PageUi.toggle(context).apply {
                contentDescription = "本机连接统计"
                setOnCheckedChangeListener { _, checked ->
                    ConnectionAnalysis.record(checked && VpnStateManager.isVpnRunning)
                    render()
                }
            }
            addView(
                recording,
                LinearLayout.LayoutParams(PageUi.dp(context, 48), PageUi.dp(context, 44)),
            )
        })
        page.addView(PageUi.card(context, PageUi.column(context).apply {
            setPadding(PageUi.dp(context, 18), PageUi.dp(context, 18), PageUi.dp(context, 18), PageUi.dp(context, 18))
            addView(PageUi.row(context).apply {
                gravity = Gravity.TOP
                addView(PageUi.column(context).apply {
                    addView(PageUi.text(context, "总连接数", 11f, false, true))
                    addView(PageUi.row(context).apply {
                        gravity = Gravity.BOTTOM
                        total = PageUi.text(context, "0", 36f).apply { setTextColor(WorkspaceUi.ink) }
                        addView(total)
                        addView(PageUi.text(context, "本次记录", 10f, false, true), LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            leftMargin = PageUi.dp(context, 8)
                            bottomMargin = PageUi.dp(context, 5)
                        })
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = PageUi.dp(context, 6)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(PageUi.column(context).apply {
                    gravity = Gravity.END
                    clear = PageUi.icon(context, R.drawable.workspace_trash, 16).apply {
                        contentDescription = "清空记录"
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        isFocusable = true
                        setPadding(
                            PageUi.dp(context, 8),
                            PageUi.dp(context, 8),
                            PageUi.dp(context, 8),
                            PageUi.dp(context, 8),
                        )
                        setOnClickListener {
                            // The confirmation only appears when there is at least one recorded
                            // connection to clear.
                            if (ConnectionAnalysis.snapshot().total > 0) confirmClear()
                        }
                    }
                    addView(
                        clear,
                        LinearLayout.LayoutParams(PageUi.dp(context, 32), PageUi.dp(context, 32)).apply {
                            // The negative margin takes back part of the 8dp padding on the right
                            // side.
                            rightMargin = -PageUi.dp(context, 7)
                        },
                    )
                    state = PageUi.text(context, "已暂停", 11f, false, true).apply {
                        addView(
                            this,
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = PageUi.dp(context, 6)
                            },
                        )
                    }
                })
            })
            addView(PageUi.gap(context, 18))
            addView(PageUi.line(context))
            addView(PageUi.gap(context, 18))
            meter = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The meter shows the TCP share as a whole percentage, so 100 is the full bar.
                max = 100
                progressTintList = ColorStateList.valueOf(0xFF6B8BB5.toInt())
                progressBackgroundTintList = ColorStateList.valueOf(0xFFD3DFED.toInt())
            }
            addView(meter, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                PageUi.dp(context, 6),
            ))
            val split = PageUi.row(context)
            tcp = PageUi.text(context, "TCP  0%", 11f, false, true)
            udp = PageUi.text(context, "UDP  0%", 11f, false, true)
            split.addView(tcp, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            split.addView(udp)
            addView(split, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = PageUi.dp(context, 18)
            })
        }))
        page.addView(PageUi.gap(context, 20))
        page.addView(PageUi.row(context).apply {
            targetTitle = PageUi.text(context, "目标分布  0", 13f, true).apply {
                setTextColor(WorkspaceUi.body)
            }
            addView(targetTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The segment index follows the label order: 0 is count and 1 is traffic. That index
            // is stored as sort, and the page is redrawn.
            addView(PageUi.segments(context, listOf("连接数", "流量"), sort, {
                sort = it
                render()
            }), LinearLayout.LayoutParams(PageUi.dp(context, 138), ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        page.addView(PageUi.gap(context, 16))
        targetList = PageUi.column(context)
        page.addView(PageUi.card(context, targetList))
        // Fills the new views right away instead of waiting for the first tick after onResume.
        render()
        return root
    }

    private fun confirmClear() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("清空连接记录？")
            .setMessage("清空后从当前时刻重新统计。")
            .setPositiveButton("清空") { _, _ -> ConnectionAnalysis.clear(); lastRender = null; render() }
            .setNegativeButton("取消", null)
            .show()
            .also { dialog ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setTextColor(WorkspaceUi.red)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    ?.setTextColor(WorkspaceUi.blue)
            }
    }

    private fun render() {
        // The handler or a listener can still reach here after onDestroyView, when requireContext
        // and the old views must not be used.
        if (body == null) return
        val context = requireContext()
        val running = VpnStateManager.isVpnRunning
        val enabled = ConnectionAnalysis.recording()
        val snapshot = ConnectionAnalysis.snapshot()
        // Rebuild the views only when something shown on the page has changed.
        val renderKey = listOf<Any>(snapshot, running, enabled, sort)
        // List equality compares the four elements in order with their equals. Any change to the
        // snapshot, VPN state, recording flag or sort rebuilds the page.
        if (renderKey == lastRender) return
        lastRender = renderKey
        // The guard avoids setting the switch, and so firing its listener, when it already
        // matches.
        if (recording.isChecked != enabled) recording.isChecked = enabled
        recording.isEnabled = running
        hint.text = if (running) "当前本机所有的连接信息" else "连接服务后可开启"
        clear.visibility = if (enabled) View.VISIBLE else View.GONE
        state.text = if (enabled) "● 记录中" else "已暂停"
        state.setTextColor(if (enabled) WorkspaceUi.green else WorkspaceUi.muted)
        total.text = snapshot.total.toString()
        val tcpUdpTotal = snapshot.tcp + snapshot.udp
        // Integer division truncates. For example, tcp 2 and udp 1 give 200 / 3 = 66, so UDP shows
        // 34. With no TCP or UDP connections, both labels show 0% rather than dividing by zero.
        val tcpPercent = if (tcpUdpTotal == 0) 0 else snapshot.tcp * 100 / tcpUdpTotal
        meter.progress = tcpPercent
        tcp.text = "TCP  $tcpPercent%"
        udp.text = "UDP  ${if (tcpUdpTotal == 0) 0 else 100 - tcpPercent}%"
        // Ranks targets in descending order by the chosen metric and breaks ties by name in
        // ascending order. Only the first ten are kept.
        val rows = snapshot.targets
            .sortedWith(compareByDescending<ConnectionAccumulator.Target> { if (sort == 0) it.count else it.bytes }
                .thenBy { it.name })
            .take(10)
        // The title counts the rows shown, which is at most 10, not every recorded target.
        targetTitle.text = "目标分布  ${rows.size}"
        targetList.removeAllViews()
        // The list is always cleared first. With no rows, a single centered placeholder replaces
        // it.
        if (rows.isEmpty()) targetList.addView(PageUi.text(context, "暂无连接记录", 13f, false, true).apply {
            gravity = Gravity.CENTER
            setPadding(
                PageUi.dp(context, 28),
                PageUi.dp(context, 28),
                PageUi.dp(context, 28),
                PageUi.dp(context, 28),
            )
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The top row's metric scales every bar, clamped to at least 1 so the division below never
        // divides by zero. It falls back to 1 when there are no rows.
        val strongest = rows.firstOrNull()?.let { if (sort == 0) it.count.toLong() else it.bytes }?.coerceAtLeast(1) ?: 1L
        // A divider goes before every row except the first, so the dividers only separate rows.
        rows.forEachIndexed { index, target ->
            if (index > 0) targetList.addView(PageUi.line(context).apply {
                (layoutParams as LinearLayout.LayoutParams).setMargins(
                    PageUi.dp(context, 15),
                    0,
                    PageUi.dp(context, 15),
                    0,
                )
            })
            targetList.addView(PageUi.column(context).apply {
                setPadding(PageUi.dp(context, 15), PageUi.dp(context, 15), PageUi.dp(context, 15), PageUi.dp(context, 15))
                addView(PageUi.row(context).apply {
                    addView(PageUi.text(context, target.name, 12f).apply {
                        typeface = Typeface.MONOSPACE
                        setTextColor(WorkspaceUi.body)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(PageUi.text(
                        context,
                        if (sort == 0) target.count.toString() else bytes(target.bytes),
                        12f,
                    ).apply {
                        setTextColor(WorkspaceUi.body)
                    }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        leftMargin = PageUi.dp(context, 10)
                    })
                })
                addView(PageUi.gap(context, 10))
                addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 1000
                    // The value is scaled against the top row on a 0–1000 range. For example, the
                    // top row has 400 bytes and this row 100, which gives 100 * 1000.0 / 400 =
                    // 250. The top row itself reaches 1000 unless its value is 0.
                    progress = ((if (sort == 0) target.count.toLong() else target.bytes) * 1000.0 / strongest)
                        .toInt()
                    progressTintList = ColorStateList.valueOf(0xFF9AB2D0.toInt())
                    progressBackgroundTintList = ColorStateList.valueOf(WorkspaceUi.line)
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    PageUi.dp(context, 4),
                ))
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The first render happens at once, and the runnable then repeats every second.
        handler.post(update)
    }

    override fun onPause() {
        // Stops the refresh loop while the page is not in the foreground.
        handler.removeCallbacks(update)
        super.onPause()
    }

    override fun onDestroyView() {
        handler.removeCallbacks(update)
        // Marks the views as gone so any late render call returns early.
        body = null
        // Cleared so a view recreated from the back stack is rebuilt even when the data has not
        // changed.
        lastRender = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the sort mode that onCreateView reads back.
        outState.putInt("sort", sort)
        super.onSaveInstanceState(outState)
    }

    /**
     * Uses 1024-based units with one decimal, so 1_572_864 becomes "1.5 MB" and 512 stays "512
     * bytes". String.format follows the default locale, so the decimal separator can be a comma.
     */
    private fun bytes(value: Long): String = when {
        value >= 1_073_741_824 -> String.format("%.1f GB", value / 1_073_741_824.0)
        value >= 1_048_576 -> String.format("%.1f MB", value / 1_048_576.0)
        value >= 1_024 -> String.format("%.1f KB", value / 1_024.0)
        else -> "$value bytes"
    }
}
