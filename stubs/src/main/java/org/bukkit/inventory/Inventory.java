// Stand-in for the Paper API: slots of live item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }

    /** The live stack in the slot: changing it changes the slot. Null when empty. */
    public synchronized ItemStack getItem(int slot) {
        ItemStack item = slots[slot];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) slots[slot] = item = null;
        return item;
    }

    /** Stores a copy of the stack; null or air empties the slot. */
    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The live stacks of every slot, null for empty ones. */
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items for an inventory of " + slots.length);
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                    ItemStack here = getItem(slot);
                    if (pass == 0 && here != null && here.isSimilar(item) && here.getAmount() < max) {
                        int moved = Math.min(remaining, max - here.getAmount());
                        here.setAmount(here.getAmount() + moved);
                        remaining -= moved;
                    } else if (pass == 1 && here == null) {
                        ItemStack placed = item.clone();
                        placed.setAmount(Math.min(remaining, max));
                        slots[slot] = placed;
                        remaining -= placed.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Players whose open view shows this inventory. */
    public List<HumanEntity> getViewers() {
        return Bukkit.getServer().getOnlinePlayers().stream()
                .filter(p -> p.getOpenInventory().getTopInventory() == this || p.getOpenInventory().getBottomInventory() == this)
                .map(p -> (HumanEntity) p).toList();
    }

    /** Slots that addItem fills: all of them, or the 36 storage slots of a player inventory. */
    int storageSize() { return slots.length; }
}
