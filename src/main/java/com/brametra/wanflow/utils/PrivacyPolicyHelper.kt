/*
 * Stores privacy consent as a SharedPreferences flag and shows the consent dialog through
 * WorkspaceOnboarding.privacy. The flag is set in the accept callback before onAccepted runs, so
 * isPrivacyPolicyAccepted already returns true inside onAccepted. Rejecting stores nothing. The
 * helper also fetches policy text asynchronously with OkHttp and can open a url in
 * WebViewActivity.
 */
package com.brametra.wanflow.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brametra.wanflow.WebViewActivity
import com.brametra.wanflow.ui.workspace.WorkspaceOnboarding
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 隐私政策弹框帮助类
 * 
 * 数据存储：使用SharedPreferences记录用户是否已同意
 */
object PrivacyPolicyHelper {

    private const val PREF_NAME = "privacy_policy_prefs"
    private const val KEY_PRIVACY_ACCEPTED = "privacy_policy_accepted"
    private const val TAG = "PrivacyPolicyHelper"

    /**
     * 检查用户是否已同意隐私政策
     * @param context 上下文
     * @return true-已同意，false-未同意
     */
    fun isPrivacyPolicyAccepted(context: Context): Boolean {
        // Defaults to false, so a fresh install or cleared app data counts as not accepted.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    /**
     * 设置用户已同意隐私政策
     * @param context 上下文
     */
    private fun setPrivacyPolicyAccepted(context: Context) {
        // apply() updates the in-memory value immediately and writes to disk in the background, so
        // reads right after see true.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIVACY_ACCEPTED, true)
            .apply()
        Log.i(TAG, "用户已同意隐私政策")
    }

    /**
     * 显示隐私政策公告弹框
     * @param activity Activity上下文
     * @param privacyUrl 隐私政策网址
     * @param onAccepted 用户同意后的回调
     * @param onRejected 用户拒绝后的回调
     */
    fun showPrivacyPolicyDialog(
        activity: Activity,
        privacyUrl: String,
        tosUrl: String = "",
        onAccepted: () -> Unit,
        onRejected: () -> Unit
    ) {
        // onRejected is passed through unchanged, so rejection leaves isPrivacyPolicyAccepted
        // false.
        WorkspaceOnboarding.privacy(activity, privacyUrl, tosUrl, {
            setPrivacyPolicyAccepted(activity)
            onAccepted()
        }, onRejected).show()
    }

    /**
     * 在全屏Activity中打开网页
     * @param activity Activity上下文
     * @param url 要打开的网页地址
     * @param title 页面标题
     */
    private fun openUrlInFullScreen(activity: Activity, url: String, title: String) {
        Log.i(TAG, "在全屏Activity中打开: $title - $url")
        // Passes the url and title as the extras extra_url and extra_title.
        val intent = Intent(activity, WebViewActivity::class.java).apply {
            putExtra("extra_url", url)
            putExtra("extra_title", title)
        }
        activity.startActivity(intent)
    }

    /**
     * 从网址获取文件内容并输出（异步方式）
     * @param url 网址
     * @param onSuccess 成功回调，参数为文件内容
     * @param onFailure 失败回调
     */
    fun fetchPrivacyPolicyContent(
        url: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        Log.i(TAG, "开始获取隐私政策内容: $url")

        // Enqueued OkHttp callbacks run on a background thread, so onSuccess and onFailure are not
        // on the main thread, and callers must switch threads for UI work.
        val client = OkHttpClient()
        
        // A malformed url makes Request.Builder.url throw here, synchronously, instead of reaching
        // onFailure.
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use() closes the response on every path, including the early return after a
                // failed body read.
                response.use {
                    if (it.isSuccessful) {
                        // A missing body is delivered to onSuccess as an empty string; a failed
                        // read goes to onFailure.
                        val body = try { it.body?.string().orEmpty() } catch (e: IOException) { return onFailure(e) }
                        onSuccess(body)
                    } else {
                        // A non-2xx status reaches onFailure as an IOException whose message holds
                        // the code, for example "HTTP 404".
                        onFailure(IOException("HTTP ${it.code}"))
                    }
                }
            }
        })
    }
}
