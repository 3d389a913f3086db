/*
 * Turns a JSON array of exits into services keyed by SaaS id and keeps one service/exit pair as
 * the runtime choice. exits reads each object into parallel string lists, group turns those into
 * services in first-seen order, and resolve picks a pair from the stored ids. persist writes a
 * pair into GlobalVariables, KeychainManager and SharedPreferences. applyResolved runs these in
 * order and persists only when the resolved pair differs from the current globals.
 */
package com.brametra.wanflow.ui.workspace

import android.content.Context

import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.utils.KeychainManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把出口列表按 SaaS 服务维度重新聚合成"边缘加速服务"（一个服务可有多个出口），
 * 解析当前选中项并持久化运行时选择。
 */
object EdgeServiceGrouping {
    /**
     * The four lists are parallel: index i of each describes the same SaaS entry. They may differ
     * in length, which group handles with getOrNull.
     */
    data class Exit(
        val id: String,
        val saasIds: List<String>,
        val saasNicknames: List<String>,
        val planNames: List<String>,
        val bandwidths: List<String>
    )

    data class Service(
        val id: String,
        val name: String,
        val bandwidth: String,
        val exitIds: List<String>
    )

    data class Selection(val serviceId: String, val exitId: String)

    /**
     * Entries that are not objects are dropped, and a missing id becomes an empty string.
     */
    fun exits(data: JSONArray): List<Exit> = (0 until data.length())
        .mapNotNull { data.optJSONObject(it) }
        .map { node ->
            Exit(
                id = node.optString("id"),
                saasIds = node.stringList("saas_id"),
                saasNicknames = node.stringList("saas_nicknames"),
                planNames = node.stringList("saas_plan_name"),
                bandwidths = node.stringList("saas_plan_bandwidth")
            )
        }

    private fun JSONObject.stringList(key: String): List<String> {
        val values = optJSONArray(key)?.let { array ->
            (0 until array.length()).map { index ->
                array.optString(index).takeIf { it != "null" }.orEmpty()
            }
        }
        return values.orEmpty()
    }

    fun group(exits: List<Exit>): List<Service> {
        // order keeps services in first-seen order. names and bandwidths keep the first non-empty
        // value found for each id.
        val order = mutableListOf<String>()
        val names = mutableMapOf<String, String>()
        val bandwidths = mutableMapOf<String, String>()
        val ids = mutableMapOf<String, MutableList<String>>()

        exits.forEach { exit ->
            exit.saasIds.forEachIndexed { index, saasId ->
                if (saasId.isEmpty()) {
                    // This skips entries with an empty id, acting like continue for the inner
                    // loop.
                    return@forEachIndexed
                }

                val nickname = exit.saasNicknames.getOrNull(index).orEmpty()
                val plan = exit.planNames.getOrNull(index).orEmpty()
                val bandwidth = exit.bandwidths.getOrNull(index).orEmpty()
                val displayName = displayName(nickname, plan)
                // Suppose exit A has saas ["s1"], nickname [""] and plan ["Pro"], and exit B has
                // saas ["s1"] and nickname ["Fast"]. s1 gets the name "Pro" from the plan
                // fallback, and B does not replace it because that name is already non-empty.
                if (ids[saasId] == null) {
                    order += saasId
                    ids[saasId] = mutableListOf()
                    names[saasId] = displayName
                    bandwidths[saasId] = bandwidth
                } else {
                    if (names[saasId].isNullOrEmpty()) {
                        names[saasId] = displayName
                    }
                    if (bandwidths[saasId].isNullOrEmpty()) {
                        bandwidths[saasId] = bandwidth
                    }
                }

                // This stops the same exit from being listed twice when it names one SaaS id more
                // than once.
                if (!ids.getValue(saasId).contains(exit.id)) {
                    ids.getValue(saasId) += exit.id
                }
            }
        }

        return order.map { id ->
            Service(id, names[id].orEmpty(), bandwidths[id].orEmpty(), ids[id].orEmpty())
        }
    }

