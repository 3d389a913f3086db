// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** Log lines for CommandClientHandler.writeLogs; the app asks for no logs. */
public interface LogIterator {
}
