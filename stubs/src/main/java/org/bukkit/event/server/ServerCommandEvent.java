// Stand-in for the Paper API: a command typed at the console, before it runs.
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ServerCommandEvent extends Event implements Cancellable {
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    /** The line without a leading slash. */
    public String getCommand() { return command; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
