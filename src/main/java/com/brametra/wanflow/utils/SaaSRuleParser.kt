/*
 * Turns two blocks of rule text, IP ranges and domains, into one deduplicated list of proxy rules,
 * each ending in a single routing target. parse joins both blocks and passes each non-comment line
 * to parseLine. parseLine accepts either a bare value or a "TYPE, value" pair and sends the value
 * to the IP-range, domain or keyword normalizer. Lines that no normalizer accepts are counted and
 * logged, and the rest of the input is still processed. The object holds no state, so calls need
 * no particular order.
 */
package com.brametra.wanflow.utils

import android.util.Log

object SaaSRuleParser {

    private const val TAG = "SaaSRuleParser"

    private val LABEL_REGEX = Regex("^[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?$")
    private val IPV4_REGEX = Regex(
        "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)" +
            "(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$"
    )

    fun parse(cidrContent: String, domainContent: String, isBlack: Int): String {
        // A value of 1 routes to Direct, and any other value, including 0 or 2, routes to
        // ChainProxy.
        val target = if (isBlack == 1) "Direct" else "ChainProxy"
        val content = cidrContent + "\n" + domainContent
        val seen = HashSet<String>()
        val kept = ArrayList<String>()
        var skipped = 0

        for (raw in content.split("\n")) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val normalized = parseLine(line, target)
            if (normalized == null) {
                skipped++
                Log.w(TAG, "skip '$line'")
                continue
            }
            // Duplicates are found case-insensitively and the first spelling wins. For example,
            // "keyword,Foo" followed by "keyword,foo" keeps only "DOMAIN-KEYWORD, Foo, …".
            if (seen.add(normalized.uppercase())) kept.add(normalized)
        }

        Log.i(TAG, "isBlack=$isBlack kept=${kept.size} skipped=$skipped")
        // No surviving rules gives an empty string. Otherwise every rule line, the last included,
        // ends with a newline.
        return if (kept.isEmpty()) "" else kept.joinToString("\n") + "\n"
    }

    private fun parseLine(line: String, target: String): String? {
        val parts = line.split(",").map { it.trim() }
        if (parts.size == 1) {
            val entry = parts[0]
            normalizeIPCIDR(entry)?.let { return "IP-CIDR, $it, $target" }
            normalizeDomain(entry)?.let { return "DOMAIN-SUFFIX, $it, $target" }
            return null
        }
        if (parts.size < 2) return null
        val type = parts[0].uppercase()
        // Fields after the second are ignored, so any policy written in the input is replaced by
        // target.
        val entry = parts[1]
        return when (type) {
            "IP-CIDR" -> normalizeIPCIDR(entry)?.let { "IP-CIDR, $it, $target" }
            "NETWORK" -> {
                val value = entry.uppercase()
                if (value == "TCP" || value == "UDP") "NETWORK, $value, $target" else null
            }
            "DOMAIN" -> normalizeDomain(entry)?.let { "DOMAIN, $it, $target" }
            "SUFFIX", "DOMAIN-SUFFIX" -> normalizeDomain(entry)?.let { "DOMAIN-SUFFIX, $it, $target" }
            "KEYWORD", "DOMAIN-KEYWORD" -> normalizeKeyword(entry)?.let { "DOMAIN-KEYWORD, $it, $target" }
            else -> null
        }
    }

    private fun normalizeDomain(raw: String): String? {
        var s = raw.trim()
        val schemeEnd = s.indexOf("://")
        if (schemeEnd >= 0) s = s.substring(schemeEnd + 3)
        val slash = s.indexOf('/')
        if (slash >= 0) s = s.substring(0, slash)
        val colon = s.lastIndexOf(':')
        if (colon >= 0 && s.substring(colon + 1).toIntOrNull() != null) {
            s = s.substring(0, colon)
        }
        if (s.startsWith("*.")) s = s.substring(2)
        while (s.startsWith(".")) s = s.substring(1)
        while (s.endsWith(".")) s = s.dropLast(1)
        if (s.isEmpty() || s.length > 253) return null
        if (s.contains("*") || s.contains(" ") || s.contains("\t")) return null
        // IP literals are rejected here so they never come out as domain rules.
        if (isValidIPv4(s) || isValidIPv6(s)) return null
        val labels = s.split(".")
        if (labels.isEmpty() || labels.all { it.toIntOrNull() != null }) return null
        for (label in labels) {
            if (label.isEmpty() || label.length > 63 || !LABEL_REGEX.matches(label)) return null
        }
        return s.lowercase()
    }

    private fun normalizeKeyword(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty() || s == "*") return null
        // A keyword keeps its case, must be at least two characters, and may contain no whitespace
        // or slash.
        if (s.length < 2 || s.contains(" ") || s.contains("\t") || s.contains("/")) return null
        if (s.contains("://")) return null
        return s
    }

    private fun normalizeIPCIDR(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val parts = s.split("/")
        if (parts.size != 1 && parts.size != 2) return null
        val address = parts[0]
        if (IPV4_REGEX.matches(address)) {
            val prefix = if (parts.size == 1) 32 else (parts[1].toIntOrNull() ?: return null)
            if (prefix !in 0..32) return null
            return "$address/$prefix"
        }
        if (address.contains(':') && isValidIPv6(address)) {
            val prefix = if (parts.size == 1) 128 else (parts[1].toIntOrNull() ?: return null)
            if (prefix !in 0..128) return null
            return "$address/$prefix"
        }
        return null
    }

    private fun isValidIPv4(s: String): Boolean = IPV4_REGEX.matches(s)

    internal fun isValidIPv6(s: String): Boolean {
        if (s.isEmpty() || !s.contains(':')) return false
        // An address can contain at most 7 colons; more than that is always invalid.
        if (s.count { it == ':' } > 7) return false
        for (c in s) {
            if (!(c.isDigit() || c in 'a'..'f' || c in 'A'..'F' || c == ':' || c == '.')) {
                return false
            }
        }
        // An embedded IPv4 tail is replaced by two placeholder groups
        val addr = if (s.contains('.')) {
            val v4 = s.substringAfterLast(':')
            if (!IPV4_REGEX.matches(v4)) return false
            s.dropLast(v4.length) + "0:0"
        } else {
            s
        }
        // At most one "::" is allowed. Without it there must be exactly 8 groups. With it, the
        // groups on both sides must total at most 7, because "::" covers at least one zero group.
        // For "fe80::1" that total is 1 + 1 = 2.
        val parts = addr.split("::")
        if (parts.size > 2) return false
        val head = parts[0]
        val headGroups = groups(head) ?: return false
        if (parts.size == 1) return headGroups.size == 8
        val tailGroups = groups(parts[1]) ?: return false
        return headGroups.size + tailGroups.size <= 7
    }

    private fun groups(s: String): List<String>? {
        // An empty side of "::" contributes no groups. Otherwise each group must be 1 to 4
        // characters, so a stray or trailing colon makes the address invalid.
        if (s.isEmpty()) return emptyList()
        val groups = s.split(":")
        if (groups.isEmpty()) return groups
        for (group in groups) {
            if (group.isEmpty() || group.length >= 5) return null
        }
        return groups
    }
}
