/*
 * Tallies connection events into totals, per-protocol and per-route counts, and per-target byte
 * sums for one recording round. Each connection id keeps its last byte total, so each update adds
 * only the growth since the previous one, and delta goes through accept as well. reset forgets
 * every connection, while clear keeps the byte baselines and zeroes only the tallies.
 */
package com.brametra.wanflow.ui.workspace

class ConnectionAccumulator(
    private val capacity: Int = 10000
) {
    data class Record(
        val id: String,
        val host: String,
        val network: String,
        val route: String,
        val bytes: Long
    )
    data class Target(val name: String, val count: Int, val bytes: Long)
    data class Snapshot(
        val total: Int,
        val tcp: Int,
        val udp: Int,
        val routes: Map<String, Int>,
        val targets: List<Target>,
        val limited: Boolean
    )

    /**
     * counted marks whether this connection has already added to the total, protocol, route and
     * target counts in the current round.
     */
    private data class Entry(var record: Record, var counted: Boolean = false)

    private val seen = linkedMapOf<String, Entry>()
    private val targets = linkedMapOf<String, Target>()
    private val routes = linkedMapOf<String, Int>()
    /**
     * While false, accept still tracks connections and moves their byte baselines forward, so
     * traffic seen while not recording is never counted later.
     */
    var recording = false
    private var total = 0
    private var tcp = 0
    private var udp = 0
    private var capacityReached = false

    fun reset() {
        seen.clear(); targets.clear(); routes.clear()
        total = 0; tcp = 0; udp = 0; capacityReached = false; recording = false
    }

    fun clear() {
        targets.clear(); routes.clear(); total = 0; tcp = 0; udp = 0; capacityReached = false
        // 已存在的连接清空后只补新增流量，不会把上一轮计数重新带回。
        seen.values.forEach { it.counted = false }
    }

    fun snapshot(): Snapshot = Snapshot(
        total = total,
        tcp = tcp,
        udp = udp,
        routes = routes.toMap(),
        targets = targets.values.toList(),
        limited = capacityReached
    )

    fun accept(record: Record) {
        val existing = seen[record.id]
        // The cap refuses only new ids, and known ids keep updating. With capacity 10000 and 10000
        // ids seen, an unseen id just sets the limited flag.
        if (existing == null && seen.size >= capacity) {
            capacityReached = true
            return
        }
        val previous = existing?.record
        // Byte totals are cumulative, so a connection reporting 1500 after 1000 adds 500, and a
        // smaller total adds 0 rather than a negative amount.
        val increment = (record.bytes - (previous?.bytes ?: 0L)).coerceAtLeast(0L)
        existing?.record = record
        val live = existing ?: Entry(record).also { seen[record.id] = it }
        if (!recording) return
        val firstSeen = !live.counted
        if (firstSeen) {
            live.counted = true
            total++
            if (record.network.equals("tcp", true)) tcp++
            else if (record.network.equals("udp", true)) udp++
            routes[record.route] = (routes[record.route] ?: 0) + 1
        }
        val targetName = if (record.host.isBlank()) "未知目标" else domain(record.host)
        // Distinct targets are capped at 500, and unseen names past that cap share the 其他目标
        // bucket.
        val targetKey = if (!targets.containsKey(targetName) && targets.size >= 500) "其他目标" else targetName
        val old = targets[targetKey] ?: Target(targetKey, 0, 0L)
        targets[targetKey] = old.copy(count = old.count + if (firstSeen) 1 else 0, bytes = old.bytes + increment)
    }
    /**
     * Unknown ids are ignored. Replaying the stored record with its bytes raised by the
     * non-negative delta makes accept add exactly that delta.
     */
    fun delta(id: String, bytes: Long) {
        val previous = seen[id] ?: return
        val record = previous.record
        accept(record.copy(bytes = record.bytes + bytes.coerceAtLeast(0L)))
    }

    companion object {
        /**
         * Branch order settles overlaps, so an outbound containing mesh is 企业组网 even when its type
         * is block.
         */
        fun route(outbound: String, type: String) = when {
            type.equals("tailscale", true) || outbound.contains("mesh", true) -> "企业组网"
            type.equals("direct", true) || outbound.equals("direct", true) -> "直连"
            type.equals("block", true) || outbound.contains("reject", true) || outbound.contains("block", true) -> "拒绝"
            outbound.isBlank() && type.isBlank() -> "其他"
            else -> "PoP 加速"
        }

        /**
         * Four-part all-digit hosts pass through unchanged. Otherwise the last two labels are
         * kept, or the last three when those two form a listed suffix, so api.shop.example.co.uk
         * gives example.co.uk.
         */
        fun domain(host: String): String {
            if (host.count { it == '.' } == 3 && host.all { it.isDigit() || it == '.' }) return host
            val labels = host.split(".")
            if (labels.size < 2) return host
            val two = labels.takeLast(2).joinToString(".")
            return if (labels.size >= 3 && two in DOUBLE_SUFFIXES) labels.takeLast(3).joinToString(".") else labels.takeLast(2).joinToString(".")
        }

        fun host(domain: String, destination: String) = if (domain.isNotBlank()) domain.lowercase().trimEnd('.') else if (destination.startsWith("[")) destination.substringAfter('[').substringBefore(']') else destination.count { ':' == it }.takeIf { it == 1 }?.let { destination.substringBeforeLast(':') } ?: destination

        private val DOUBLE_SUFFIXES = setOf("com.cn","net.cn","org.cn","gov.cn","edu.cn","co.uk","co.jp","co.kr","co.nz","co.za","com.au","com.tw","com.hk","com.sg","gov.uk","ac.uk","org.uk")
    }
}
