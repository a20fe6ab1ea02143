// Stand-in for the Paper API: a hopper moving a stack between two inventories, before it happens.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source;
    private final Inventory destination;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, Inventory destination) {
        this.source = source;
        this.destination = destination;
    }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
