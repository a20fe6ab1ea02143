// Stand-in for the Paper API: the cursor stack spread over several raw slots, before it takes effect.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final ItemStack oldCursor;
    private final ItemStack newCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ItemStack getOldCursor() { return oldCursor; }
    public ItemStack getCursor() { return newCursor; }
    /** Raw slot to the stack that slot will hold. */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
