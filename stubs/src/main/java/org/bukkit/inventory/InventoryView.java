// Stand-in for the Paper API: what a player sees, a top inventory over the player's own, with raw slots.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;

public class InventoryView {
    /** Raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }

    /** Raw slots: the top inventory's first, then main inventory 9-35, then hotbar 0-8 (the player's own view also shows armour and off hand). */
    public int countSlots() { return top.getType() == InventoryType.CRAFTING ? 46 : top.getSize() + 36; }

    /** The inventory that holds the raw slot, or null outside the window. */
    public Inventory getInventory(int raw) {
        if (raw < 0 || raw >= countSlots()) return null;
        return raw < top.getSize() ? top : bottom;
    }

    /** The raw slot's index in its own inventory. */
    public int convertSlot(int raw) {
        int size = top.getSize();
        if (raw < size) return raw;
        if (top.getType() == InventoryType.CRAFTING) return raw < 9 ? 44 - raw : raw < 36 ? raw : raw < 45 ? raw - 36 : 40;
        int own = raw - size;
        return own < 27 ? own + 9 : own - 27;
    }

    public SlotType getSlotType(int raw) {
        if (getInventory(raw) == null) return SlotType.OUTSIDE;
        if (raw < top.getSize()) return raw == resultSlot(top.getType()) ? SlotType.RESULT : SlotType.CONTAINER;
        int slot = convertSlot(raw);
        return slot < 9 ? SlotType.QUICKBAR : slot < 36 ? SlotType.CONTAINER : slot < 40 ? SlotType.ARMOR : SlotType.CONTAINER;
    }

    private static int resultSlot(InventoryType type) {
        return switch (type) {
            case CRAFTING, WORKBENCH -> 0;
            case STONECUTTER -> 1;
            case FURNACE, BLAST_FURNACE, SMOKER, ANVIL, GRINDSTONE, CARTOGRAPHY, MERCHANT -> 2;
            case SMITHING, LOOM -> 3;
            default -> -1;
        };
    }
}
