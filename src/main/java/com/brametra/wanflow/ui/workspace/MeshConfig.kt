/*
 * Builds the JSON configuration text for a tunnel that joins a mesh network through a
 * tailscale-type endpoint. The result is either merged into an existing acceleration configuration
 * or built as a standalone one. assemble is the entry point: it validates Params, then either
 * edits the acceleration JSON (route rules, DNS servers and rules, tun inbounds) or builds a fresh
 * document whose DNS servers, rules and tun routes depend on whether an exit node is set.
 * overrideDnsServers turns user-entered DNS entries into server objects, and the private helpers
 * below parse, check, mask and print IPv4/IPv6 literals for the CIDR tests these steps need. The
 * object holds no mutable state.
 */
package com.brametra.wanflow.ui.workspace

import java.net.InetAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object MeshConfig {
    /**
     * The /30 covers four addresses; networkCidr masks it to the network form kept in
     * TUN_EXCLUDE_CIDRS.
     */
    private const val TUN_ADDRESS = "172.19.0.1/30"
    private const val TUN_ADDRESS6 = "fdfe:dcba:9876::1/126"
    // TUN 地址所在网段（主机位清零），用于让 DNS 直通规则排除 TUN 自身地址。
    val TUN_EXCLUDE_CIDRS = listOf(networkCidr(TUN_ADDRESS), networkCidr(TUN_ADDRESS6))
    /**
     * Addresses treated as mesh members. They are added to tun route addresses, to the exit-mode
     * DNS passthrough match and to the LAN-bypass exclusion, and they decide whether an override
     * DNS server is detoured through the mesh.
     */
    private val MESH_RANGES = listOf("100.64.0.0/10", "fd7a:115c:a1e0::/48")
    /**
     * Fallback address for the dns_local UDP server when the override entries give no plain,
     * non-mesh UDP address.
     */
    const val OVERRIDE_BOOTSTRAP_DNS = "223.5.5.5"

    /**
     * A non-blank exit switches assemble to full-tunnel mode, where the route final is the mesh.
     * The routes field lists extra CIDRs reachable through the mesh and is used both as tun routes
     * and in mesh-membership tests.
     */
    data class Params(
        val orderId: Int,
        val controlUrl: String,
        val authKey: String?,
        val hostname: String,
        val stateDirectory: String,
        val suffix: String,
        val exit: String?,
        val routes: List<String>,
        val bypassLan: Boolean = true,
        val exitDns: String = "223.5.5.5",
        val dns: MeshDnsSettings = MeshDnsSettings.EMPTY,
    )

    /**
     * With no Params, the acceleration text is returned unchanged, and having neither is an error.
     */
    fun assemble(acceleration: String?, p: Params?): String {
        if (p == null) return acceleration ?: throw IllegalStateException("请至少启用一项服务")
        /**
         * The control URL counts as valid only with an http or https scheme (any case), a
         * non-blank host and no user info; any URI parse failure counts as invalid. The suffix
         * must be non-blank and must not be the literal text null.
         */
        val validControlUrl = runCatching {
            val uri = java.net.URI(p.controlUrl)
            val scheme = uri.scheme?.lowercase()
            (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)
        require(validControlUrl && p.suffix.isNotBlank() && p.suffix != "null") { "组网服务配置不完整" }
        /**
         * The merge path runs only when acceleration exists and no exit node is set. With an exit
         * node, the acceleration text is not used and a standalone configuration is built below.
         */
        if (acceleration != null && p.exit.isNullOrBlank()) {
            val root = JSONObject(acceleration)
            root.put("endpoints", (root.optJSONArray("endpoints") ?: JSONArray()).put(endpoint(p)))
            val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
            // Each tun inbound loses its route_exclude_address list; other inbounds keep theirs.
            for (index in 0 until inbounds.length()) {
                if (inbounds.getJSONObject(index).optString("type") == "tun") {
                    inbounds.getJSONObject(index).remove("route_exclude_address")
                }
            }
            val route = root.optJSONObject("route") ?: JSONObject()
            val rules = route.optJSONArray("rules") ?: JSONArray()
            val merged = JSONArray()
            // insertAt ends one past the last sniff or hijack-dns rule, so the mesh-preferred rule
            // comes after them. dnsAt is the first hijack-dns index, else one past the first
            // sniff, else 0, so the DNS passthrough rule comes before DNS hijacking.
            var insertAt = 0
            for (index in 0 until rules.length()) when (rules.getJSONObject(index).optString("action")) {
                "sniff", "hijack-dns" -> insertAt = index + 1
            }
            val dnsAt = (0 until rules.length()).firstOrNull { rules.getJSONObject(it).optString("action") == "hijack-dns" }
                ?: (0 until rules.length()).firstOrNull { rules.getJSONObject(it).optString("action") == "sniff" }?.plus(1)
                ?: 0
            // The loop runs one step past the end so either rule can land after the last existing
            // rule; when both indices match, passthrough goes first. Example: [sniff, hijack-dns,
            // X] gives insertAt 2 and dnsAt 1, so merged becomes [sniff, passthrough, hijack-dns,
            // preferred, X].
            for (index in 0..rules.length()) {
                if (index == dnsAt) merged.put(dnsPassthroughRule(exit = false, routes = emptyList()))
                if (index == insertAt) merged.put(preferred())
                if (index < rules.length()) merged.put(rules.get(index))
            }
            // The private-direct rule is appended last only if no existing rule already has
            // ip_is_private set to true.
            val hasPrivate = (0 until rules.length()).any { rules.getJSONObject(it).optBoolean("ip_is_private") }
            if (!hasPrivate) merged.put(privateDirect())
            route.put("rules", merged)
            root.put("route", route)

            val dns = root.optJSONObject("dns") ?: JSONObject()
            // The mesh DNS server is appended after the existing servers, while the mesh DNS rules
            // are placed ahead of the existing rules.
            dns.put("servers", (dns.optJSONArray("servers") ?: JSONArray()).put(meshDns()))
            val meshRules = meshDnsRules(p)
            val existingRules = dns.optJSONArray("rules") ?: JSONArray()
            for (index in 0 until existingRules.length()) meshRules.put(existingRules.get(index))
            dns.put("rules", meshRules)
            root.put("dns", dns)
            return root.toString()
        }

        /**
         * Standalone path. overrides is computed only without an exit node; overrideDnsServers
         * would return null with one anyway.
         */
        val hasExit = !p.exit.isNullOrBlank()
        val overrides = if (hasExit) null else overrideDnsServers(p)
        val dnsServers: JSONArray
        val dnsFinal: String
        /**
         * With an exit node, DNS final is exitDns over UDP, detoured through the mesh. With
         * overrides, dns_local becomes a UDP server at the chosen bootstrap address, the override
         * servers follow mesh-dns, and final is the chosen tag. Otherwise the local resolver is
         * final.
         */
        if (hasExit) {
            dnsServers = arr(obj("type" to "local", "tag" to "dns_local"), meshDns(), obj("type" to "udp", "tag" to "exit-dns", "server" to p.exitDns, "detour" to "mesh"))
            dnsFinal = "exit-dns"
        } else if (overrides != null) {
            dnsServers = arr(obj("type" to "udp", "tag" to "dns_local", "server" to overrides.second), meshDns())
            for (index in 0 until overrides.first.length()) dnsServers.put(overrides.first.get(index))
            dnsFinal = overrides.third
        } else {
            dnsServers = arr(obj("type" to "local", "tag" to "dns_local"), meshDns())
            dnsFinal = "dns_local"
        }
        /**
         * The passthrough rule sits before hijack-dns, so DNS packets addressed into the mesh are
         * routed to the mesh instead of being hijacked.
         */
        val rules = arr(
            obj("action" to "sniff"),
            dnsPassthroughRule(hasExit, p.routes),
            obj("protocol" to "dns", "action" to "hijack-dns"),
        )
        /**
         * LAN bypass with an exit node: private destinations go direct unless they fall inside
         * routes or the mesh ranges, which still reach the mesh.
         */
        if (hasExit && p.bypassLan) {
            rules.put(obj(
                "type" to "logical", "mode" to "and",
                "rules" to arr(
                    obj("ip_is_private" to true),
                    obj("ip_cidr" to JSONArray(p.routes + MESH_RANGES), "invert" to true),
                ),
                "action" to "route", "outbound" to "direct",
            ))
        }
        rules.put(preferred())
        /**
         * Without an exit node, private destinations not claimed by the mesh-preferred rule go
         * direct.
         */
        if (!hasExit) rules.put(privateDirect())
        /**
         * The tun route_address covers every IPv4 and IPv6 address with an exit node. Otherwise it
         * covers only the RFC 1918 blocks, the mesh ranges and routes.
         */
        return obj(
            "log" to obj("level" to "info"),
            "dns" to obj(
                "servers" to dnsServers,
                "rules" to meshDnsRules(p),
                "final" to dnsFinal,
                "strategy" to "ipv4_only",
            ),
            "inbounds" to arr(obj(
                "type" to "tun", "tag" to "tun-in",
                "address" to arr(TUN_ADDRESS, TUN_ADDRESS6),
                "mtu" to 1500, "auto_route" to true, "strict_route" to false, "stack" to "gvisor",
                "route_address" to if (hasExit) arr("0.0.0.0/0", "::/0")
                else JSONArray(listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16") + MESH_RANGES + p.routes),
            )),
            "endpoints" to arr(endpoint(p)),
            "outbounds" to arr(obj("type" to "direct", "tag" to "direct")),
            "route" to obj(
                "auto_detect_interface" to true,
                "default_domain_resolver" to obj("server" to "dns_local"),
                "rules" to rules,
                "final" to if (hasExit) "mesh" else "direct",
            ),
        ).toString()
    }

    /**
     * Returns the suffix followed by the configured search domains, dropping blanks and keeping
     * the first copy of any duplicate; the list is empty for null Params.
     */
    fun searchDomains(p: Params?): List<String> {
        if (p == null) return emptyList()
        return (listOf(p.suffix) + p.dns.searchDomains).filter { it.isNotBlank() }.distinct()
    }

    /**
     * Sends DNS packets to the mesh outbound when the destination is a mesh address outside the
     * TUN networks. In exit mode the mesh test is an explicit CIDR list of routes plus mesh
     * ranges; otherwise it is whatever the mesh endpoint prefers.
     */
    fun dnsPassthroughRule(exit: Boolean, routes: List<String>): JSONObject {
        val destination = if (exit) {
            obj("ip_cidr" to JSONArray(routes + MESH_RANGES))
        } else {
            obj("preferred_by" to arr("mesh"))
        }
        return obj(
            // 目的地不在 TUN 网段内的 DNS 流量交给组网出站。
            "type" to "logical", "mode" to "and",
            "rules" to arr(obj("protocol" to "dns"), destination, obj("ip_cidr" to JSONArray(TUN_EXCLUDE_CIDRS), "invert" to true)),
            "action" to "route", "outbound" to "mesh",
        )
    }

    private fun preferred() = obj("preferred_by" to arr("mesh"), "action" to "route", "outbound" to "mesh")
    private fun privateDirect() = obj("ip_is_private" to true, "action" to "route", "outbound" to "direct")
    private fun arr(vararg values: Any?) = JSONArray(values.asList())
    private fun obj(vararg values: Pair<String, Any?>) = JSONObject().apply { values.forEach { (key, value) -> put(key, value) } }

    /**
     * The endpoint is tagged mesh, the name every route outbound, DNS detour and mesh-dns server
     * refers to. auth_key is added only when non-blank; a non-blank exit adds exit_node, and LAN
     * access follows bypassLan.
     */
    private fun endpoint(p: Params) = obj(
        "type" to "tailscale", "tag" to "mesh", "control_url" to p.controlUrl,
        "hostname" to p.hostname, "state_directory" to p.stateDirectory, "accept_routes" to true,
    ).apply {
        p.authKey?.takeIf { it.isNotBlank() }?.let { put("auth_key", it) }
        p.exit?.takeIf { it.isNotBlank() }?.let {
            put("exit_node", it)
            put("exit_node_allow_lan_access", p.bypassLan)
        }
    }

    private fun meshDns() = obj("type" to "tailscale", "tag" to "mesh-dns", "endpoint" to "mesh")

    /**
     * The first rule routes the suffix and split domains (deduplicated, suffix first) to mesh-dns
     * by suffix. A second, exact-domain rule for record domains is added only when any exist.
     */
    fun meshDnsRules(p: Params): JSONArray {
        val rules = JSONArray()
        rules.put(obj("domain_suffix" to JSONArray((listOf(p.suffix) + p.dns.splitDomains).distinct()), "action" to "route", "server" to "mesh-dns"))
        p.dns.recordDomains.distinct().takeIf { it.isNotEmpty() }?.let {
            rules.put(obj("domain" to JSONArray(it), "action" to "route", "server" to "mesh-dns"))
        }
        return rules
    }

    /**
     * Returns null with an exit node or when no entry is usable. Otherwise the Triple holds the
     * servers, the bootstrap address for dns_local and the tag to use as DNS final. Tags count
     * only accepted servers, so skipped entries leave no gaps in the numbering.
     */
    fun overrideDnsServers(p: Params): Triple<JSONArray, String, String>? {
        // 地址是否落在组网网段或组网路由内
        fun inMesh(params: Params, address: String): Boolean =
            (MESH_RANGES + params.routes).any { cidrContains(it, address) }

        if (!p.exit.isNullOrBlank()) return null
        val servers = JSONArray()
        var bootstrapV4: String? = null
        var bootstrapV6: String? = null
        var finalTag: String? = null
        p.dns.overrideServers.forEach { raw ->
            val value = raw.trim()
            val tag = "mesh-override-${servers.length()}"
            // DNS-over-HTTPS entry. Brackets are stripped from IPv6 hosts, an empty path becomes
            // /dns-query, and an explicit port must lie in 1..65535. These entries never set a
            // bootstrap address.
            if (value.lowercase().startsWith("https://")) {
                val uri = runCatching { URI(value) }.getOrNull() ?: return@forEach
                if (uri.scheme?.lowercase() != "https") return@forEach
                val host = uri.host?.removePrefix("[")?.removeSuffix("]")
                if (host.isNullOrEmpty()) return@forEach
                val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/dns-query"
                val server = obj("type" to "https", "tag" to tag, "path" to path)
                if (uri.port != -1) {
                    if (uri.port !in 1..65535) return@forEach
                    server.put("server_port", uri.port)
                }
                // An IP host is normalised and detoured through the mesh when it lies inside it;
                // it can become final only if it is in the mesh or is IPv4. A hostname host is
                // resolved through dns_local and can become final.
                if (parseIp(host) != null) {
                    val normalizedHost = normalizedDnsAddress(host) ?: return@forEach
                    server.put("server", normalizedHost)
                    val inMeshRange = inMesh(p, normalizedHost)
                    if (inMeshRange) server.put("detour", "mesh")
                    if (finalTag == null && (inMeshRange || ':' !in normalizedHost)) finalTag = tag
                } else {
                    server.put("server", host).put("domain_resolver", "dns_local")
                    if (finalTag == null) finalTag = tag
                }
                servers.put(server)
            } else {
                // Plain entries must be IP literals accepted by normalizedDnsAddress. Mesh
                // addresses are detoured and can become final. A non-mesh IPv6 address is only a
                // bootstrap candidate, while a non-mesh IPv4 address is both a bootstrap and a
                // final candidate; the first candidate of each kind wins.
                val address = normalizedDnsAddress(value) ?: return@forEach
                val server = obj("type" to "udp", "tag" to tag, "server" to address)
                if (inMesh(p, address)) {
                    server.put("detour", "mesh")
                    if (finalTag == null) finalTag = tag
                } else if (':' in address) {
                    if (bootstrapV6 == null) bootstrapV6 = address
                } else {
                    if (bootstrapV4 == null) bootstrapV4 = address
                    if (finalTag == null) finalTag = tag
                }
                servers.put(server)
            }
        }
        if (servers.length() == 0) return null
        // The bootstrap prefers IPv4, then IPv6, then OVERRIDE_BOOTSTRAP_DNS. Final falls back to
        // the first server when no entry qualified, for example a lone non-mesh IPv6 UDP entry.
        return Triple(servers, bootstrapV4 ?: bootstrapV6 ?: OVERRIDE_BOOTSTRAP_DNS, finalTag ?: servers.getJSONObject(0).getString("tag"))
    }

    private fun networkCidr(cidr: String): String {
        val parts = cidr.split("/", limit = 2)
        val bytes = InetAddress.getByName(parts[0]).address
        val prefix = parts[1].toInt()
        for (index in bytes.indices) {
            val networkBits = (prefix - index * 8).coerceIn(0, 8)
            val mask = if (networkBits == 0) 0 else (0xff shl (8 - networkBits)) and 0xff
            bytes[index] = (bytes[index].toInt() and mask).toByte()
        }
        return "${formatIp(bytes)}/$prefix"
    }

    /**
     * IPv4 prints as dotted decimal. IPv6 prints as lowercase hex groups without leading zeros,
     * with the longest run of two or more zero groups replaced by :: and the earliest run winning
     * ties. Example: groups 2001,db8,0,0,1,0,0,1 print as 2001:db8::1:0:0:1.
     */
    private fun formatIp(bytes: ByteArray): String {
        if (bytes.size == 4) return bytes.joinToString(".") { (it.toInt() and 0xff).toString() }
        val groups = ArrayList<Int>(8)
        for (index in 0 until 8) groups.add((((bytes[index * 2].toInt() and 0xff) shl 8) or (bytes[index * 2 + 1].toInt() and 0xff)))
        var compressAt = -1
        var compressLen = 0
        var index = 0
        while (index < 8) {
            if (groups[index] != 0) {
                index++
                continue
            }
            var finish = index
            while (finish < 8 && groups[finish] == 0) finish++
            if (finish - index > compressLen) {
                compressAt = index
                compressLen = finish - index
            }
            index = finish
        }
        if (compressLen < 2) return groups.joinToString(":") { it.toString(16) }
        return groups.take(compressAt).joinToString(":") { it.toString(16) } + "::" +
            groups.drop(compressAt + compressLen).joinToString(":") { it.toString(16) }
    }

    /** 最小 CIDR 判定；只支持 IPv4/IPv6 字面量。 */
    fun cidrContains(cidr: String, ip: String): Boolean {
        val parts = cidr.split("/", limit = 2)
        if (parts.size != 2) return false
        val prefix = parts[1].toIntOrNull() ?: return false
        val network = parseIp(parts[0]) ?: return false
        val address = parseIp(ip) ?: return false
        if (network.size != address.size || prefix !in 0..(network.size * 8)) return false
        for (bit in 0 until prefix) {
            val mask = 0x80 ushr (bit % 8)
            // The infix and binds tighter than !=, so the masked bits of the two bytes are
            // compared.
            if (network[bit / 8].toInt() and mask != address[bit / 8].toInt() and mask) return false
        }
        return true
    }

    /**
     * Returns the canonical text of an IP literal, or null for addresses unusable as DNS servers:
     * IPv4 0/8, 127/8, 224 and above, and 169.254/16; IPv6 ::, ::1, ff00::/8 and fe80::/10.
     */
    private fun normalizedDnsAddress(input: String): String? {
        val bytes = parseIp(input.trim()) ?: return null
        val first = bytes[0].toInt() and 0xff
        val second = bytes[1].toInt() and 0xff
        if (bytes.size == 4) {
            if (first == 0 || first == 127 || first >= 224 || first == 169 && second == 254) return null
        } else {
            if (bytes.take(15).all { it.toInt() == 0 } && (bytes[15].toInt() == 0 || bytes[15].toInt() == 1)) return null
            if (first == 255 || first == 0xfe && second and 0xc0 == 0x80) return null
        }
        return formatIp(bytes)
    }

    /**
     * Only hex digits, dots and colons are allowed, so brackets, zone ids and ports give null. An
     * embedded IPv4 part must follow the last colon, at most one :: may appear, and without ::
     * exactly eight groups are needed.
     */
    private fun parseIp(text: String): ByteArray? {
        if (text.isEmpty() || text.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' && it != '.' && it != ':' }) return null
        if (':' !in text) return parseIpV4(text)
        if ('.' in text && text.indexOf('.') < text.lastIndexOf(':')) return null
        val doubleColonAt = text.indexOf("::")
        if (doubleColonAt != text.lastIndexOf("::")) return null
        // With ::, the head and tail are parsed separately, only the tail may hold an embedded
        // IPv4, and at least one zero group must be filled in. For example, fe80::1 becomes head
        // [fe80], six zero groups, then tail [1].
        val groups = if (doubleColonAt < 0) parseIpGroups(text)?.takeIf { it.size == 8 } ?: return null else {
            val head = parseIpGroups(text.substring(0, doubleColonAt)) ?: return null
            val tail = parseIpGroups(text.substring(doubleColonAt + 2)) ?: return null
            if (text.substring(0, doubleColonAt).contains('.') || head.size + tail.size > 7) return null
            head + List(8 - head.size - tail.size) { 0 } + tail
        }
        // Each 16-bit group becomes two big-endian bytes.
        return ByteArray(16) { i -> ((groups[i / 2] shr if (i % 2 == 0) 8 else 0) and 0xff).toByte() }
    }

    /**
     * Needs exactly four parts of one to three digits, each at most 255; leading zeros are read as
     * decimal. The return null inside map exits parseIpV4 itself.
     */
    private fun parseIpV4(value: String): ByteArray? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return parts.map { part ->
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' } || part.toInt() > 255) return null
            part.toInt().toByte()
        }.toByteArray()
    }

    private fun parseIpGroups(value: String): List<Int>? {
        if (value.isEmpty()) return emptyList()
        val parts = value.split(':').toMutableList()
        val embedded = if (parts.last().contains('.')) parseIpV4(parts.removeAt(parts.lastIndex)) ?: return null else null
        val groups = ArrayList<Int>()
        for (part in parts) {
            if (part.isEmpty() || part.length > 4) return null
            groups.add(part.toInt(16))
        }
        embedded?.let {
            groups.add(((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff))
            groups.add(((it[2].toInt() and 0xff) shl 8) or (it[3].toInt() and 0xff))
        }
        return groups
    }
}
