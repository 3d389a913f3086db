/*
 * Fetches a service's rule set and its rule templates from the workspace backend. load gets the
 * list of rule ids for a service, fetches each rule in parallel, turns each into text with
 * SaaSRuleParser and joins the pieces in id order. loadTemplate posts for the template list and
 * returns it with the content of the chosen template. Every request goes through
 * WorkspaceHttp.execute, so any HTTP or body failure reaches the caller as a
 * WorkspaceHttp.Failure.
 */
package com.brametra.wanflow.ui.workspace

import com.brametra.wanflow.utils.SaaSRuleParser
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object WorkspaceRules {
    /**
     * Sends token as the raw Authorization header value, with no prefix added.
     */
    private fun get(base: String, token: String, path: String): JSONObject =
        WorkspaceHttp.execute(
            path,
            Request.Builder()
                .url(base + path)
                .header("Authorization", token)
                .build()
        )

    fun load(base: String, token: String, serviceId: String, excluded: Set<String>): String {
        if (serviceId.isBlank()) throw IllegalArgumentException("请选择边缘加速服务")
        val ids = get(base, token, "Saas/$serviceId/rules").optJSONArray("data")
            ?: throw IllegalStateException("服务规则响应异常")
        val list = List(ids.length()) { ids.optString(it) }
        if (list.isEmpty()) return ""
        // One thread per id, up to 8; for example 3 ids use 3 threads and 20 ids use 8.
        val pool = Executors.newFixedThreadPool(minOf(list.size, 8))
        return try {
            // Futures are joined in submission order, so the output keeps the id order however the
            // fetches finish.
            list.map { id ->
                pool.submit<String> {
                    val rule = get(base, token, "rules/$id")
                    if (rule.optString("id").isEmpty()) throw IllegalStateException("规则数据不完整")
                    // Rules with isblack 1 are kept even when their id is in excluded; optInt
                    // yields 0 when the field is missing.
                    if (rule.optInt("isblack") != 1 && rule.optString("id") in excluded) return@submit ""
                    val cidr = rule.optString("cidr").replace("\r", "")
                    val domain = rule.optString("domain").replace("\r", "")
                    SaaSRuleParser.parse(cidr, domain, rule.optInt("isblack"))
                }
            }.joinToString("") { future ->
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    // Unwrapping lets the caller see the task's own Failure or
                    // IllegalStateException; the first failed future in order stops the join.
                    throw (e.cause as? Exception ?: e)
                }
            }
        } finally {
            // Runs on success and failure alike, interrupting any fetches still running after an
            // early throw.
            pool.shutdownNow()
        }
    }

    fun loadTemplate(
        base: String,
        token: String,
        uid: String,
        uuid: String,
        site: Boolean,
        selectedId: String
    ): Pair<List<RuleTemplates.Template>, String> {
        // site only adds the "/site" suffix; the request headers and body are the same either way.
        val path = "app/rules/template" + if (site) "/site" else ""
        val json = WorkspaceHttp.execute(
            path,
            Request.Builder()
                .url(base + path)
                .header("Authorization", token)
                .header("uid", uid)
                .header("uuid", uuid)
                .header("oid", uuid)
                .header("lang", "CN")
                .post(FormBody.Builder().add("platform", "android").build())
                .build()
        )
        // A missing data array parses as an empty list, which leaves no template to pick and ends
        // in the exception below.
        val templates = RuleTemplates.parse(json.optJSONArray("data") ?: JSONArray())
        val flow = RuleTemplates.pick(templates, selectedId)?.contentFlow.orEmpty()
        if (flow.isEmpty()) throw IllegalStateException("加速规则加载失败，请刷新重试")
        return templates to flow
    }
}
