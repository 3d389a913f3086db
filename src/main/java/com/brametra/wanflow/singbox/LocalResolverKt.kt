@file:JvmName("LocalResolverKt")

package com.brametra.wanflow.singbox

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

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
