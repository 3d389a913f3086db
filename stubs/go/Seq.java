// Plain stand-in for the gomobile reference table that comes with sing-box's mobile library
// (libbox), which no package registry serves. Written from this app's callers only.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Keeps each libbox object the app holds a reference number for, until the app drops it. */
public final class Seq {
    private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();
    private static final AtomicInteger next = new AtomicInteger();

    private Seq() {
    }

    /** Registers a new libbox object and returns its reference number. */
    public static int incRef(Object o) {
        int refnum = next.incrementAndGet();
        refs.put(refnum, o);
        return refnum;
    }

    public static void destroyRef(int refnum) {
        refs.remove(refnum);
    }
}
