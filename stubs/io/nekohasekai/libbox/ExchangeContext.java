// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** Collects the answer of one LocalDNSTransport lookup. */
public class ExchangeContext {
    String result;
    int error;

    /** Addresses, one a line. */
    public void success(String result) {
        this.result = result;
    }

    /** A DNS response code, e.g. 3 for a name that does not exist. */
    public void errorCode(int code) {
        this.error = code;
    }
}
