// Stand-in for the Paper API: a click on a raw slot of an open view, before it takes effect.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final InventoryAction action;
    private final ItemStack cursor;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, ItemStack cursor) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.action = action;
        this.cursor = cursor;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public SlotType getSlotType() { return view.getSlotType(rawSlot); }
    public InventoryAction getAction() { return action; }
    /** The stack on the cursor when the click happened. */
    public ItemStack getCursor() { return cursor; }
    /** The inventory clicked, or null outside the window. */
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }

    /** The live stack in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(view.convertSlot(rawSlot));
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
