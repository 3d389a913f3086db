/*
 * Keeps one process-wide accumulator and feeds it connection events, with every entry point
 * holding the object's lock. Each call except stop first runs account, which wipes the stats
 * whenever the uid:token pair differs from the last one seen. streamReady becomes true once events
 * arrive and false on begin, stop or an account change.
 */
package com.brametra.wanflow.ui.workspace

import com.brametra.wanflow.GlobalVariables
import io.nekohasekai.libbox.ConnectionEvents

object ConnectionAnalysis {
    private val stats = ConnectionAccumulator()
    var streamReady = false
        private set
    private var owner = ""

    /**
     * The initial empty owner never matches a pair containing a colon, so the first call always
     * resets.
     */
    private fun account() {
        val next = GlobalVariables.wf_uid + ":" + GlobalVariables.wf_token
        if (owner == next) return
        stats.reset()
        owner = next
        streamReady = false
    }

    @Synchronized
    fun begin() {
        account()
        stats.reset()
        streamReady = false
    }

    @Synchronized
    fun stop() {
        stats.recording = false
        streamReady = false
    }

    @Synchronized
    fun recording(): Boolean {
        account()
        return stats.recording
    }

    @Synchronized
    fun record(on: Boolean) {
        account()
        stats.recording = on
    }

    @Synchronized
    fun clear() {
        account()
        stats.clear()
    }

    @Synchronized
    fun snapshot(): ConnectionAccumulator.Snapshot {
        account()
        return stats.snapshot()
    }

    @Synchronized
    fun events(events: ConnectionEvents) {
        account()
        streamReady = true
        val iterator = events.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val connection = event.connection
            // Events with a connection carry cumulative totals. Type 1 events without one carry
            // only deltas for an id already seen, and other events are skipped.
            if (connection != null) {
                stats.accept(
                    ConnectionAccumulator.Record(event.id, ConnectionAccumulator.host(connection.domain.orEmpty(), connection.destination.orEmpty()), connection.network.orEmpty(), ConnectionAccumulator.route(connection.outbound.orEmpty(), connection.outboundType.orEmpty()), connection.uplinkTotal + connection.downlinkTotal)
                )
            } else if (event.type == 1) {
                stats.delta(event.id, event.uplinkDelta + event.downlinkDelta)
            }
        }
    }
}
