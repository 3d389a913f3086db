/*
 * Turns OkHttp calls into JSON results or a single Failure exception whose message is meant to be
 * shown to the user. execute is the entry point; stage names the step from the request path,
 * statusReason and transport turn HTTP codes and network exceptions into a reason, and fail joins
 * them into one message and writes it to the error log. failure builds the same message as a
 * string for callers that handle the call themselves.
 */
package com.brametra.wanflow.ui.workspace

import com.brametra.wanflow.utils.LogUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object WorkspaceHttp {
    /**
     * Subclasses IOException, so execute must rethrow it before its general IOException branch
     * catches and rewraps it.
     */
    class Failure(message: String) : IOException(message)

    val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun execute(path: String, request: Request): JSONObject {
        val stage = stage(path)

        val json = try {
            // use closes the response on every path, including the throw for a non-2xx status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw fail(stage, statusReason(response.code), "HTTP ${response.code}")
                }
                // A body that is empty or not a JSON object becomes null instead of an exception,
                // and the check below rejects it.
                runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            }
        } catch (e: Failure) {
            throw e
        } catch (e: IOException) {
            val (reason, code) = transport(e)
            throw fail(stage, reason, "网络错误 $code")
        }

        // A successful HTTP response can still report failure in its body.
        val invalid = json == null ||
            json.optString("status") in setOf("error", "failed") ||
            json.optString("message") == "Unauthenticated."
        /**
         * json is non-null here, because a null json sets invalid.
         */
        if (!invalid) return json!!

        /**
         * Body-level failures are built directly and do not pass through fail, so they are not
         * logged.
         */
        val reason = json?.optString("msg")?.takeIf { it.isNotBlank() }
            ?: "请求失败，请重新登录或稍后重试"
        throw Failure(reason)
    }

    fun statusReason(status: Int): String = when (status) {
        401 -> "登录已过期，请重新登录"
        403 -> "当前账号无权访问，请联系管理员"
        404 -> "请求的服务或规则不存在，请刷新重试"
        429 -> "请求过于频繁，请稍后重试"
        in 500..599 -> "服务端暂时异常，请稍后重试"
        else -> "请求未完成，请重试并查看运行日志"
    }

    fun transport(e: IOException): Pair<String, Int> = when (e) {
        is SocketTimeoutException -> "请求超时，请重试" to -1001
        is UnknownHostException -> "接口域名解析失败，请检查网络" to -1003
        is ConnectException -> "无法连接服务端，请检查网络" to -1004
        is SSLException -> "无法建立安全连接，请检查设备时间和网络" to -1200
        else -> "请求未完成，请重试并查看运行日志" to -1
    }

    /**
     * Checks run in order; for example "Saas/7/rules" matches only the fourth case, since it does
     * not start with "rules/".
     */
    fun stage(path: String): String = when {
        path == "app/devices/check" -> "设备校验"
        path.startsWith("app/node/info/") -> "出口配置获取"
        path.startsWith("app/rules/template") -> "规则模板加载"
        path.startsWith("Saas/") && path.endsWith("/rules") -> "服务规则列表加载"
        path.startsWith("rules/") -> "服务规则详情加载"
        else -> "数据加载"
    }

    private fun fail(stage: String, reason: String, code: String): Failure = Failure("${stage}失败：${reason}（${code}）").also {
        LogUtils.writeLog(it.message.orEmpty(), LogUtils.LogType.ERROR)
    }

    /**
     * A status wins when both are given; with neither, a bare IOException falls to the default
     * reason and code -1, giving "数据加载失败：…（网络错误 -1）" for an unknown path.
     */
    fun failure(path: String, status: Int? = null, e: IOException? = null): String = status?.let {
        fail(stage(path), statusReason(it), "HTTP $it").message.orEmpty()
    } ?: run {
        val (reason, code) = transport(e ?: IOException())
        fail(stage(path), reason, "网络错误 $code").message.orEmpty()
    }
}
