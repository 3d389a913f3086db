/*
 * Finds a service entry in a JSON array by its id.
 */
package com.brametra.wanflow.ui.workspace

import org.json.JSONArray
import org.json.JSONObject

object ServiceMembership {
    fun selected(items: JSONArray, id: String): JSONObject {
        // A blank id returns the first entry, and an unmatched id raises an error with a message
        // for the user.
        if (id.isBlank()) return items.getJSONObject(0)
        return (0 until items.length())
            .mapNotNull(items::optJSONObject)
            .firstOrNull { it.optString("id") == id }
            ?: error("此出口已不属于所选服务，请刷新后重试")
    }
}
