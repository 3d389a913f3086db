/*
 * Builds a network-check sheet with four result rows and runs the checks only while available
 * reports the tunnel on, acceleration active and a server chosen. Each button press starts a run
 * tagged with a new runId and the current token. Three OkHttp calls, a background DNS lookup and a
 * 10-second timer all report through complete on the main looper. complete drops stale or repeated
 * reports, counts down pending and re-enables the button at zero. A VPN-state observer and the
 * dismiss listener share runId, pending and calls with these callbacks, so they can cancel and
 * ignore unfinished work.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.VpnStateManager
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object WorkspaceDiagnostics {

    fun available(c: Context): Boolean =
        VpnStateManager.phase == VpnStateManager.TunnelPhase.ON &&
                GatewayConnector.accelActive &&
                GlobalVariables.wf_selectServerID.isNotBlank()

    /**
     * The setting wanflow.diag.base (a URL ending in "/") sends every check to that server instead,
     * such as one on this machine; the checked host and path follow the base.
     */
    private fun address(url: String): String =
        System.getProperty("wanflow.diag.base")?.let { it + url.substringAfter("://") } ?: url

    fun show(c: Context) {
        val sheet = WorkspaceSheet(c, "网络检测")
        val handler = Handler(Looper.getMainLooper())
        val rows = linkedMapOf<String, TextView>()
        val calls = mutableListOf<Call>()
        var panelOpen = true
        // runId tags each run; bumping it makes complete ignore every later report from an older
        // run.
        var runId = 0
        // pending counts the rows not yet reported in the current run; the click guard and the
        // observer read it to tell whether a run is in progress.
        var pending = 0
        // A call still running after 10 seconds ends in onFailure, which marks its row failed.
        val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

        sheet.content.addView(
            PageUi.text(c, "检测当前边缘加速连接的回源 IP 与网站访问情况。", 12f, muted = true)
        )
        sheet.content.addView(PageUi.gap(c, 18))

        val box = PageUi.column(c)
        listOf("回源 IP", "网络响应", "DNS 解析", "HTTPS").forEachIndexed { index, title ->
            if (index > 0) box.addView(PageUi.line(c))
            val row = DetailUi.field(c, title, "尚未检测") as LinearLayout
            // Keeps the row's third child as its result label, keyed by title, so complete can
            // write results by row name.
            rows[title] = row.getChildAt(2) as TextView
            box.addView(row)
        }
        sheet.content.addView(PageUi.card(c, box))

        sheet.content.addView(PageUi.gap(c, 16))
        val denied = PageUi.text(c, "连接边缘加速后可进行检测", 12f, muted = true).apply {
            visibility = if (available(c)) View.GONE else View.VISIBLE
        }
        sheet.content.addView(denied)

        val diagnose = WorkspaceUi.button(c, "开始检测").apply { isEnabled = available(c) }
        sheet.primary(diagnose)

        fun complete(id: Int, finished: MutableSet<String>, snapshot: String, row: String, result: String) {
            handler.post {
                // Drop results of closed panels, superseded runs and rows already reported
                if (!panelOpen || id != runId || !finished.add(row)) return@post
                // A changed token or a lost connection voids the whole run: all rows reset and
                // pending returns to 0. runId stays the same, so later reports from this run pass
                // the first check and repeat this reset.
                if (snapshot != GlobalVariables.wf_token || !available(c)) {
                    rows.values.forEach { it.text = "尚未检测" }
                    pending = 0
                    diagnose.text = "开始检测"
                    diagnose.isEnabled = available(c)
                    return@post
                }
                rows[row]?.text = result
                // For example, when the fourth distinct row reports, pending goes from 1 to 0 and
                // the button comes back.
                pending--
                if (pending == 0) {
                    diagnose.text = "开始检测"
                    diagnose.isEnabled = true
                }
            }
        }
        fun request(
            id: Int,
            finished: MutableSet<String>,
            snapshot: String,
            row: String,
            url: String,
            head: Boolean = false
        ) {
            val start = System.nanoTime()
            val request = Request.Builder().url(address(url)).apply { if (head) head() }.build()
            val call = client.newCall(request)
            // The call is kept so the observer and the dismiss listener can cancel it.
            calls.add(call)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    complete(id, finished, snapshot, row, "检测失败")

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // A non-2xx status fails the row. The IP row needs a JSON body with a
                        // non-blank ip field, and any parse error fails it too. The HEAD timing
                        // starts before enqueue, so 250,000,000 ns shows as 250 ms.
                        val result = if (!it.isSuccessful) "检测失败" else {
                            if (row == "回源 IP") {
                                runCatching {
                                    val ip = JSONObject(it.body?.string().orEmpty()).optString("ip")
                                    if (ip.isBlank()) "检测失败" else ip
                                }.getOrDefault("检测失败")
                            } else if (head) {
                                "${(System.nanoTime() - start) / 1_000_000} ms · HTTPS 响应"
                            } else "可访问"
                        }
                        complete(id, finished, snapshot, row, result)
                    }
                }
            })
        }

        diagnose.setOnClickListener {
            // Ignores presses while unavailable or while a run still has rows pending.
            if (!available(c) || pending > 0) return@setOnClickListener
            val id = ++runId
            val snapshot = GlobalVariables.wf_token
            val finished = mutableSetOf<String>()
            // One count per row: three HTTP checks plus DNS.
            pending = 4
            diagnose.isEnabled = false
            diagnose.text = "正在检测…"
            rows.values.forEach { it.text = "检测中…" }
            request(id, finished, snapshot, "回源 IP", "https://api.ipify.org?format=json")
            request(id, finished, snapshot, "网络响应", "https://www.edge-check.example", true)
            request(id, finished, snapshot, "HTTPS", "https://github.com/favicon.ico")
            // The DNS lookup has no OkHttp timeout, so this timer reports 检测超时 after 10 s.
            // Whichever of the timer and the thread reports first wins, because finished rejects
            // the second report.
            handler.postDelayed({ complete(id, finished, snapshot, "DNS 解析", "检测超时") }, 10_000)
            Thread {
                val dns = runCatching {
                    // Resolves only the host of the checked URL, which becomes the base server's
                    // host when wanflow.diag.base is set.
                    InetAddress.getAllByName(address("https://www.edge-check.example").toHttpUrl().host)
                    "解析成功 · 系统 DNS"
                }.getOrElse { "解析失败" }
                complete(id, finished, snapshot, "DNS 解析", dns)
            }.start()
        }

        // Runs on the main thread for each VPN-state change. Losing availability bumps runId,
        // cancels the calls and resets the rows; regaining it re-enables the button only if no run
        // is pending.
        val observer = Observer<Boolean> {
            if (!available(c)) {
                runId++
                pending = 0
                calls.forEach { it.cancel() }
                rows.values.forEach { it.text = "尚未检测" }
                diagnose.text = "开始检测"
                diagnose.isEnabled = false
                denied.visibility = View.VISIBLE
            } else if (pending == 0) {
                diagnose.isEnabled = true
                denied.visibility = View.GONE
            }
        }
        VpnStateManager.vpnStateLiveData.observeForever(observer)
        // After dismissal, panelOpen and runId reject queued reports, the calls are cancelled,
        // posted work including the DNS timer is removed, and the observer is released.
        sheet.dialog.setOnDismissListener {
            panelOpen = false
            runId++
            calls.forEach { it.cancel() }
            handler.removeCallbacksAndMessages(null)
            VpnStateManager.vpnStateLiveData.removeObserver(observer)
        }
        sheet.show()
    }
}
