// Plain stand-in for sing-box's mobile library (libbox), which no package registry serves.
// Written from this app's callers only, with just the members they call or implement.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** What a CommandClient subscribes to: command 1 = status, 4 = connection events. */
public class CommandClientOptions {
    /** Nanoseconds between two deliveries. */
    public long statusInterval;
    final List<Integer> commands = new ArrayList<>();

    public void addCommand(int command) {
        commands.add(command);
    }
}
