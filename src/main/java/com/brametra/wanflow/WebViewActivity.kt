/*
 * Shows the http or https address passed in the intent extras inside a WebView, under a title bar
 * built by DetailUi. A thin progress bar is visible while a page loads. A hidden fallback panel
 * replaces the WebView when the main frame fails, and its retry button reloads the starting
 * address. If the starting address is not http or https, nothing is loaded and the fallback shows
 * a "not configured" message with no retry. Back steps through the WebView history before
 * finishing, and onDestroy stops and destroys the WebView.
 */
package com.brametra.wanflow

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.brametra.wanflow.ui.workspace.DetailUi
import com.brametra.wanflow.ui.workspace.PageUi
import com.brametra.wanflow.ui.workspace.WorkspaceUi

class WebViewActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = DetailUi.root(this, intent.getStringExtra(EXTRA_TITLE) ?: "详情")
        // A missing extra has no scheme, so it ends in the fallback branch below.
        val startUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(WorkspaceUi.blue)
        }
        // The bar is 2 dp tall and spans the full width.
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WorkspaceUi.dp(this, 2)))
        val fallback = WorkspaceUi.column(this).apply { visibility = View.GONE }
        val fallbackText = PageUi.text(this, "页面加载失败，请检查网络后重试。", 13f, muted = true)
        fallback.addView(fallbackText)
        val retry = WorkspaceUi.button(this, "重新加载", true)
        // Retry always reloads the starting address, not the page that failed. It makes the
        // WebView visible again before loading.
        retry.setOnClickListener { fallback.visibility = View.GONE; web.visibility = View.VISIBLE; web.loadUrl(startUrl) }
        fallback.addView(retry)
        root.addView(fallback)
        // The retry lambda reads web only when clicked, so assigning it after the listener is set
        // works.
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { progress.visibility = View.VISIBLE }
            override fun onPageFinished(view: WebView?, url: String?) { progress.visibility = View.GONE }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed sub-resources such as images are ignored; only a failed main document
                // shows the fallback.
                if (request.isForMainFrame) {
                    progress.visibility = View.GONE; web.visibility = View.GONE; fallback.visibility = View.VISIBLE
                }
            }
            // Only http(s) navigations stay inside the WebView; other schemes are swallowed.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the navigation, so a link such as mailto:x opens nothing
                // at all.
                return !listOf("http","https").contains(request.url.scheme)
            }
        }
        // Zero height with weight 1 lets the WebView fill the space left below the progress bar
        // and the fallback.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The same scheme rule as the link filter applies to the first load.
        if (Uri.parse(startUrl).scheme in listOf("https","http")) web.loadUrl(startUrl) else {
            progress.visibility = View.GONE; web.visibility = View.GONE; fallback.visibility = View.VISIBLE; fallbackText.text = "链接暂未配置，请联系组织管理员。"; retry.visibility = View.GONE
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
    /**
     * Loading stops before destroy, and both happen before the activity's own teardown.
     */
    override fun onDestroy() { web.stopLoading(); web.destroy(); super.onDestroy() }

    /**
     * Keys callers use to pass the title and the address.
     */
    companion object { const val EXTRA_TITLE = "extra_title"; const val EXTRA_URL = "extra_url" }
}
