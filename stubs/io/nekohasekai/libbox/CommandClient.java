// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import go.Seq;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connected to the started CommandServer, delivers every statusInterval what it subscribed to: a
 * StatusMessage (command 1) and the ConnectionEvents since the last delivery (command 4).
 */
public class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private final int refnum = Seq.incRef(this);
    private final Queue<CommandServer.Flow> closed = new ConcurrentLinkedQueue<>();
    private final Map<String, long[]> seen = new HashMap<>();
    private volatile CommandServer server;
    private volatile boolean done;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public int getRefnum() {
        return refnum;
    }

    /** Fails while no CommandServer is started, and after disconnect(). */
    public synchronized void connect() throws Exception {
        if (done) throw new Exception("command client closed");
        // libbox dials its command server over a local socket, while this stub attaches in process
        // to the server held in Libbox.running and fails when none is set.
        CommandServer s = Libbox.running;
        if (s == null) throw new Exception("dial command server: no server started");
        server = s;
        s.clients.add(this);
        handler.connected();
        Thread t = new Thread(() -> run(s), "libbox-client");
        t.setDaemon(true);
        t.start();
    }

    public void disconnect() {
        end(null);
    }

    void serverClosed() {
        end("command server closed");
    }

    private synchronized void end(String message) {
        done = true;
        CommandServer s = server;
        server = null;
        if (s == null) return;
        s.clients.remove(this);
        if (message != null) handler.disconnected(message);
    }

    void closed(CommandServer.Flow flow) {
        if (options.commands.contains(4)) closed.add(flow);
    }

    private void run(CommandServer s) {
        long up = s.uplinkTotal.get(), down = s.downlinkTotal.get(), time = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(Math.max(1, options.statusInterval / 1_000_000));
            } catch (InterruptedException e) {
                return;
            }
            if (server != s) return;
            if (options.commands.contains(1)) {
                long now = System.nanoTime(), u = s.uplinkTotal.get(), d = s.downlinkTotal.get(), ns = Math.max(1, now - time);
                // Totals restart when the service reloads; a drop means the speed counts from zero.
                long du = u >= up ? u - up : u, dd = d >= down ? d - down : d;
                // The memory reported first is the JVM heap in use, while libbox reports the
                // memory in use by its Go runtime.
                Runtime rt = Runtime.getRuntime();
                handler.writeStatus(new StatusMessage(rt.totalMemory() - rt.freeMemory(), s.inbound.get(), s.flows.size(),
                        du * 1_000_000_000L / ns, dd * 1_000_000_000L / ns, u, d, s.loaded));
                up = u;
                down = d;
                time = now;
            }
            if (options.commands.contains(4)) handler.writeConnectionEvents(events(s));
        }
    }

    private ConnectionEvents events(CommandServer s) {
        List<ConnectionEvent> list = new ArrayList<>();
        for (CommandServer.Flow f : s.flows.values()) {
            long u = f.up.get(), d = f.down.get();
            long[] last = seen.get(f.id);
            if (last == null) {
                list.add(new ConnectionEvent(0, f.id, f.connection(u, d), 0, 0));
                seen.put(f.id, new long[]{u, d});
            } else if (u != last[0] || d != last[1]) {
                list.add(new ConnectionEvent(1, f.id, null, u - last[0], d - last[1]));
                last[0] = u;
                last[1] = d;
            }
        }
        for (CommandServer.Flow f; (f = closed.poll()) != null; ) {
            Connection c = f.connection(f.up.get(), f.down.get());
            if (seen.remove(f.id) == null) list.add(new ConnectionEvent(0, f.id, c, 0, 0));
            list.add(new ConnectionEvent(2, f.id, c, 0, 0));
        }
        return new ConnectionEvents(list);
    }
}
