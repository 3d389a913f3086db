// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** A list of strings, read one by one. */
public interface StringIterator {
    boolean hasNext();

    String next();
}
