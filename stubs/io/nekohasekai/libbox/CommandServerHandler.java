// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** The app side of a CommandServer. */
public interface CommandServerHandler {
    void serviceReload();

    void serviceStop();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    /** Core messages: the stand-in reports here what it starts and stops. */
    void writeDebugMessage(String message);
}
