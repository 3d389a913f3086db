// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/**
 * Type 0: a connection is new to this client (connection set); 1: bytes moved on a known one
 * (no connection, deltas set); 2: it closed (connection set with its final totals).
 */
public class ConnectionEvent {
    private final int type;
    private final String id;
    private final Connection connection;
    private final long uplinkDelta, downlinkDelta;

    ConnectionEvent(int type, String id, Connection connection, long uplinkDelta, long downlinkDelta) {
        this.type = type;
        this.id = id;
        this.connection = connection;
        this.uplinkDelta = uplinkDelta;
        this.downlinkDelta = downlinkDelta;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Connection getConnection() {
        return connection;
    }

    public long getUplinkDelta() {
        return uplinkDelta;
    }

    public long getDownlinkDelta() {
        return downlinkDelta;
    }
}
