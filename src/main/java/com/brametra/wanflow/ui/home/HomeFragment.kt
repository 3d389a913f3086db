/*
 * Builds the organisation home page entirely in code and loads its numbers from two authorised GET
 * requests. The page shows a company header, three counters, a bandwidth chart with a period
 * switch, workspace entries and a help entry. refresh() cancels in-flight calls, bumps a
 * generation counter and starts the dashboard and network-stats requests. Each response goes
 * through deliver(), which runs on the UI thread and drops results from an older refresh, a
 * destroyed view or a changed token. onDestroyView() invalidates everything the same way and nulls
 * body, which refresh and deliver treat as the "view is gone" flag.
 */
package com.brametra.wanflow.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.device.DeviceManagementActivity
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.WorkspaceDetailActivity
import com.brametra.wanflow.ui.workspace.WorkspaceHttp
import com.brametra.wanflow.ui.workspace.WorkspaceSupport
import com.brametra.wanflow.ui.workspace.WorkspaceUi

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class HomeFragment : Fragment() {
    private val client = OkHttpClient()
    /**
     * Calls of the current refresh only; every refresh and onDestroyView cancels and empties it.
     */
    private val calls = mutableListOf<Call>()
    /**
     * Maps a dashboard JSON key to its counter view, in the same order the counters are laid out.
     */
    private val metrics = linkedMapOf<String, TextView>()

    /**
     * Non-null only between onCreateView and onDestroyView; refresh and deliver check it before
     * touching any view.
     */
    private var body: LinearLayout? = null
    /**
     * Incremented by each refresh and by onDestroyView; a response whose captured revision differs
     * from this is discarded.
     */
    private var generation = 0
    /**
     * Index 0..2 into both the segment labels and the period query values, with 0 as the default.
     */
    private var period = 0
    /**
     * Completion callback of the latest refresh. A newer refresh invokes it first, because the
     * older refresh's responses are dropped and could never finish it.
     */
    private var refreshDone: (() -> Unit)? = null

    private lateinit var error: TextView
    private lateinit var chart: UsageBars
    private lateinit var chartMessage: TextView
    private lateinit var first: TextView
    private lateinit var last: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // Restores the selected period after recreation, falling back to 0 ("today").
        period = savedInstanceState?.getInt("period") ?: 0

        // page.first is returned as the fragment's root, and page.second is the column every
        // section below is appended to. The page's refresh action passes its completion callback
        // into refresh.
        val page = PageUi.page(context, "组织", onRefresh = { refresh(it) })
        body = page.second

        // Narrow screens stack the company name above the badge
        val narrow = resources.configuration.screenWidthDp < 360
        // On narrow screens the name takes full width and the badge gets a top margin. Otherwise
        // the name takes the remaining weight and the badge sits to its right with a left margin.
        page.second.addView(
            (if (narrow) PageUi.column(context) else PageUi.row(context).apply {
                gravity = Gravity.TOP
            }).also { row ->
                row.addView(
                    PageUi.text(
                        context,
                        GlobalVariables.wf_company.ifBlank { "企业工作空间" },
                        19f,
                        bold = true
                    ),
                    if (narrow) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                row.addView(
                    PageUi.text(
                        context,
                        if (GlobalVariables.wf_org_is_verified == 1) "● 组织已认证" else "组织信息",
                        10f
                    ).apply {
                        setTextColor(WorkspaceUi.green)
                        background = WorkspaceUi.surface(context, 0xffedf4f0.toInt(), 6)
                        setPadding(PageUi.dp(context, 7), PageUi.dp(context, 6), PageUi.dp(context, 7), PageUi.dp(context, 6))
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (narrow) topMargin = PageUi.dp(context, 8) else leftMargin = PageUi.dp(context, 10) }
                )
            }
        )
        page.second.addView(PageUi.gap(context, 18))

        val metricsRow = PageUi.row(context).apply {
            setPadding(0, PageUi.dp(context, 18), 0, PageUi.dp(context, 18))
        }
        // The map is rebuilt for each new view hierarchy, so it never points at views from a
        // destroyed one.
        metrics.clear()
        // Each pair is a display label and its key in the dashboard data. A 1dp divider goes
        // before every counter except the first.
        listOf("CPE 设备" to "cpe_count", "组织成员" to "user_count", "已开通服务" to "order_count")
            .forEachIndexed { index, (label, key) ->
                if (index > 0) metricsRow.addView(View(context).apply { setBackgroundColor(0xffe1e7ef.toInt()) },
                    LinearLayout.LayoutParams(PageUi.dp(context, 1), PageUi.dp(context, 46)))
                metricsRow.addView(PageUi.column(context).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(PageUi.text(context, label, 10f, muted = true).apply { gravity = Gravity.CENTER })
                    addView(PageUi.gap(context, 9))
                    // The dash stays until dashboard data arrives. It is also shown when the value
                    // is empty or the literal text "null".
                    addView(PageUi.text(context, "—", 28f).apply {
                        gravity = Gravity.CENTER
                        metrics[key] = this
                    })
                    // The opened-services count is the number of the organisation's orders.
                    if (key == "order_count") setOnClickListener { WorkspaceDetailActivity.open(context, "orders") }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        page.second.addView(PageUi.card(context, metricsRow))

        // Hidden at the start of each refresh. It is shown for a failed request or for a role
        // without statistics permission.
        error = PageUi.text(context, "", 12f).apply {
            setTextColor(WorkspaceUi.amber)
            setPadding(0, PageUi.dp(context, 12), 0, 0)
            visibility = View.GONE
        }
        page.second.addView(error)

        page.second.addView(
            PageUi.row(context).apply {
                addView(PageUi.text(context, "服务用量", 13f, bold = true), LinearLayout.LayoutParams(0, PageUi.dp(context, 50), 1f))
                (getChildAt(0) as TextView).gravity = Gravity.CENTER_VERTICAL
            }
        )

        val traffic = PageUi.column(context).apply {
            setPadding(PageUi.dp(context, 16), PageUi.dp(context, 16), PageUi.dp(context, 16), PageUi.dp(context, 16))
        }
        traffic.addView(PageUi.row(context).apply {
            addView(PageUi.text(context, "服务带宽 · Mbps", 11f, muted = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Picking a segment stores the index and restarts loading, which cancels and
            // invalidates the previous period's requests.
            addView(PageUi.segments(context, listOf("今日", "一周", "一月"), period) {
                period = it
                refresh()
            }, LinearLayout.LayoutParams(PageUi.dp(context, 145), ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        traffic.addView(PageUi.gap(context, 18))

        // Chart and message share one 110dp frame, so the message overlays the chart while loading
        // or when there is no data.
        chart = UsageBars(context)
        traffic.addView(FrameLayout(context).apply {
            addView(chart, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            chartMessage = PageUi.text(context, "正在加载…", 12f, muted = true).apply { gravity = Gravity.CENTER }
            addView(chartMessage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PageUi.dp(context, 110)))

        // The two labels mark the time of the first and last chart points at the chart's left and
        // right ends.
        traffic.addView(PageUi.row(context).apply {
            first = PageUi.text(context, "", 10f, muted = true)
            last = PageUi.text(context, "", 10f, muted = true)
            addView(first, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(last)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = PageUi.dp(context, 14) })
        page.second.addView(PageUi.card(context, traffic))

        page.second.addView(PageUi.text(context, "企业工作空间", 13f, bold = true).apply {
            setPadding(0, PageUi.dp(context, 20), 0, PageUi.dp(context, 12))
        })
        page.second.addView(PageUi.card(context, PageUi.column(context).apply {
            addView(PageUi.entry(context, "我的角色", if (GlobalVariables.wf_roles == "admin") "管理员" else "组织成员",
                com.brametra.wanflow.R.drawable.workspace_person))
            addView(PageUi.line(context))
            addView(PageUi.entry(context, "登录设备", "管理账号登录会话", com.brametra.wanflow.R.drawable.ic_device) {
                startActivity(Intent(context, DeviceManagementActivity::class.java))
            })
        }))

        page.second.addView(PageUi.text(context, "需要帮助？", 13f, bold = true).apply {
            setPadding(0, PageUi.dp(context, 20), 0, PageUi.dp(context, 12))
        })
        page.second.addView(PageUi.card(context, PageUi.entry(
            context, "服务支持", "服务开通与网络使用帮助", com.brametra.wanflow.R.drawable.workspace_support, ::support
        )))
        page.second.addView(PageUi.text(
            context,
            "CPE 指企业网络设备，账号登录设备可在“登录设备”中管理。",
            11f,
            muted = true
        ).apply { setPadding(0, PageUi.dp(context, 14), 0, 0) })

        // body is already set here, so this first refresh really issues the requests.
        refresh()
        return page.first
    }

    private fun refresh(done: () -> Unit = {}) {
        refreshDone?.invoke()
        refreshDone = done
        if (body == null) {
            done()
            return
        }
        // Captured so this refresh's responses can be matched against generation when they arrive.
        val revision = ++generation
        calls.forEach(Call::cancel)
        calls.clear()
        error.visibility = View.GONE
        // Non-admin accounts issue no requests. The warning and empty-chart text are shown and
        // done runs at once.
        if (GlobalVariables.wf_roles != "admin") {
            error.text = "当前账号无企业统计权限"
            error.visibility = View.VISIBLE
            chartMessage.text = "暂无服务用量数据"
            done()
            return
        }

        // Both requests must finish before the refresh is reported as done
        var remaining = 2
        fun finished() {
            if (--remaining == 0) {
                refreshDone = null
                done()
            }
        }
        // On success every counter is set from the key it was registered with in metrics.
        request("info/dashboard/", revision) { json, message ->
            finished()
            val data = json?.optJSONObject("data")
            if (data == null) {
                error.text = message ?: "请求失败，请重新登录或稍后重试"
                error.visibility = View.VISIBLE
            } else metrics.forEach { (key, view) ->
                view.text = data.optString(key).takeIf { it.isNotEmpty() && it != "null" } ?: "—"
            }
        }
        // The chart and labels are cleared before the stats request so old data never shows
        // against a new period.
        chart.values = emptyList()
        first.text = ""
        last.text = ""
        chartMessage.visibility = View.VISIBLE
        chartMessage.text = "正在加载…"
        // Keeps the labels formatted for the period this request was sent with.
        val currentPeriod = period
        // The period index picks the query value, e.g. period 1 sends period=1week.
        request("Saas/app-network-stats?period=${listOf("1day", "1week", "1month")[period]}", revision) { json, message ->
            finished()
            val array = json?.optJSONArray("data")
            if (array == null) {
                error.text = message ?: "请求失败，请重新登录或稍后重试"
                error.visibility = View.VISIBLE
                chartMessage.text = "暂无服务用量数据"
                return@request
            }
            // Elements that are not JSON objects are skipped.
            val points = (0 until array.length()).mapNotNull(array::optJSONObject)
            // Bytes per second to Mbps
            chart.values = points.map {
                maxOf(
                    it.optDouble("total_upload_speed", 0.0),
                    it.optDouble("total_download_speed", 0.0)
                ).coerceAtLeast(0.0) / 125_000
            }
            // The message stays visible only when the array has no usable points.
            chartMessage.visibility = if (points.isEmpty()) View.VISIBLE else View.GONE
            chartMessage.text = "暂无服务用量数据"
            first.text = timeLabel(currentPeriod, points.firstOrNull())
            last.text = timeLabel(currentPeriod, points.lastOrNull())
        }
    }

    /**
     * For period 0 it keeps the text after the first space, or the whole value if there is none,
     * up to 8 characters, e.g. a time like "12:30:00". Other periods keep the first 10 characters.
     * A null point gives an empty label.
     */
    private fun timeLabel(period: Int, point: JSONObject?): String {
        val value = point?.optString("time_point").orEmpty()
        return if (period == 0) value.substringAfter(' ', value).take(8) else value.take(10)
    }

    /**
     * The token is read once and sent raw as the Authorization header. The same value is passed to
     * deliver so a response is dropped if the login changed meanwhile.
     */
    private fun request(path: String, revision: Int, done: (JSONObject?, String?) -> Unit) {
        val token = GlobalVariables.wf_token
        val call = client.newCall(Request.Builder()
            .url(GlobalVariables.wf_api_offical + path)
            .header("Authorization", token)
            .build())
        calls += call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelled calls are ignored. Other network failures are delivered with null JSON
                // and a message from WorkspaceHttp.failure.
                if (!call.isCanceled()) deliver(revision, token, done, null, WorkspaceHttp.failure(path, null, e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whichever branch returns.
                response.use {
                    if (!it.isSuccessful) {
                        // Non-2xx statuses deliver no JSON, only a failure message built with the
                        // status code.
                        deliver(revision, token, done, null, WorkspaceHttp.failure(path, it.code))
                        return
                    }
                    // An empty or unparseable body yields null JSON with no message, so the caller
                    // falls back to its default error text.
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    deliver(revision, token, done, json, null)
                }
            }
        })
    }

    // Results of stale refreshes, a destroyed view or a changed login are dropped
    private fun deliver(revision: Int, token: String, done: (JSONObject?, String?) -> Unit, json: JSONObject?, message: String?) {
        // If the fragment is detached, activity is null and the result is silently lost. The
        // checks run on the UI thread, where generation and body are changed, so they see current
        // values.
        activity?.runOnUiThread {
            if (body != null && revision == generation && token == GlobalVariables.wf_token) done(json, message)
        }
    }

    private fun support() {
        WorkspaceSupport.support(requireContext())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so the selected period survives recreation; onCreateView reads it back.
        outState.putInt("period", period)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Bumping generation makes any already-queued deliver block a no-op even if its call
        // completed before cancel.
        generation++
        calls.forEach(Call::cancel)
        calls.clear()
        // Once null, a later refresh only calls its done callback and no delivery reaches the
        // views.
        body = null
        metrics.clear()
        super.onDestroyView()
    }
}
