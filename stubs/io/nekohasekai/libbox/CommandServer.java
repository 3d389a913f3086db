// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import go.Seq;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the service a config describes, as far as this stand-in goes: each mixed inbound is a plain
 * HTTP proxy (with CONNECT) that sends every connection straight to its destination through the
 * config's direct outbound, counting its bytes; other outbounds and route rules are not
 * implemented. A tun inbound gets its TUN from PlatformInterface.openTun; its packets are not read.
 */
public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final int refnum = Seq.incRef(this);
    private final List<ServerSocket> listeners = new ArrayList<>();
    private InterfaceUpdateListener monitor;
    private volatile String outbound = "direct";
    final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    final Map<String, Flow> flows = new ConcurrentHashMap<>();
    final AtomicInteger inbound = new AtomicInteger();
    final AtomicLong uplinkTotal = new AtomicLong(), downlinkTotal = new AtomicLong();
    volatile boolean loaded;
    private boolean closed;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public int getRefnum() {
        return refnum;
    }

    /** CommandClients can connect from now on. */
    public void start() {
        // libbox opens a socket here that CommandClients connect to; this stub listens on nothing
        // and only records itself in Libbox.running, so clients reach it only from within the same
        // process.
        Libbox.running = this;
    }

    /** Replaces the running service, if any, with the one config describes. */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (Exception e) {
            throw fail("decode config: " + e.getMessage());
        }
        // A closed server starts nothing, so a reload that comes after close() opens no listener.
        if (closed) throw fail("start service: command server closed");
        closeService();
        try {
            JSONArray outbounds = root.optJSONArray("outbounds");
            outbound = "direct";
            for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
                JSONObject o = outbounds.getJSONObject(i);
                // sing-box sends traffic that no rule matches to route.final, or else to the first
                // outbound; this stub reads neither and tags every connection with the last direct
                // outbound in the list.
                if (o.optString("type").equals("direct")) outbound = o.optString("tag", "direct");
            }
            JSONArray inbounds = root.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject in = inbounds.getJSONObject(i);
                String type = in.optString("type");
                // sing-box accepts many more inbound types, such as socks and http; this stub
                // fails the whole start on any type but tun and mixed.
                if (type.equals("tun")) platform.openTun(new TunOptions(in));
                else if (type.equals("mixed")) listen(in);
                else throw new Exception("inbound/" + type + ": not supported");
            }
            JSONObject route = root.optJSONObject("route");
            if (route != null && route.optBoolean("auto_detect_interface")) {
                monitor = (name, index, a, b) -> handler.writeDebugMessage("default interface: " + name + " (" + index + ")");
                platform.startDefaultInterfaceMonitor(monitor);
            }
            uplinkTotal.set(0);
            downlinkTotal.set(0);
            loaded = true;
        } catch (Exception e) {
            closeService();
            throw fail("start service: " + e.getMessage());
        }
    }

    /** Stops the running service: its listeners, open connections and interface monitor. */
    public synchronized void closeService() throws Exception {
        loaded = false;
        for (ServerSocket s : listeners) s.close();
        listeners.clear();
        for (Flow f : flows.values()) f.close();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    /** Stops the service and this server; connected clients are told. */
    public void close() throws Exception {
        synchronized (this) { closed = true; }
        closeService();
        if (Libbox.running == this) Libbox.running = null;
        for (CommandClient c : clients) c.serverClosed();
    }

    private static Exception fail(String message) {
        Libbox.stderr(message);
        return new Exception(message);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "libbox");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void listen(JSONObject in) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(in.optString("listen", "127.0.0.1")), in.getInt("listen_port")), 50);
        listeners.add(server);
        handler.writeDebugMessage("inbound/mixed[" + in.optString("tag") + "]: listening at " + server.getLocalSocketAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket client) {
        Flow flow = null;
        inbound.incrementAndGet();
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] lines = readHead(in).split("\r\n"), request = lines[0].split(" ");
            boolean tunnel = request.length == 3 && request[0].equalsIgnoreCase("CONNECT");
            URI uri = request.length == 3 ? new URI(tunnel ? "//" + request[1] : request[1]) : null;
            // sing-box's mixed inbound also serves SOCKS on the same port; this stub parses only
            // HTTP request lines, so a SOCKS handshake gets 400 here.
            if (uri == null || uri.getHost() == null || !tunnel && !"http".equalsIgnoreCase(uri.getScheme())) {
                reply(out, "400 Bad Request");
                return;
            }
            String host = uri.getHost().replaceAll("^\\[|]$", "");
            Socket remote;
            try {
                // With auto_detect_interface, sing-box hands each outbound socket to
                // PlatformInterface.autoDetectInterfaceControl; this stub never calls it.
                remote = new Socket(resolve(host), uri.getPort() != -1 ? uri.getPort() : tunnel ? 443 : 80);
            } catch (Exception e) {
                reply(out, "502 Bad Gateway");
                return;
            }
            flow = new Flow(literal(host) ? "" : host, remote, c);
            flows.put(flow.id, flow);
            OutputStream up = remote.getOutputStream();
            InputStream down = remote.getInputStream();
            if (tunnel) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else {
                // The request goes on in origin form, without proxy headers, and ends the connection.
                String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                StringBuilder b = new StringBuilder(request[0] + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + request[2] + "\r\n");
                for (int i = 1; i < lines.length; i++) {
                    if (!lines[i].toLowerCase().matches("(proxy-[a-z-]*|connection|keep-alive):.*")) b.append(lines[i]).append("\r\n");
                }
                byte[] head = b.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
                up.write(head);
                flow.count(head.length, true);
            }
            Flow f = flow;
            Thread back = daemon(() -> f.pump(down, out, false));
            flow.pump(in, up, true);
            back.join();
        } catch (Exception ignored) {
        } finally {
            inbound.decrementAndGet();
            if (flow != null) {
                flow.close();
                flows.remove(flow.id);
                for (CommandClient c : clients) c.closed(flow);
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c, m = 0; m < 4; b.write(c)) {
            if ((c = in.read()) < 0 || b.size() > 65536) throw new EOFException("no request");
            m = c == (m % 2 == 0 ? '\r' : '\n') ? m + 1 : c == '\r' ? 1 : 0;
        }
        return b.toString("ISO-8859-1");
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static boolean literal(String host) {
        return host.contains(":") || host.matches("[0-9.]+");
    }

    /** Host names go through the platform's resolver; raw DNS messages are not built here. */
    private InetAddress resolve(String host) throws Exception {
        LocalDNSTransport dns = platform.localDNSTransport();
        if (literal(host) || dns == null || dns.raw()) return InetAddress.getByName(host);
        ExchangeContext ctx = new ExchangeContext();
        dns.lookup(ctx, "tcp", host);
        if (ctx.result == null || ctx.result.isEmpty()) throw new UnknownHostException(host + ": rcode " + ctx.error);
        return InetAddress.getByName(ctx.result.split("\n")[0]);
    }

    /** One proxied connection and the bytes it moved. */
    final class Flow {
        final String id = UUID.randomUUID().toString(), domain, destination, tag = outbound;
        final AtomicLong up = new AtomicLong(), down = new AtomicLong();
        private final Socket remote, client;

        Flow(String domain, Socket remote, Socket client) {
            InetAddress a = remote.getInetAddress();
            this.domain = domain;
            this.destination = (a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress()) + ":" + remote.getPort();
            this.remote = remote;
            this.client = client;
        }

        Connection connection(long uplink, long downlink) {
            return new Connection(domain, destination, "tcp", tag, "direct", uplink, downlink);
        }

        void count(long n, boolean uplink) {
            (uplink ? up : down).addAndGet(n);
            (uplink ? uplinkTotal : downlinkTotal).addAndGet(n);
        }

        /** Copies one direction until it ends; then the whole connection ends. */
        void pump(InputStream from, OutputStream to, boolean uplink) {
            byte[] buf = new byte[16384];
            try {
                for (int n; (n = from.read(buf)) > 0; count(n, uplink)) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
            }
            close();
        }

        void close() {
            try {
                remote.close();
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
