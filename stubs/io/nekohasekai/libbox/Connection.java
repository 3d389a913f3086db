// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** One connection through the core, as it stood when its event was made. */
public class Connection {
    private final String domain, destination, network, outbound, outboundType;
    private final long uplinkTotal, downlinkTotal;

    Connection(String domain, String destination, String network, String outbound, String outboundType,
               long uplinkTotal, long downlinkTotal) {
        this.domain = domain;
        this.destination = destination;
        this.network = network;
        this.outbound = outbound;
        this.outboundType = outboundType;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    /** The host name asked for, "" when an address was asked for. */
    public String getDomain() {
        return domain;
    }

    /** address:port connected to. */
    public String getDestination() {
        return destination;
    }

    public String getNetwork() {
        return network;
    }

    /** Tag of the outbound used. */
    public String getOutbound() {
        return outbound;
    }

    public String getOutboundType() {
        return outboundType;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
