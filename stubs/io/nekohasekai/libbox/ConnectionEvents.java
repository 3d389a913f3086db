// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** The connection events of one delivery, possibly none. */
public class ConnectionEvents {
    private final List<ConnectionEvent> events;

    ConnectionEvents(List<ConnectionEvent> events) {
        this.events = events;
    }

    public ConnectionEventIterator iterator() {
        Iterator<ConnectionEvent> it = events.iterator();
        return new ConnectionEventIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public ConnectionEvent next() {
                return it.next();
            }
        };
    }
}
