/*
 * Shows one URL, taken from an intent extra that the companion's start functions set, in an
 * embedded WebView below a short instruction and the same URL as selectable text. The caller
 * learns the outcome only from the activity result, so it must launch this screen for a result
 * with its own request code.
 */
package com.brametra.wanflow.ui.verify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.brametra.wanflow.ui.workspace.DetailUi
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.WorkspaceUi

/** 实名认证页：展示认证链接并在页内打开；“已完成认证”返回 RESULT_OK，返回键为 RESULT_CANCELED。 */
class FaceVerifyActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val root = DetailUi.root(this, "实名认证")
        root.addView(PageUi.column(this).apply {
            setPadding(WorkspaceUi.dp(this@FaceVerifyActivity, 20), WorkspaceUi.dp(this@FaceVerifyActivity, 14),
                WorkspaceUi.dp(this@FaceVerifyActivity, 20), WorkspaceUi.dp(this@FaceVerifyActivity, 14))
            addView(PageUi.text(this@FaceVerifyActivity, "请在下方页面完成实名认证，也可复制链接在浏览器中打开。", 13f, muted = true))
            addView(PageUi.gap(this@FaceVerifyActivity, 8))
            addView(PageUi.text(this@FaceVerifyActivity, url, 12f, selectable = true).apply { setTextColor(WorkspaceUi.blue) })
        })
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Setting any WebViewClient keeps navigation from the loaded page inside this WebView
        // rather than handing it to another app.
        web.webViewClient = WebViewClient()
        // A height of 0 with weight 1 lets the WebView take all the height left between the header
        // column and the button.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(WorkspaceUi.button(this, "已完成认证").apply {
            setOnClickListener { setResult(RESULT_OK); finish() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WorkspaceUi.dp(this, 48)).apply {
            setMargins(WorkspaceUi.dp(this@FaceVerifyActivity, 20), WorkspaceUi.dp(this@FaceVerifyActivity, 12),
                WorkspaceUi.dp(this@FaceVerifyActivity, 20), WorkspaceUi.dp(this@FaceVerifyActivity, 20))
        })
        setContentView(root)
        web.loadUrl(url)
    }

    /**
     * Stops any load in progress and frees the WebView's resources as the activity goes away.
     */
    override fun onDestroy() { web.stopLoading(); web.destroy(); super.onDestroy() }

    companion object {
        private const val EXTRA_URL = "extra_url"

        private fun intent(c: Context, url: String) = Intent(c, FaceVerifyActivity::class.java).putExtra(EXTRA_URL, url)

        @Suppress("DEPRECATION")
        fun start(fragment: Fragment, url: String, req: Int) = fragment.startActivityForResult(intent(fragment.requireContext(), url), req)

        @Suppress("DEPRECATION")
        fun start(activity: Activity, url: String, req: Int) = activity.startActivityForResult(intent(activity, url), req)
    }
}
