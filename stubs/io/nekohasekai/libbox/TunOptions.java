// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The TUN a tun inbound asks the platform for, read from the inbound's config. */
public class TunOptions {
    private final List<String> address = new ArrayList<>(), routes = new ArrayList<>();
    private final int mtu;
    private final String dns;

    TunOptions(JSONObject inbound) throws Exception {
        address.addAll(list(inbound.opt("address")));
        if (address.isEmpty()) throw new Exception("inbound/tun: missing address");
        mtu = inbound.optInt("mtu", 1500);
        if (inbound.optBoolean("auto_route")) {
            routes.addAll(list(inbound.opt("route_address")));
            // Without route_address, auto_route takes all traffic of each address family in use.
            if (routes.isEmpty()) for (String a : address) routes.add(a.contains(":") ? "::/0" : "0.0.0.0/0");
        }
        // DNS is answered on the TUN, at the host after the first address: 172.19.0.1/30 gives 172.19.0.2.
        byte[] b = InetAddress.getByName(address.get(0).split("/")[0]).getAddress();
        for (int i = b.length - 1; i >= 0 && ++b[i] == 0; i--) { }
        dns = InetAddress.getByAddress(b).getHostAddress();
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) out.add(((JSONArray) value).optString(i));
        else if (value instanceof String) out.add((String) value);
        return out;
    }

    private static StringIterator iterator(List<String> values) {
        Iterator<String> it = values.iterator();
        return new StringIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public String next() {
                return it.next();
            }
        };
    }

    public int getMtu() {
        return mtu;
    }

    /** The TUN's own addresses as prefixes, e.g. 172.19.0.1/30. */
    public StringIterator getAddress() {
        return iterator(address);
    }

    /** Prefixes to route into the TUN; none without auto_route. */
    public StringIterator getRouteAddress() {
        return iterator(routes);
    }

    public String getDnsServerAddress() {
        return dns;
    }
}
