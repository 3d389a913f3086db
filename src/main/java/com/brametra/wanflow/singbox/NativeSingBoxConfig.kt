/*
 * Builds a sing-box JSON configuration string for a NodeInfo by filling {name} slots in a text
 * template with outbound, inbound, DNS and route fragments. generate chooses one of three
 * templates: the site content_flow from GlobalVariables, the built-in SaaS template when
 * wf_saas_rule_only is 1, or the regular content_flow. Both backend templates go through
 * buildFromBackendTemplate, which also rewrites remote .srs rule sets to local files.
 * buildFromBackendTemplate and buildSaas both call decide to get the exit tag, the final route and
 * the two outbound objects. The SaaS path also parses wf_saas_rules lines twice, once for route
 * rules and once for DNS rules, and reads its toggles from the wanflow_prefs shared preferences.
 */
package com.brametra.wanflow.singbox

import android.content.Context
import android.util.Log
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.model.NodeInfo
import com.brametra.wanflow.ui.workspace.WorkspaceDns
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object NativeSingBoxConfig {
    private const val TAG = "NativeSingBoxConfig"
    /**
     * Mixed inbound port substituted for {port} in both template paths; it listens on 127.0.0.1.
     */
    private const val LOCAL_PORT = 7890
    /**
     * Single address given to the TUN inbound built by tunInboundJson.
     */
    private const val TUN_ADDRESS = "172.19.0.1/30"

    /**
     * 生成 sing-box json。site 模式 / ==0（content_flow）/ ==1（SaaS）三条路径。
     * 返回 JSON 字符串，失败返回空串。
     */
    fun generate(context: Context, node: NodeInfo): String {
        // Any exception thrown while building, including JSON errors, is logged and returned as an
        // empty string. Callers therefore see the same empty result for a missing template and for
        // a failed build.
        return try {
            when {
                // Site mode is tested first, so a site node uses the site template even when
                // wf_saas_rule_only is 1.
                node.isSiteMode -> {
                    val cf = GlobalVariables.wf_site_content_flow
                    if (cf.isBlank()) {
                        Log.e(TAG, "site content_flow 为空，无法生成（需后端下发）")
                        ""
                    } else {
                        buildFromBackendTemplate(cf, node, context)
                    }
                }
                GlobalVariables.wf_saas_rule_only == 1 -> buildSaas(context, node)
                else -> {
                    val cf = GlobalVariables.wf_content_flow
                    if (cf.isBlank()) {
                        Log.e(TAG, "content_flow 为空，无法生成（需后端下发）")
                        ""
                    } else {
                        buildFromBackendTemplate(cf, node, context)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "生成原生 sing-box 配置失败", e)
            ""
        }
    }

    private fun buildFromBackendTemplate(cf: String, node: NodeInfo, context: Context): String {
        // decide gets a null resolver, so no outbound in this path carries a domain_resolver key.
        val decision = decide(node, null)
        // 若模板含 {pop_proxy} 槽，分别填充 pop/main；否则两者一起填进 {main_proxy}。
        val hasPopSlot = cf.contains("{pop_proxy}")
        val dnsLocal = WorkspaceDns.local(context)
        val dnsRemote = WorkspaceDns.remoteResolved(context)
        // Slots are replaced as plain text. When the template has no {pop_proxy}, {main_proxy}
        // receives two objects joined by a comma, so that slot must sit inside the outbounds
        // array. {tun_inbound} gets a leading comma and must directly follow another inbound.
        // {dns_server} and {dns_local_server} both receive the local DNS value, and {bypass_rule}
        // is removed entirely.
        var result = (if (hasPopSlot) cf.replace("{pop_proxy}", decision.popProxy)
            .replace("{main_proxy}", decision.mainProxy)
        else cf.replace("{main_proxy}", decision.popProxy + "," + decision.mainProxy))
            .replace("{proxy_tag}", decision.proxyExit)
            .replace("{listen_addr}", "127.0.0.1")
            .replace("{port}", LOCAL_PORT.toString())
            .replace("{tun_inbound}", "," + tunInboundJson())
            .replace("{dns_server}", dnsLocal)
            .replace("{dns_local_server}", dnsLocal)
            .replace("{dns_remote_server}", dnsRemote.server)
            .replace("{dns_remote_path}", dnsRemote.path)
            .replace("{clash_port}", "9090")
            .replace("{clash_secret}", "CLASH_API_SECRET_PLACEHOLDER")
            .replace("{bypass_rule}", "")
        // Runs only after all slots are filled, because the template parses as JSON only then. If
        // parsing fails, the filled string is returned unchanged.
        result = rewriteRemoteRuleSetsToLocal(result, context)
        Log.i(TAG, "已生成后端模板配置（${if (node.isSiteMode) "site" else "==0"}），proxyExit=${decision.proxyExit}, ifChain=${node.ifChain}, hasPopSlot=$hasPopSlot, 长度=${result.length}")
        return result
    }

    /**
     * 把 route.rule_set 中 `type: remote` 且 url 末段为 .srs 的项就地改写成 `type: local`
     * （path 指向本地文件），避免启动时远程下载。本地文件缺失时尝试从 assets 拷贝；
     * 仍没有的项保持原样。无改动或解析失败时返回原配置。
     */
    private fun rewriteRemoteRuleSetsToLocal(configJson: String, context: Context): String {
        return try {
            val root = JSONObject(configJson)
            // With no route or rule_set, the exact input text is returned without being
            // re-serialized.
            val route = root.optJSONObject("route") ?: return configJson
            val ruleSets = route.optJSONArray("rule_set") ?: return configJson
            // getExternalFilesDir 优先、filesDir 兜底。
            val nativeDir = context.getExternalFilesDir(null) ?: context.filesDir
            var changed = false
            for (i in 0 until ruleSets.length()) {
                val rs = ruleSets.optJSONObject(i) ?: continue
                if (rs.optString("type") != "remote") continue
                val url = rs.optString("url", "")
                // The file name is the text after the last slash. For example, a url ending in
                // rules/geoip-cn.srs gives geoip-cn.srs, while a url with a query string after
                // .srs fails the endsWith check and is skipped.
                val fileName = url.substringAfterLast('/')
                if (fileName.isBlank() || !fileName.endsWith(".srs")) continue
                val localFile = java.io.File(nativeDir, fileName)
                // 本地没有 → 尝试从 APK assets 拷一份；assets 也没有才保留远程。
                if (!localFile.exists() && !copyAssetIfPresent(context, fileName, localFile)) {
                    Log.w(TAG, "远程 rule_set $fileName 本地/assets 均无，保持远程下载")
                    continue
                }
                // rs is the object held inside ruleSets, so these edits change root directly.
                rs.put("type", "local")
                rs.put("path", localFile.absolutePath)
                // 本地化后 url/download_detour 不再用
                rs.remove("url")
                rs.remove("download_detour")
                changed = true
                Log.i(TAG, "rule_set 改本地：$fileName → ${localFile.absolutePath}")
            }
            // Re-serializes only when at least one entry changed; otherwise the original text,
            // with its formatting, is kept.
            if (changed) root.toString() else configJson
        } catch (e: Exception) {
            Log.e(TAG, "改写远程 rule_set 为本地失败，沿用原配置", e)
            configJson
        }
    }

    /**
     * 把 assets 里的同名文件拷贝到 dest。成功返回 true；失败时以 dest 是否存在为准。
     */
    private fun copyAssetIfPresent(context: Context, assetName: String, dest: java.io.File): Boolean {
        return try {
            // The mkdirs result is ignored; a missing asset makes open throw, which the catch
            // handles.
            dest.parentFile?.mkdirs()
            context.assets.open(assetName).use { input ->
                java.io.FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            Log.i(TAG, "已从 assets 拷贝 $assetName → ${dest.absolutePath}")
            true
        } catch (e: Exception) {
            dest.exists()
        }
    }

    /**
     * proxyExit is the outbound tag used for proxied traffic, routeFinal is the route's final tag,
     * and popProxy and mainProxy are complete outbound JSON object strings.
     */
    private data class FlowDecision(
        val proxyExit: String,
        val routeFinal: String,
        val popProxy: String,
        val mainProxy: String,
    )

    /** 从 node 派生出口决策：proxyExit / routeFinal，以及 PoProxy 与 MainProxy 出站 JSON。 */
    private fun decide(node: NodeInfo, dnsResolver: String?): FlowDecision {
        /**
         * A non-empty wf_selectServerType overrides node.type for every check below.
         */
        val serverType = if (GlobalVariables.wf_selectServerType.isEmpty()) node.type else GlobalVariables.wf_selectServerType
        val isSite = serverType == "site" || node.isSiteMode
        val isDirect = serverType == "ss-direct" || serverType == "socks5-direct"
        val ifChain = node.ifChain
        /**
         * Site, direct and chained nodes exit through MainProxy; all others exit through PoProxy.
         * For example, serverType ss with ifChain false gives PoProxy, and MainProxy becomes the
         * fixed trojan outbound with detour PoProxy.
         */
        val proxyExit = if (isSite || isDirect || ifChain) "MainProxy" else "PoProxy"
        /**
         * appMatch 0 sends unmatched traffic to direct; any other value sends it to the proxy
         * exit.
         */
        val routeFinal = if (node.appMatch == 0) "direct" else proxyExit
        /**
         * When hasMainProxy is true, PoProxy is built from the node's mainProxy fields. Otherwise
         * it is the fixed trojan outbound, so the PoProxy tag always exists for detours to
         * reference.
         */
        val popProxy = if (node.hasMainProxy) {
            outboundJson("PoProxy", node.mainProxyProtocol, node.mainProxyIp, node.mainProxyPort, node.mainProxyUsername, node.mainProxyPassword, "", domainResolver = dnsResolver)
        } else placeholderOutbound("PoProxy", domainResolver = dnsResolver)
        /**
         * Cases are tested in order, so a site node that also has ifChain becomes a trojan
         * outbound without a detour. Only the ifChain and fallback cases chain through PoProxy.
         */
        val mainProxy = when {
            // A site node is always trojan, using the node password and no username or cipher.
            isSite -> outboundJson("MainProxy", "trojan", node.server, node.port, "", node.password, "", domainResolver = dnsResolver)
            isDirect -> outboundJson("MainProxy", serverType, node.server, node.port, node.username, node.password, node.cipher, domainResolver = dnsResolver)
            ifChain -> outboundJson("MainProxy", serverType, node.server, node.port, node.username, node.password, node.cipher, detour = "PoProxy", domainResolver = dnsResolver)
            else -> placeholderOutbound("MainProxy", detour = "PoProxy", domainResolver = dnsResolver)
        }
        return FlowDecision(proxyExit, routeFinal, popProxy, mainProxy)
    }

    // ==========================================
    // ==1（SaaS）模板常量。{placeholder} 由 buildSaas 替换。
    // ==========================================

    private val FLOW_CONTENT_SAAS = """
{
  "log": { "level": "info", "timestamp": true },
  "dns": {
    "servers": [
      {dns_local_obj},
      {dns_remote_obj}{fakeip_server}
    ],
    "rules": [{dns_rules}],
    "final": "{dns_final}",
    "strategy": "ipv4_only",
    "independent_cache": true
  },
  "inbounds": [
    { "type": "mixed", "tag": "mixed-in", "listen": "{listen_addr}", "listen_port": {port} }{tun_inbound}
  ],
  "outbounds": [
    {pop_proxy},
    {main_proxy},
    { "type": "direct", "tag": "direct" }
  ],
  "route": {
    "auto_detect_interface": true,
    "default_domain_resolver": { "server": "dns_local" },
    "rules": [
      { "action": "sniff" },
      { "protocol": "dns", "action": "hijack-dns" },
      {bypass_private_rule}
      { "domain_suffix": {direct_domains}, "action": "route", "outbound": "direct" },
      { "domain_suffix": {ip_check_domains}, "action": "route", "outbound": "{proxy_tag}" }{cn_route_rule}{rules}
    ],
    "final": "{route_final}"{rule_set_kv}
  },
  "experimental": {
    "clash_api": { "external_controller": "127.0.0.1:{clash_port}", "secret": "{clash_secret}" }
  }
}
""".trim()

    // 恒直连的域名，在 SaaS route 规则之前匹配。
    internal val DIRECT_DOMAINS = listOf("flow-alpha.example", "vendor.example", "partner.example")
    // 出口 IP 回显站：走代理出口（proxy_tag），以探出代理的出口 IP。
    internal val IP_CHECK_DOMAINS = listOf("one.one.one.one", "ip.sb", "checkip.amazonaws.com", "ipinfo.io")
    /**
     * inet4_range of the fakeip DNS server, added only when wf_remote_dns is "1".
     */
    private const val FAKEIP_RANGE = "198.18.0.0/15"
    private const val GEO_BASE = "https://api.vendor.example/geo/"

    // ==========================================
    // ==1（SaaS）配置构建
    // ==========================================

    private fun buildSaas(context: Context, node: NodeInfo): String {
        val decision = decide(node, null)
        val proxyExit = decision.proxyExit
        val popProxy = decision.popProxy
        val mainProxy = decision.mainProxy
        // Also decides dns.final and whether the fakeip A-query DNS rule is added.
        val globalProxy = node.appMatch != 0
        val routeFinal = decision.routeFinal

        // wf_remote_dns=="1" → 启用 fakeip DNS 服务器
        val fakeipOn = GlobalVariables.wf_remote_dns == "1"
        // 智能分流：开启时加入 geoip-cn / geosite-cn 本地 rule_set 及对应的直连规则
        val smartRouting = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getBoolean("smart_routing_enabled", false)

        // WorkspaceDns.remote receives the exit tag, so the remote DNS object is built with the
        // same tag used for proxied traffic.
        val dnsRemoteObj = WorkspaceDns.remote(context, proxyExit).toString()

        // fakeip 开启时追加到 dns.servers
        val fakeipServer = if (fakeipOn) {
            "," + JSONObject()
                .put("type", "fakeip")
                .put("tag", "dns_fakeip")
                .put("inet4_range", FAKEIP_RANGE)
                .toString()
        } else ""
        // 代理域名所用的 DNS server
        val proxyDnsServer = if (fakeipOn) "dns_fakeip" else "dns_remote"

        // The result is never empty, since emitDnsRules always emits the two fixed domain rules;
        // the rules array therefore always has entries.
        val dnsRules = emitDnsRules(
            GlobalVariables.wf_saas_rules, proxyDnsServer, globalProxy, fakeipOn, smartRouting,
        )
        val dnsFinal = if (globalProxy) "dns_remote" else "dns_local"
        val cnRouteRule: String
        val ruleSetKv: String
        // The cn route rule and the rule_set definitions are added together, because both the
        // route rule and the DNS geosite-cn rule refer to these tags. ruleSetKv starts with a
        // comma and a key so that it follows the route's final value. The .srs files are not
        // checked for existence here.
        if (smartRouting) {
            cnRouteRule = "," + JSONObject().put("rule_set", JSONArray().put("geoip-cn").put("geosite-cn"))
                .put("action", "route").put("outbound", "direct")
            val geoDir = context.getExternalFilesDir(null) ?: context.filesDir
            ruleSetKv = ",\"rule_set\":" + JSONArray()
                .put(localRuleSet("geoip-cn", File(geoDir, "geoip-cn.srs").absolutePath))
                .put(localRuleSet("geosite-cn", File(geoDir, "geosite-cn.srs").absolutePath))
        } else {
            cnRouteRule = ""
            ruleSetKv = ""
        }

        // route 规则（仅 route，非 DNS）
        val routeRules = emitRouteRules(GlobalVariables.wf_saas_rules, proxyExit)

        // 设置项“绕过局域网”（默认开）→ 路由规则加入 ip_is_private 直连。
        val bypassOn = context.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).getBoolean("workspace_bypass_lan", true)
        // The trailing comma is required because the template puts {bypass_private_rule} directly
        // before the next rule with no separator.
        val bypassPrivateRule = if (bypassOn) """{"ip_is_private":true,"action":"route","outbound":"direct"},""" else ""
        // Replacement is textual and runs in sequence. Object slots receive JSON object strings,
        // and tag slots such as {proxy_tag} and {route_final} already sit inside quotes in the
        // template.
        return FLOW_CONTENT_SAAS
            .replace("{bypass_private_rule}", bypassPrivateRule)
            .replace("{dns_local_obj}", WorkspaceDns.localObject(context).toString())
            .replace("{dns_remote_obj}", dnsRemoteObj)
            .replace("{fakeip_server}", fakeipServer)
            .replace("{dns_rules}", dnsRules)
            .replace("{direct_domains}", JSONArray(DIRECT_DOMAINS).toString())
            .replace("{ip_check_domains}", JSONArray(IP_CHECK_DOMAINS).toString())
            .replace("{dns_final}", dnsFinal)
            .replace("{listen_addr}", "127.0.0.1")
            .replace("{port}", LOCAL_PORT.toString())
            .replace("{tun_inbound}", "," + tunInboundJson())
            .replace("{pop_proxy}", popProxy)
            .replace("{main_proxy}", mainProxy)
            .replace("{proxy_tag}", proxyExit)
            .replace("{cn_route_rule}", cnRouteRule)
            .replace("{rules}", routeRules)
            .replace("{route_final}", routeFinal)
            .replace("{rule_set_kv}", ruleSetKv)
            .replace("{clash_port}", "9090")
            .replace("{clash_secret}", "CLASH_API_SECRET_PLACEHOLDER")
            .also { Log.i(TAG, "已生成 ==1 原生配置：proxyExit=$proxyExit, ifChain=${node.ifChain}, global=$globalProxy, fakeip=$fakeipOn, smartRouting=$smartRouting, 长度=${it.length}") }
    }

    // ==========================================
    // 内部：trojan TLS 块 + outbound / TUN inbound builder
    // ==========================================

    private fun trojanTls(): JSONObject =
        JSONObject().put("enabled", true)

    /**
     * outbound JSON。type = rawType 去掉 -direct 后缀，⇒ ss / ss-direct → shadowsocks，其余按
     * protocol 落到 trojan/socks/http。detour/domainResolver 非 null 才写入。
     */
    private fun outboundJson(
        tag: String,
        rawType: String,
        server: String,
        port: Int,
        username: String,
        password: String,
        cipher: String,
        detour: String? = null,
        domainResolver: String? = null,
    ): String {
        // Removing the -direct suffix lets direct types share the plain builders. For example,
        // socks5-direct becomes socks5 and then a socks outbound, and ss-direct becomes ss.
        val proto = rawType.removeSuffix("-direct")
        val obj = JSONObject().put("tag", tag)
        // Any protocol not listed falls to the else branch and becomes trojan.
        when (proto) {
            "socks5", "socks" -> {
                obj.put("type", "socks").put("version", "5")
                    .put("server", server).put("server_port", port)
                if (username.isNotEmpty()) obj.put("username", username)
                if (password.isNotEmpty()) obj.put("password", password)
            }
            "ss" -> {
                // An empty cipher defaults to aes-256-gcm; shadowsocks ignores the username.
                obj.put("type", "shadowsocks").put("server", server).put("server_port", port)
                    .put("method", cipher.ifEmpty { "aes-256-gcm" }).put("password", password)
            }
            "http" -> {
                obj.put("type", "http").put("server", server).put("server_port", port)
                if (username.isNotEmpty()) obj.put("username", username)
                if (password.isNotEmpty()) obj.put("password", password)
            }
            else -> { // trojan + 未知协议兜底
                // The trojan outbound uses only the password plus a TLS block that is merely
                // enabled; username and cipher are dropped.
                obj.put("type", "trojan").put("server", server).put("server_port", port)
                    .put("password", password).put("tls", trojanTls())
            }
        }
        // Chained MainProxy outbounds get detour PoProxy here, making PoProxy the upstream hop.
        if (detour != null) obj.put("detour", detour)
        if (domainResolver != null) obj.put("domain_resolver", domainResolver)
        return obj.toString()
    }

    // 占位出口：指向 1.1.1.1:443 的 trojan，仅用于填满出站槽位。
    private const val PLACEHOLDER_PASSWORD = "vendor"
    /**
     * Fills the PoProxy or MainProxy slot when the node supplies no data for it. The outbound is a
     * trojan on a fixed server and port with a fixed password, so the tag still exists for detours
     * and route references.
     */
    private fun placeholderOutbound(tag: String, detour: String? = null, domainResolver: String? = null): String =
        outboundJson(tag, "trojan", "1.1.1.1", 443, "", PLACEHOLDER_PASSWORD, "", detour, domainResolver)

    /**
     * Callers add the leading comma when inserting this object. auto_route and strict_route let
     * this inbound take over the device routes.
     */
    private fun tunInboundJson(): String = JSONObject()
        .put("type", "tun")
        .put("tag", "tun-in")
        .put("address", JSONArray().put(TUN_ADDRESS))
        .put("mtu", 1500)
        .put("auto_route", true)
        .put("strict_route", true)
        .put("stack", "mixed")
        .put("endpoint_independent_nat", true)
        .toString()

    /**
     * Binary-format local rule set; the file path is not checked when it is built.
     */
    private fun localRuleSet(tag: String, path: String): JSONObject = JSONObject()
        .put("type", "local").put("tag", tag).put("format", "binary").put("path", path)

    // ==================================================================
    // SaaS ==1 规则引擎：wf_saas_rules（逐行叶子规则）→ route rules（按出站分流）
    //   与 DNS rules（按 DNS server 分流域名解析）。
    // ==================================================================

    /** 叶子规则：类型（大写）、值、目标。 */
    private data class LeafRule(val type: String, val value: String, val target: String)

    /** 解析 wf_saas_rules 行：按逗号分割并 trim，取前三段；跳过空行、# 注释和不足三段的行。 */
    private fun parseLeafRules(saas: String): List<LeafRule> {
        // Blank input yields no rules, and both engines then emit only their fixed parts.
        if (saas.isBlank()) return emptyList()
        val out = mutableListOf<LeafRule>()
        // Splits on \n only; a trailing \r is removed by trim. For example, " domain-suffix,
        // a.test ,Direct " becomes LeafRule("DOMAIN-SUFFIX", "a.test", "Direct"), and any fields
        // after the third are ignored.
        for (raw in saas.split("\n")) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val fields = line.split(",").map { it.trim() }
            if (fields.size < 3) continue
            // Only the type is uppercased; value and target are kept as written, and
            // targetOutbound compares Direct case-insensitively.
            out.add(LeafRule(fields[0].uppercase(), fields[1], fields[2]))
        }
        return out
    }

    /** 目标 → 出站 tag：Direct 走 direct，其余走 proxyCodeTag。 */
    private fun targetOutbound(target: String, proxyCodeTag: String): String =
        if (target.equals("Direct", ignoreCase = true)) "direct" else proxyCodeTag

    /** 叶子类型 → sing-box matcher key（两引擎共用）。 */
    private fun leafToMatcher(type: String): String? = when (type.uppercase()) {
        "SUFFIX", "DOMAIN-SUFFIX" -> "domain_suffix"
        "DOMAIN" -> "domain"
        "DOMAIN-KEYWORD", "KEYWORD" -> "domain_keyword"
        "IP-CIDR", "IP-CIDR6" -> "ip_cidr"
        "NETWORK" -> "network"
        else -> null  // 不支持的类型
    }

    private fun normalizeValue(type: String, value: String): String = value

    /**
     * 生成 SaaS ==1 的 route.rules JSON 片段（前导逗号；{rules} 占位填充）。按 (matcher, 出站)
     * 分组合并同 (matcher,出站) 的多 value 到一条规则（JSONArray）。空规则无前导逗号。
     */
    private fun emitRouteRules(saasRules: String, proxyCodeTag: String): String {
        val rules = parseLeafRules(saasRules)
        // An empty result makes {rules} vanish, leaving the IP-check rule last.
        if (rules.isEmpty()) return ""
        // 按 (matcher,出站) 分组，保持首次出现顺序。
        val groups = LinkedHashMap<String, MutableList<String>>()
        for (r in rules) {
            // Types without a matcher, such as an unrecognised keyword, are dropped silently.
            val matcher = leafToMatcher(r.type) ?: continue
            val outbound = targetOutbound(r.target, proxyCodeTag)
            val key = "$matcher|$outbound"
            // Grouping merges rules that are not adjacent. For example, SUFFIX,a.test,X then
            // SUFFIX,c.test,Direct then DOMAIN-SUFFIX,b.test,X with tag PoProxy gives
            // domain_suffix [a.test, b.test] to PoProxy, followed by domain_suffix [c.test] to
            // direct.
            groups.getOrPut(key) { mutableListOf() }.add(r.value)
        }
        val sb = StringBuilder()
        for ((key, values) in groups) {
            // Matcher names contain no |, so cutting at the first | recovers the matcher and the
            // outbound tag.
            val matcher = key.substringBefore("|")
            val obj = JSONObject()
            // A network rule keeps its values lowercased. For example, NETWORK,UDP,Direct and
            // NETWORK,TCP,Direct give {"network":["udp","tcp"]} with outbound direct.
            if (matcher == "network") obj.put("network", JSONArray(values.map { it.lowercase() }))
            else obj.put(matcher, JSONArray(values))
            obj.put("action", "route").put("outbound", key.substringAfter("|"))
            // Each rule carries its own leading comma so that the fragment can follow the
            // template's IP-check rule.
            sb.append(",").append(obj.toString())
        }
        return sb.toString()
    }

    /**
     * domain 类叶子（domain / domain_suffix / domain_keyword）→ dns.rules JSON 片段（逗号拼接，
     * 由 {dns_rules} 替换）：
     * - DIRECT_DOMAINS 置最前 → dns_local；IP 回显站 → proxyDnsServer。
     * - 目标为 Direct 的域名 → dns_local，其余 → proxyDnsServer，按 (matcher, server) 合并。
     * - smartRouting：geosite-cn → dns_local。
     * - globalMode 且 fakeipOn：A 查询 → dns_fakeip。
     */
    internal fun emitDnsRules(
        saasRules: String,
        proxyDnsServer: String,
        globalMode: Boolean,
        fakeipOn: Boolean,
        smartRouting: Boolean,
    ): String {
        val rules = parseLeafRules(saasRules)
        // 按 (matcher, dns server) 分组，保持首次出现顺序。
        val groups = LinkedHashMap<String, MutableList<String>>()
        for (rule in rules) {
            val matcher = leafToMatcher(rule.type) ?: continue
            // IP-CIDR and NETWORK rules cannot match a DNS query name, so only the three domain
            // matchers go into DNS rules.
            if (matcher != "domain" && matcher != "domain_suffix" && matcher != "domain_keyword") continue
            // Mirrors targetOutbound. Direct names resolve locally; every other target uses
            // proxyDnsServer, which is dns_fakeip when fakeip is on.
            val server = if (rule.target.equals("Direct", ignoreCase = true)) "dns_local" else proxyDnsServer
            groups.getOrPut("$matcher|$server") { mutableListOf() }.add(rule.value)
        }
        val parts = ArrayList<String>()
        // 恒直连域名的 DNS 走 dns_local，置最前。
        parts.add(
            JSONObject().put("domain_suffix", JSONArray(DIRECT_DOMAINS))
                .put("action", "route").put("server", "dns_local").toString(),
        )
        // 出口 IP 回显站经代理 DNS 解析。
        parts.add(
            JSONObject().put("domain_suffix", JSONArray(IP_CHECK_DOMAINS))
                .put("action", "route").put("server", proxyDnsServer).toString(),
        )
        // User groups come after the two fixed rules and before geosite-cn, so they override smart
        // routing but not the fixed domain lists.
        for ((key, values) in groups) {
            parts.add(
                JSONObject()
                    .put(key.substringBefore("|"), JSONArray(values))
                    .put("action", "route").put("server", key.substringAfter("|")).toString(),
            )
        }
        // Domains in geosite-cn that no earlier rule matched are sent to the local DNS server.
        if (smartRouting) {
            parts.add(
                JSONObject().put("rule_set", JSONArray().put("geosite-cn"))
                    .put("action", "route").put("server", "dns_local").toString(),
            )
        }
        // Added last, and only in global mode with fakeip on, so earlier domain rules still win.
        // When fakeip is on but global mode is off, proxied names reach dns_fakeip only through
        // proxyDnsServer.
        if (globalMode && fakeipOn) {
            parts.add(
                JSONObject().put("query_type", JSONArray().put("A"))
                    .put("action", "route").put("server", "dns_fakeip").toString(),
            )
        }
        // Comma-joined with no leading comma, because the template wraps {dns_rules} in brackets
        // itself.
        return parts.joinToString(",")
    }

}
