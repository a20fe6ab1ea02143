// Stand-in for the Paper API: slots 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Paper's PlayerInventory also has setItemInMainHand and armour getters and setters such as
 * getHelmet, which this stub leaves out.
 */
public class PlayerInventory extends Inventory {
    private volatile int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Held slot must be 0-8");
        heldSlot = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public void setStorageContents(ItemStack[] items) { set(0, 36, items); }
    public void setArmorContents(ItemStack[] items) { set(36, 4, items); }

    @Override
    int storageSize() { return 36; }

    private void set(int first, int count, ItemStack[] items) {
        if (items.length > count) throw new IllegalArgumentException("At most " + count + " items");
        for (int i = 0; i < count; i++) setItem(first + i, i < items.length ? items[i] : null);
    }

    private static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}
