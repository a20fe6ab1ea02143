// Stand-in for the Paper API: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    /** The online player, or null. */
    Player getPlayer();
    boolean hasPlayedBefore();
    boolean isOnline();
    boolean isOp();
    void setOp(boolean op);
}
