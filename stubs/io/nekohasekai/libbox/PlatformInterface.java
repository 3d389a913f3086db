// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** What the core needs from the platform it runs on. */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    /** Keeps an outbound socket off the TUN. */
    void autoDetectInterfaceControl(int fd) throws Exception;

    /** Creates the TUN for a tun inbound and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    /** The resolver for the hosts the core connects to, or null for the JVM's own. */
    LocalDNSTransport localDNSTransport();
}
