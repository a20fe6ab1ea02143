// Stand-in for the Paper API: the cursor stack spread over several raw slots, before it takes effect.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private boolean cancelled;

    /**
     * Unlike Paper's event, this stub keeps only the view and old cursor, with no dragged slots,
     * new items or new cursor.
     */
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor) {
        this.view = view;
        this.oldCursor = oldCursor;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getOldCursor() { return oldCursor; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
