// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** Told by the platform which network interface is the default one ("" and -1 when there is none). */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean flag1, boolean flag2);
}
