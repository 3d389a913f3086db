/*
 * Wraps two authorised GET calls to the workspace API on WorkspaceHttp's client and turns each
 * JSON answer, or its failure, into a simple callback value. Both public functions go through the
 * private get, which reports either a parsed object or an error message, never both.
 */
package com.brametra.wanflow.utils

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.workspace.WorkspaceHttp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 实名认证：获取认证链接、刷新认证状态。回调在 OkHttp 的后台线程上执行，每次调用恰好回调一次。
 */
object FaceVerifyManager {
    /** url 非空即为认证链接；否则 error 为失败原因。 */
    fun generateQr(callback: (url: String?, error: String?) -> Unit) {
        get("user/face-verify") { json, error ->
            val url = json?.optJSONObject("data")?.optString("url")?.takeIf { it.isNotBlank() && it != "null" }
            // The error falls back in order: get's error, then the body's msg, then a fixed text.
            // A parsed body with no usable url but with a msg therefore surfaces the server's
            // message.
            callback(url, if (url == null) error ?: json?.optString("msg")?.takeIf { it.isNotBlank() } ?: "无法获取认证链接，请稍后重试" else null)
        }
    }

    /** 以服务端 userinfo 的 face_verified 更新 wf_face_verified；请求失败时回调 false。 */
    fun refreshUserInfo(callback: (verified: Boolean) -> Unit) {
        get("user/userinfo") { json, _ ->
            if (json != null) GlobalVariables.wf_face_verified = json.optBoolean("face_verified", false)
            callback(json != null && GlobalVariables.wf_face_verified)
        }
    }

    private fun get(path: String, done: (JSONObject?, String?) -> Unit) {
        WorkspaceHttp.client.newCall(
            Request.Builder()
                .url(GlobalVariables.wf_api_offical + path)
                .header("Authorization", GlobalVariables.wf_token)
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(null, "网络异常，请稍后重试")

            override fun onResponse(call: Call, response: Response) = response.use {
                // A non-2xx status and a body that does not parse as a JSON object both yield
                // null, which is reported with the HTTP code.
                val json = if (it.isSuccessful) runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() else null
                done(json, if (json == null) "请求失败（HTTP ${it.code}），请稍后重试" else null)
            }
        })
    }
}
