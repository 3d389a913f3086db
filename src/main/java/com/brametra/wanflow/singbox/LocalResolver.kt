package com.brametra.wanflow.singbox

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * 本地 DNS 解析器
 * 使用系统 DNS 解析
 */
object LocalResolver : LocalDNSTransport {

    override fun raw(): Boolean {
        return false
    }

    /**
     * 交换 DNS 消息（未实现）
     */
    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // 简单返回错误码 3 (NXDOMAIN)
        ctx.errorCode(3)
    }

    /**
     * 执行 DNS 查询
     */
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        try {
            // Resolves through the tracked network when one is set; otherwise the process-wide
            // resolver is used.
            val defaultNetwork = DefaultNetworkMonitor.defaultNetwork
            // 优先使用默认网络解析，否则使用系统默认解析
            val answers = defaultNetwork?.getAllByName(domain)
                ?: InetAddress.getAllByName(domain)

            // Only the unfiltered result is checked here; if lookupAnswer drops every address,
            // success is still reported.
            if (answers.isEmpty()) {
                // 返回 NXDOMAIN (错误码 3)
                ctx.errorCode(3)
                return
            }

            // 成功返回结果
            ctx.success(lookupAnswer(network, answers).joinToString("\n"))
        } catch (_: UnknownHostException) {
            // 域名不存在，返回 NXDOMAIN
            ctx.errorCode(3)
        } catch (_: Exception) {
            // 其他错误，返回 FAILURE (错误码 2)
            ctx.errorCode(2)
        }
    }
}

/**
 * 根据网络类型过滤 DNS 解析结果
 * @param network 网络协议，以 "4" 或 "6" 结尾时只保留对应版本的地址
 * @param addresses 解析到的地址列表
 * @return 过滤后的 IP 地址字符串列表
 */
fun lookupAnswer(network: String, addresses: Array<InetAddress>): List<String> {
    val filteredAddresses = addresses.filter { address ->
        when {
            // Only the last character counts, e.g. "tcp4" keeps IPv4 and "udp6" IPv6; any other
            // suffix keeps all.
            network.endsWith("4") -> address is Inet4Address
            network.endsWith("6") -> address is Inet6Address
            else -> true
        }
    }
    
    return filteredAddresses
        .mapNotNull { it.hostAddress }
        .filter { it.isNotEmpty() }
}
