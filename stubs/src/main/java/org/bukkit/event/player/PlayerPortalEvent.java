// Stand-in for the Paper API: a player uses a portal.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerPortalEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerPortalEvent(Player player) {
        super(player);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
