// Stand-in for the Paper API: an entity picks up a ground item; the item still holds its full amount.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final Item item;
    private final int remaining;
    private boolean cancelled;

    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        this.entity = entity;
        this.item = item;
        this.remaining = remaining;
    }

    public LivingEntity getEntity() { return entity; }
    public Item getItem() { return item; }
    /** How many stay on the ground. */
    public int getRemaining() { return remaining; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
