/*
 * Shows one of three detail pages: account info, the locally stored run log, or a paged list of
 * enterprise services. The "page" intent extra picks the page, and the account page is the
 * default. Each page method clears `body` and rebuilds it from scratch, and refresh or pager taps
 * simply call the same method again. Background work posts back through `runOnUiThread` and is
 * discarded if the activity is finishing. The same happens for a stale `generation` or `wf_token`
 * on the checks the log and order loads use, and for a changed `wf_token` on face verification.
 * `orderPage` lives across `orders()` calls, so the pager buttons change it and then reload.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.brametra.wanflow.ui.verify.FaceVerifyActivity
import com.brametra.wanflow.utils.FaceVerifyManager
import com.brametra.wanflow.utils.LogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class WorkspaceDetailActivity : AppCompatActivity() {
    private lateinit var body: LinearLayout
    // Bumped on every reload so late async results for an older page are dropped
    private var generation = 0
    /**
     * True while a face-verify link is being fetched; it blocks repeat taps and switches the
     * verification entry's text.
     */
    private var verifying = false
    private val client = OkHttpClient()
    /**
     * The in-flight orders request, kept so a reload or `onDestroy` can cancel it.
     */
    private var call: Call? = null
    /**
     * 1-based page index sent to the orders endpoint; it survives reloads within this activity.
     */
    private var orderPage = 1

    private fun text(s: String, size: Float = 13f, bold: Boolean = false, muted: Boolean = false): TextView =
        PageUi.text(this, s, size, bold, muted)
    /**
     * Appends to `body`, so it is only usable after `onCreate` has assigned it.
     */
    private fun gap(n: Int = 16) = body.addView(PageUi.gap(this, n))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unrecognised extra falls through to the account page.
        val page = intent.getStringExtra("page") ?: "account"
        val title = when (page) {
            "orders" -> "企业服务"
            "logs" -> "运行日志"
            else -> "账号信息"
        }
        val root = DetailUi.root(this, title)
        // `body` must be assigned here before any page method runs, since all of them add views to
        // it.
        body = DetailUi.body(this, root)
        setContentView(root)
        when (page) {
            "orders" -> orders()
            "logs" -> logs()
            else -> account()
        }
    }

    /**
     * Rebuilt in full on every state change (verify start, verify result, user info refresh),
     * which is why it starts by removing all views.
     */
    private fun account() {
        body.removeAllViews()
        val header = PageUi.row(this)
        // Avatar shows the nickname's first character; an empty nickname gives a blank `take(1)`,
        // so "我" is used instead.
        header.addView(text(GlobalVariables.wf_nickname.take(1).ifBlank { "我" }, 23f).apply {
            gravity = Gravity.CENTER
            background = WorkspaceUi.surface(this@WorkspaceDetailActivity, 0xffe8eef6.toInt(), 27)
        }, LinearLayout.LayoutParams(WorkspaceUi.dp(this, 54), WorkspaceUi.dp(this, 54)))
        header.addView(PageUi.column(this).apply {
            addView(text(GlobalVariables.wf_nickname, 19f, true))
            addView(PageUi.gap(this@WorkspaceDetailActivity, 6))
            addView(text(if (GlobalVariables.wf_roles == "admin") "管理员" else "组织成员", 12f, muted = true))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = WorkspaceUi.dp(this@WorkspaceDetailActivity, 12) })
        body.addView(header)
        gap(24)
        body.addView(PageUi.card(this, PageUi.column(this).apply {
            listOf(
                "手机号码" to GlobalVariables.wf_phone.ifBlank { "未绑定" },
                "邮箱" to GlobalVariables.wf_email.ifBlank { "未绑定" },
                "所属企业" to GlobalVariables.wf_company.ifBlank { "暂无组织" }
            ).forEachIndexed { index, cell -> if (index > 0) addView(PageUi.line(this@WorkspaceDetailActivity)); addView(DetailUi.field(this@WorkspaceDetailActivity, cell.first, cell.second)) }
        }))
        gap()
        body.addView(PageUi.card(this, PageUi.entry(this,
            "实名认证",
            if (verifying) "正在获取认证链接…" else if (GlobalVariables.wf_face_verified) "已完成实名认证" else "完成后可使用边缘加速",
            R.drawable.ic_security,
            if (!GlobalVariables.wf_face_verified && !verifying) ::verify else null
        )))
    }

    /**
     * Marks the request in progress and redraws, so the entry shows the loading text and loses its
     * handler before the async call starts.
     */
    private fun verify() {
        if (verifying || GlobalVariables.wf_face_verified) return
        verifying = true
        account()
        // Token captured now so the callback can tell whether the same session is still active.
        val session = GlobalVariables.wf_token
        FaceVerifyManager.generateQr { url, error ->
            runOnUiThread {
                // Ignore the result if the user logged out or switched accounts meanwhile
                if (isFinishing || isDestroyed || session != GlobalVariables.wf_token) return@runOnUiThread
                verifying = false
                account()
                // Because `account()` just rebuilt the page, the error text lands below the
                // verification card. On success, `FaceVerifyActivity` opens with request code 501,
                // which `onActivityResult` matches.
                if (url.isNullOrBlank()) body.addView(text(error ?: "无法获取认证链接，请稍后重试", 12f).apply {
                    setTextColor(WorkspaceUi.red)
                }) else FaceVerifyActivity.start(this, url, 501)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for 501, whatever its result code, triggers a user-info refresh and then
        // redraws the account page if the activity is still alive.
        if (requestCode == 501) FaceVerifyManager.refreshUserInfo { runOnUiThread { if (!isFinishing && !isDestroyed) account() } }
    }

    private fun logs() {
        body.removeAllViews()
        val actions = PageUi.row(this)
        actions.addView(text("刷新", 13f).apply {
            minHeight = WorkspaceUi.dp(this@WorkspaceDetailActivity, 44); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { logs() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(text("清空日志", 13f).apply {
            setTextColor(0xffb16e6e.toInt()); minHeight = WorkspaceUi.dp(this@WorkspaceDetailActivity, 44); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener {
                MaterialAlertDialogBuilder(this@WorkspaceDetailActivity).setTitle("清空运行日志？")
                    .setMessage("仅清除本机保存的运行记录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空") { _, _ -> LogUtils.clearLogs(); logs() }.show()
            }
        })
        body.addView(actions)
        val state = text("正在读取…", 12f, muted = true); body.addView(state)
        // The counter is shared with `orders()`, so starting a log load also invalidates any
        // pending order result, and the reverse.
        val loadGeneration = ++generation
        Thread {
            // The log is read on a plain background thread to keep file I/O off the UI thread.
            var raw = LogUtils.readLogs()
            // Mask credentials before the log is shown on screen
            listOf(GlobalVariables.wf_token, GlobalVariables.wf_session).filter { it.isNotBlank() }.forEach { raw = raw.replace(it, "[已隐藏]") }
            runOnUiThread {
                if (isFinishing || isDestroyed || loadGeneration != generation) return@runOnUiThread
                state.text = if (raw.isBlank()) "暂无运行日志" else "最近的运行记录 · 仅保存在本机"
                // The log card is added only when there is text; a blank log leaves just the
                // status line.
                if (raw.isNotBlank()) body.addView(PageUi.card(this, text(raw, 11f).apply {
                    typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
                    setPadding(WorkspaceUi.dp(this@WorkspaceDetailActivity, 14), WorkspaceUi.dp(this@WorkspaceDetailActivity, 14),
                        WorkspaceUi.dp(this@WorkspaceDetailActivity, 14), WorkspaceUi.dp(this@WorkspaceDetailActivity, 14))
                }))
            }
        }.start()
    }

    private fun orders() {
        (body.parent as? ScrollView)?.scrollTo(0, 0)
        body.removeAllViews()
        val top = PageUi.row(this)
        top.addView(text("服务列表", 14f, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(text("刷新", 13f).apply {
            minHeight = WorkspaceUi.dp(this@WorkspaceDetailActivity, 44); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { orders() }
        })
        body.addView(top)
        val state = text("正在加载服务…", 12f, muted = true); body.addView(state)
        // Non-admins return before any request is made, and `generation` is left unchanged.
        if (GlobalVariables.wf_roles != "admin") { state.text = "企业服务仅组织管理员可查看"; return }
        // A cancelled earlier call reports through `onFailure` with `isCanceled()` true, which
        // skips `deliver`.
        call?.cancel()
        val loadGeneration = ++generation
        val session = GlobalVariables.wf_token
        // Child 1 of `top` is the refresh text; it stays disabled until a current result is
        // delivered.
        top.getChildAt(1).isEnabled = false
        // Local function that every response path funnels through. It drops results that are stale
        // by generation or token, or that arrive after the activity is closing.
        fun deliver(payload: JSONObject?, message: String?) = runOnUiThread {
            if (isFinishing || isDestroyed || loadGeneration != generation || session != GlobalVariables.wf_token) return@runOnUiThread
            top.getChildAt(1).isEnabled = true
            val items = payload?.optJSONObject("data")?.optJSONArray("items")
            // Missing `data.items` (network failure, bad JSON, non-2xx) shows the passed message
            // or a generic retry text.
            if (items == null) { state.text = message ?: "服务数据暂不可用，请重试"; return@runOnUiThread }
            // The count comes from `data.total`, falling back to the item count. For example,
            // total 23 on page 2 reads "共 23 项服务 · 第 2 页".
            state.text = if (items.length() == 0) "暂无企业服务" else "共 ${payload?.optJSONObject("data")?.optInt("total", items.length())} 项服务 · 第 $orderPage 页"
            gap(12)
            for (i in 0 until items.length()) {
                val order = items.optJSONObject(i) ?: continue
                val card = PageUi.column(this).apply {
                    setPadding(WorkspaceUi.dp(this@WorkspaceDetailActivity, 16), WorkspaceUi.dp(this@WorkspaceDetailActivity, 16),
                        WorkspaceUi.dp(this@WorkspaceDetailActivity, 16), WorkspaceUi.dp(this@WorkspaceDetailActivity, 16))
                    // The name falls back from `nickname` to `plan.name` to "企业服务". A JSON null
                    // reads back from `optString` as the text "null", so that value is filtered
                    // out at each step.
                    val name = order.optString("nickname").takeUnless { it == "null" }.orEmpty().ifBlank { order.optJSONObject("plan")?.optString("name").takeUnless { it == "null" }.orEmpty() }.ifBlank { "企业服务" }
                    // Statuses outside the map show "未知状态"; only "active" gets the green colour.
                    val status = mapOf("active" to "已激活","pending" to "待处理","trial" to "试用中","suspended" to "已暂停","terminated" to "已终止","cancelled" to "已取消")[order.optString("status")] ?: "未知状态"
                    addView(PageUi.row(this@WorkspaceDetailActivity).apply {
                        addView(text(name, 16f, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        addView(text(status, 11f).apply { setTextColor(if (order.optString("status") == "active") 0xff648a7d.toInt() else WorkspaceUi.muted); setPadding(WorkspaceUi.dp(this@WorkspaceDetailActivity, 10), 0, 0, 0) })
                    })
                    // additional_params may arrive as an object or as a JSON string
                    val params = order.optJSONObject("additional_params") ?: runCatching { JSONObject(order.optString("additional_params")) }.getOrNull()
                    params?.optString("bandwidth")?.takeUnless { it.isBlank() || it == "null" }?.let { addView(PageUi.gap(this@WorkspaceDetailActivity, 14)); addView(text("服务带宽  $it Mbps", 12f)) }
                    addView(PageUi.gap(this@WorkspaceDetailActivity, 14)); addView(PageUi.line(this@WorkspaceDetailActivity)); addView(PageUi.gap(this@WorkspaceDetailActivity, 14))
                    // Each count is the array length, or 0 when the array is absent.
                    addView(text("${order.optJSONArray("proxy_info")?.length() ?: 0} 个回源出口   ·   ${order.optJSONArray("cpe_info")?.length() ?: 0} 台 CPE", 12f))
                    addView(PageUi.gap(this@WorkspaceDetailActivity, 12)); addView(text("有效期  ${order.optString("start_date", "—")} — ${order.optString("end_date", "—")}", 11f, muted = true))
                }
                body.addView(PageUi.card(this, card)); gap(12)
            }
            // `last_page` defaults to 1, and the pager appears only for 2 or more pages. With last
            // 3 on page 1, "上一页" is disabled and "下一页" is enabled.
            val last = payload?.optJSONObject("data")?.optInt("last_page", 1) ?: 1
            if (last > 1) body.addView(PageUi.row(this).apply {
                addView(WorkspaceUi.button(this@WorkspaceDetailActivity, "上一页", true).apply {
                    isEnabled = orderPage > 1
                    // The page changes first, and `orders()` then reads the new value when it
                    // builds the URL.
                    setOnClickListener { orderPage--; orders() }
                }, LinearLayout.LayoutParams(0, WorkspaceUi.dp(this@WorkspaceDetailActivity, 46), 1f))
                addView(PageUi.gap(this@WorkspaceDetailActivity, 12), LinearLayout.LayoutParams(WorkspaceUi.dp(this@WorkspaceDetailActivity, 12), 1))
                addView(WorkspaceUi.button(this@WorkspaceDetailActivity, "下一页", true).apply {
                    isEnabled = orderPage < last
                    setOnClickListener { orderPage++; orders() }
                }, LinearLayout.LayoutParams(0, WorkspaceUi.dp(this@WorkspaceDetailActivity, 46), 1f))
            })
        }
        // The token captured above is sent as the raw Authorization header value.
        call = client.newCall(Request.Builder().url(GlobalVariables.wf_api_offical + "orders/?per_page=10&page=$orderPage").header("Authorization", session).build())
        call?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { if (!call.isCanceled()) deliver(null, "网络异常，请稍后重试") }
            // `use` closes the response. A non-2xx status or unparseable body gives a null
            // payload, and only 403 gets its own message.
            override fun onResponse(call: Call, response: Response) = response.use { res -> deliver(if (res.isSuccessful) runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull() else null, if (res.code == 403) "暂无查看权限" else null) }
        })
    }

    /**
     * Bumping `generation` makes any pending log or order result drop itself, and the open request
     * is cancelled.
     */
    override fun onDestroy() { generation++; call?.cancel(); super.onDestroy() }

    companion object {
        /**
         * Starts the activity with the page key that `onCreate` reads.
         */
        fun open(c: Context, page: String) = c.startActivity(Intent(c, WorkspaceDetailActivity::class.java).putExtra("page", page))
    }
}
