// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** One status delivery: byte totals and speeds of the running service, open connections, memory. */
public class StatusMessage {
    private final long memory, uplink, downlink, uplinkTotal, downlinkTotal;
    private final int connectionsIn, connectionsOut;
    private final boolean trafficAvailable;

    StatusMessage(long memory, int connectionsIn, int connectionsOut, long uplink, long downlink,
                  long uplinkTotal, long downlinkTotal, boolean trafficAvailable) {
        this.memory = memory;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.trafficAvailable = trafficAvailable;
    }

    /** Heap bytes in use. */
    public long getMemory() {
        return memory;
    }

    /** Inbound connections open now. */
    public int getConnectionsIn() {
        return connectionsIn;
    }

    /** Outbound connections open now. */
    public int getConnectionsOut() {
        return connectionsOut;
    }

    /** Bytes per second sent since the previous status. */
    public long getUplink() {
        return uplink;
    }

    /** Bytes per second received since the previous status. */
    public long getDownlink() {
        return downlink;
    }

    /** Bytes sent since the service (re)loaded. */
    public long getUplinkTotal() {
        return uplinkTotal;
    }

    /** Bytes received since the service (re)loaded. */
    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    /** True while a service is loaded and counting. */
    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }
}
