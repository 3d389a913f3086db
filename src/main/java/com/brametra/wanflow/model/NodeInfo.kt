/*
 * Turns a node JSON object into an immutable NodeInfo record. Flat fields are read directly.
 * Service fields (service id, end date, app matching, chain flag, rule ids and main proxy
 * connection) come from one entry of the "saas" array, picked by ServiceMembership.selected using
 * GlobalVariables.wf_selected_saas_id. If a service id is selected but the array is missing or
 * empty, parsing throws instead of returning a node. Missing keys fall back to empty strings, 0,
 * false or "trojan", and the computed properties test these defaults to decide whether a proxy is
 * configured.
 */
package com.brametra.wanflow.model

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.ui.workspace.ServiceMembership
import org.json.JSONObject

data class NodeInfo(
    val id: String,
    val name: String,
    val type: String,               // "default" or "site"
    val country: String,
    val remarks: String,
    val server: String,             // 子代理地址
    val port: Int,                  // 子代理端口
    val username: String,
    val password: String,
    val cipher: String,
    val udp: Boolean,
    // SAAS fields
    val saasId: String,
    val endDate: String,
    val appMatch: Int,
    val ifChain: Boolean,
    val ruleIds: List<Int>,
    // Main proxy fields
    val mainProxyIp: String,
    val mainProxyPort: Int,
    val mainProxyPassword: String,
    val mainProxyUsername: String,
    val mainProxyProtocol: String
) {
    val isSiteMode: Boolean get() = type == "site"
    /**
     * An empty type counts as default because fromJson only uses the "default" fallback when the
     * key is absent, so an explicit "" from JSON stays empty; any other value makes both
     * isSiteMode and isDefaultMode false.
     */
    fun isDefaultMode(): Boolean = type == "default" || type.isEmpty()
    /**
     * Both parts are required, so a node with public_ip set but port 0 reports no main proxy.
     */
    val hasMainProxy: Boolean get() = mainProxyIp.isNotEmpty() && mainProxyPort > 0
    val hasSubProxy: Boolean get() = server.isNotEmpty() && port > 0

    companion object {

        /**
         * Reduces loosely typed app_match values to 0 or 1, for example true→1, 1.7 (toInt gives
         * 1)→1, "TRUE"→1, "yes"→0, and null or any other type→0.
         */
        private fun parseAppMatch(raw: Any?): Int = when (raw) {
            is Boolean -> if (raw) 1 else 0
            is Number -> if (raw.toInt() == 1) 1 else 0
            is String -> if (raw == "1" || raw.equals("true", ignoreCase = true)) 1 else 0
            else -> 0
        }

        fun fromJson(json: JSONObject): NodeInfo {
            val id = json.optString("id", "")
            val name = json.optString("name", "")
            val type = json.optString("type", "default")
            val country = json.optString("country", "")
            val remarks = json.optString("remarks", "")
            val server = json.optString("server", "")
            val port = json.optInt("port", 0)
            val username = json.optString("username", "")
            val password = json.optString("password", "")
            val cipher = json.optString("cipher", "")
            val udp = json.optBoolean("udp", false)

            val saasArr = json.optJSONArray("saas")
            // A selected service requires the node to carry service membership data
            if (GlobalVariables.wf_selected_saas_id.isNotBlank() && (saasArr == null || saasArr.length() <= 0)) {
                throw IllegalArgumentException("此出口已不属于所选服务，请刷新后重试")
            }
            var saasId = ""
            var endDate = ""
            var appMatch = 0
            var ifChain = false
            var ruleIds: List<Int> = emptyList()
            var mainProxyIp = ""
            var mainProxyPort = 0
            var mainProxyPassword = ""
            var mainProxyUsername = ""
            // Stays "trojan" when proxy_connection is absent, even though hasMainProxy is then
            // false.
            var mainProxyProtocol = "trojan"
            if (saasArr != null && saasArr.length() > 0) {
                val saas = ServiceMembership.selected(saasArr, GlobalVariables.wf_selected_saas_id)
                saasId = saas.optString("id", "")
                endDate = saas.optString("end_date", "")
                appMatch = parseAppMatch(saas.opt("app_match"))
                ifChain = saas.optBoolean("ifchain", false)

                val rulesArr = saas.optJSONArray("rule_ids")
                if (rulesArr != null) {
                    val rIds = mutableListOf<Int>()
                    for (j in 0 until rulesArr.length()) {
                        // getInt throws a JSONException for an element that cannot be read as an
                        // int, so one bad rule id fails the whole node.
                        rIds.add(rulesArr.getInt(j))
                    }
                    ruleIds = rIds
                }

                val proxyConn = saas.optJSONObject("proxy_connection")
                if (proxyConn != null) {
                    // Without proxy_connection, the IP stays empty and the port stays 0, so
                    // hasMainProxy becomes false.
                    mainProxyIp = proxyConn.optString("public_ip", "")
                    mainProxyPort = proxyConn.optInt("port", 0)
                    mainProxyPassword = proxyConn.optString("password", "")
                    mainProxyUsername = proxyConn.optString("username", "")
                    mainProxyProtocol = proxyConn.optString("protocol", "trojan")
                }
            }

            return NodeInfo(
                id = id,
                name = name,
                type = type,
                country = country,
                remarks = remarks,
                server = server,
                port = port,
                username = username,
                password = password,
                cipher = cipher,
                udp = udp,
                saasId = saasId,
                endDate = endDate,
                appMatch = appMatch,
                ifChain = ifChain,
                ruleIds = ruleIds,
                mainProxyIp = mainProxyIp,
                mainProxyPort = mainProxyPort,
                mainProxyPassword = mainProxyPassword,
                mainProxyUsername = mainProxyUsername,
                mainProxyProtocol = mainProxyProtocol
            )
        }
    }
}
