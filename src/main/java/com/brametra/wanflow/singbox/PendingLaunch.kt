package com.brametra.wanflow.singbox

/**
 * 等待中的启动请求
 */
data class PendingLaunch(
    val config: String,
    val searchDomains: List<String> = emptyList()
)