    /**
     * 服务/出口选择：已选服务仍在列表里且包含当前出口则保持；已选服务不在列表里时
     * 按当前出口找所属服务；否则取已选服务的第一个出口，最后回退到第一个有出口的服务。
     */
    fun resolve(services: List<Service>, serviceId: String, exitId: String): Selection? {
        // With services s1[e1,e2] and s2[e3], the input (s1,e2) is kept as it stands.
        services.firstOrNull { it.id == serviceId }?.let { service ->
            if (service.exitIds.contains(exitId)) {
                return Selection(service.id, exitId)
            }
        }

        // The input ("gone","e3") is not a known service, so it maps to (s2,e3). An empty exit id
        // skips this step.
        if (services.none { it.id == serviceId } && exitId.isNotEmpty()) {
            services.firstOrNull { service -> exitId in service.exitIds }?.let { service ->
                return Selection(service.id, exitId)
            }
        }

        // The input (s1,e3) gives (s1,e1), because s1 exists but does not hold e3. A known service
        // with no exits falls through to the next step.
        services.firstOrNull { it.id == serviceId }?.let { service ->
            service.exitIds.firstOrNull()?.let { exit -> return Selection(service.id, exit) }
        }

        services.firstOrNull { it.exitIds.isNotEmpty() }?.let { service ->
            return Selection(service.id, service.exitIds.first())
        }
        // This is reached when no service has any exit, including when the list is empty.
        return null
    }

    private fun displayName(nickname: String, planName: String): String =
        nickname.trim().ifEmpty { planName.trim() }

    /**
     * 把一条出口保存为当前运行时选择，写入 GlobalVariables/KeychainManager/SharedPreferences。
     */
    fun persist(c: Context, exit: JSONObject, serviceId: String, name: String, bandwidth: String) {
        // 以 "node:" 开头的不是服务 ID，按未选服务保存
        val finalServiceId = if (serviceId.startsWith("node:")) "" else serviceId

        // A missing type is saved as "default". Only the type "site" sets wf_ProxyisSite.
        val serverType = exit.optString("type", "default")
        val serverId = exit.optString("id")
        // The node info and SaaS rules are cleared before the new ids are set.
        GlobalVariables.currentNodeInfo = null
        GlobalVariables.wf_saas_rules = ""
        GlobalVariables.wf_selectServerID = serverId
        GlobalVariables.wf_selectServerType = serverType
        GlobalVariables.wf_selectServerSaasIds = finalServiceId
        GlobalVariables.wf_selected_saas_id = finalServiceId
        GlobalVariables.wf_ProxyisSite = serverType == "site"
        GatewayConnector.clearAccelFailure()
        mapOf(
            "wf_selectServerID" to serverId,
            "wf_selectServerType" to serverType,
            "wf_selectServerSaasIds" to finalServiceId,
            "wf_selected_saas_id" to finalServiceId
        ).forEach { (key, value) -> KeychainManager.setString(c, key, value) }
        // apply writes the preferences asynchronously. The display name and bandwidth are stored
        // only here.
        c.getSharedPreferences("wanflow_prefs", Context.MODE_PRIVATE).edit()
            .putString("selected_node_id", serverId)
            .putString("selected_node_type", serverType)
            .putString("selected_node_saas_ids", finalServiceId)
            .putString("workspace_service_name", name)
            .putString("workspace_service_bandwidth", bandwidth)
            .apply()
    }

    /**
     * 若服务/出口解析结果与当前选中不同，自动落盘为新选择；返回是否实际变更。
     */
    fun applyResolved(c: Context, data: JSONArray): Boolean {
        // While the gateway is locked, the stored choice is never changed.
        if (GatewayConnector.locked) {
            return false
        }

        val exits = exits(data)
        val services = group(exits)
        val resolved = resolve(
            services,
            GlobalVariables.wf_selected_saas_id,
            GlobalVariables.wf_selectServerID
        ) ?: return false
        // The call returns false when the resolved pair already matches the current choice, so
        // nothing is written.
        if (resolved.serviceId == GlobalVariables.wf_selected_saas_id &&
            resolved.exitId == GlobalVariables.wf_selectServerID
        ) {
            return false
        }
        // persist needs the raw exit object for its id and type. If no object has the resolved id,
        // nothing is saved.
        val exit = (0 until data.length())
            .mapNotNull { data.optJSONObject(it) }
            .firstOrNull { it.optString("id") == resolved.exitId } ?: return false
        // first cannot fail here, because resolve only returns ids taken from services.
        val service = services.first { it.id == resolved.serviceId }
        persist(
            c,
            exit,
            service.id,
            service.name.ifEmpty { "边缘加速服务" },
            service.bandwidth
        )
        return true
    }
}
