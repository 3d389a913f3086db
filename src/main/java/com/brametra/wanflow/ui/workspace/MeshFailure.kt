/*
 * Turns server failure reasons and messages into user-facing Chinese text, and decides from the
 * reason alone whether the toggle is disabled.
 */
package com.brametra.wanflow.ui.workspace

object MeshFailure {
    const val NETWORK = "网络异常，暂时无法连接组网"

    private val reasons = mapOf(
        "not_member" to "你已不是该组网成员",
        "order_inactive" to "组网服务未开通或已到期",
        "device_mismatch" to "设备信息无效，请重新登录",
        "device_limit" to "个人设备数量已达上限，请在设备管理中下线不用的设备",
        "mesh_unavailable" to "组网服务暂时不可用，请稍后再试",
        "terminal_limit" to "终端授权已用完，请升级或增加终端授权",
    )

    private fun clean(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * A non-empty message always wins over the reason, and a literal "null" counts as absent;
     * unknown or missing reasons fall back to NETWORK.
     */
    fun message(reason: String?, message: String?): String = clean(message)
        ?: clean(reason)?.let { reasons[it] }
        ?: NETWORK

    /**
     * True only for a listed reason other than mesh_unavailable; unknown or blank reasons give
     * false.
     */
    fun disablesToggle(reason: String?): Boolean = clean(reason)?.let {
        reasons.containsKey(it) && it != "mesh_unavailable"
    } == true
}
