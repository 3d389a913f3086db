/*
 * Parses "address/prefix" strings into address bytes and prefix lengths, and tests whether two
 * such ranges overlap. It also lists the local interface ranges in that same format.
 */
package com.brametra.wanflow.ui.workspace

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object MeshNetworks {
    /**
     * Returns null on malformed input: no single slash, characters other than hex digits, colons
     * and dots, or a prefix of 0 or above 32 or 128 bits.
     */
    private fun range(value: String): Pair<ByteArray, Int>? = runCatching {
        val parts = value.split('/')
        require(parts.size == 2 && parts[0].matches(Regex("[0-9A-Fa-f:.]+")))
        val address = InetAddress.getByName(parts[0]).address
        val prefix = parts[1].toInt()
        require(prefix in 1..(address.size * 8))
        address to prefix
    }.getOrNull()

    fun overlaps(left: String, right: String): Boolean {
        val (first, firstPrefix) = range(left) ?: return false
        val (second, secondPrefix) = range(right) ?: return false
        if (first.size != second.size) return false
        for (bit in 0 until minOf(firstPrefix, secondPrefix)) {
            // Bits run from the high bit of byte 0, so bit 9 uses mask 0x40 in byte 1.
            val mask = 1 shl (7 - bit % 8)
            if (first[bit / 8].toInt() and mask != second[bit / 8].toInt() and mask) return false
        }
        return true
    }

    /**
     * 本机已启用网络接口的“地址/前缀”列表，排除回环、虚拟、TUN、PPP 和
     * Tailscale 接口以及回环、链路本地和通配地址；读取失败时返回空列表。
     */
    fun local(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter {
                it.isUp && !it.isLoopback && !it.isVirtual && !it.name.startsWith("tun") &&
                    !it.name.startsWith("ppp") && !it.name.startsWith("tailscale")
            }
            .flatMap { it.interfaceAddresses }
            .filter { !it.address.isLoopbackAddress && !it.address.isLinkLocalAddress && !it.address.isAnyLocalAddress }
            .mapNotNull { address -> address.address.hostAddress?.substringBefore('%')?.let { "$it/${address.networkPrefixLength}" } }
    }.getOrDefault(emptyList())
}
