/*
 * Reads the mesh DNS JSON object into four string lists. It falls back to an all-empty value when
 * the object is null or the settings are not accepted.
 */
package com.brametra.wanflow.ui.workspace

import org.json.JSONArray
import org.json.JSONObject

data class MeshDnsSettings(
    val splitDomains: List<String>,
    val recordDomains: List<String>,
    val searchDomains: List<String>,
    val overrideServers: List<String>,
) {
    /**
     * Returns EMPTY when accepted is false, so callers can always use the result without checking
     * the flag again.
     */
    fun effective(accepted: Boolean): MeshDnsSettings = if (accepted) this else EMPTY

    companion object {
        val EMPTY = MeshDnsSettings(emptyList(), emptyList(), emptyList(), emptyList())

        fun parse(dns: JSONObject?): MeshDnsSettings {
            if (dns == null) return EMPTY
            return MeshDnsSettings(
                strings(dns, "split_domains"),
                strings(dns, "record_domains"),
                strings(dns, "search_domains"),
                strings(dns, "override_servers"),
            )
        }

        private fun strings(json: JSONObject, key: String): List<String> {
            val array: JSONArray = json.optJSONArray(key) ?: return emptyList()
            // A missing key or a non-array value yields an empty list, and non-string or blank
            // entries are dropped; for example ["a", 5, " "] gives ["a"].
            return (0 until array.length()).mapNotNull { array.opt(it) as? String }.filter { it.isNotBlank() }
        }
    }
}
