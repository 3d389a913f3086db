// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** The events of one ConnectionEvents batch. */
public interface ConnectionEventIterator {
    boolean hasNext();

    ConnectionEvent next();
}
