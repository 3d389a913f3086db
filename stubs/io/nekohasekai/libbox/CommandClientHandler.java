// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** Receives what a CommandClient is subscribed to. */
public interface CommandClientHandler {
    void connected();

    /** The server went away; message says why. */
    void disconnected(String message);

    void writeLogs(LogIterator messageList);

    void writeStatus(StatusMessage message);

    void writeConnectionEvents(ConnectionEvents message);

    void writeGroups(OutboundGroupIterator message);

    void clearLogs();

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void setDefaultLogLevel(int level);
}
