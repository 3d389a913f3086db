// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

/** The platform's resolver, used by the core to look up the hosts it connects to. */
public interface LocalDNSTransport {
    /** True when the transport wants raw DNS messages through exchange() rather than lookup(). */
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    /** Resolves domain and answers through ctx.success (addresses, one a line) or ctx.errorCode. */
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
