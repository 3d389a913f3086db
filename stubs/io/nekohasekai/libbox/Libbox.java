// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import java.io.FileWriter;

public final class Libbox {
    /** The started CommandServer that CommandClients connect to. */
    static volatile CommandServer running;
    private static volatile String stderrPath;

    private Libbox() {
    }

    /** Nothing here keeps files, so the directories are not used. */
    public static void setup(SetupOptions options) {
    }

    /** Core errors are appended to this file from now on. */
    public static void redirectStderr(String path) throws Exception {
        new FileWriter(path, true).close();
        stderrPath = path;
    }

    /** There is no Go runtime here whose memory could be limited. */
    public static void setMemoryLimit(boolean enabled) {
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    static void stderr(String line) {
        String path = stderrPath;
        if (path == null) return;
        try (FileWriter w = new FileWriter(path, true)) {
            w.write(line + "\n");
        } catch (Exception ignored) {
        }
    }
}
