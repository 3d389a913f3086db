package com.brametra.wanflow.utils

import android.content.Context

/**
 * 中国大陆 IP 规则：读取随应用打包的 assets/china_ip.txt（每行一个 CIDR，# 开头为注释），
 * 转成 "IP-CIDR, <cidr>, Direct" 规则行（换行分隔），首次读取后缓存。
 */
object ChinaIPExtractor {
    @Volatile
    private var cached: String? = null

    fun getChinaIPRules(context: Context): String = cached ?: context.assets.open("china_ip.txt")
        .bufferedReader().use { reader ->
            reader.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
                .joinToString("\n") { "IP-CIDR, $it, Direct" }
        }.also { cached = it }
}
