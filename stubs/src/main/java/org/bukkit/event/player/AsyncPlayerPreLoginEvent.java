// Stand-in for the Paper API: a login attempt, fired off the main thread before the player exists.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return kickMessage; }

    /** Keeps the player out with this message. */
    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
