// Stand-in for the Paper API: inventory, ender chest, cursor and open view of a player.
package org.bukkit.entity;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private static final Set<InventoryType> STATIONS = EnumSet.of(InventoryType.ANVIL, InventoryType.GRINDSTONE,
            InventoryType.SMITHING, InventoryType.STONECUTTER, InventoryType.CARTOGRAPHY, InventoryType.LOOM);
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    private final CraftingInventory crafting = new CraftingInventory(this, InventoryType.CRAFTING, "Crafting");
    private final InventoryView ownView = new InventoryView(crafting, inventory, this, "Crafting");
    private volatile InventoryView view = ownView;
    private ItemStack cursor;

    protected HumanEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    /** A copy of the stack on the cursor; an empty stack when there is none. */
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR, 0) : cursor.clone(); }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() { return view; }

    /** Closes the open view, then opens the inventory unless an InventoryOpenEvent handler cancels it. */
    public InventoryView openInventory(Inventory top) {
        if (view != ownView) closeInventory();
        InventoryView next = new InventoryView(top, inventory, this, top.getTitle());
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = next;
        return next;
    }

    /** Fires InventoryCloseEvent, then returns the cursor and the inputs of a crafting grid or workstation to the inventory. */
    public void closeInventory() {
        InventoryView closing = view;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
        view = ownView;
        Inventory top = closing.getTopInventory();
        if (top instanceof CraftingInventory || top instanceof MerchantInventory || STATIONS.contains(top.getType())) {
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (closing.getSlotType(slot) == InventoryType.SlotType.RESULT) continue;
                giveBack(top.getItem(slot));
                top.setItem(slot, null);
            }
        }
        giveBack(cursor);
        cursor = null;
    }

    private void giveBack(ItemStack item) {
        if (item == null) return;
        for (ItemStack left : inventory.addItem(item).values()) getWorld().dropItemNaturally(getLocation(), left);
    }
}
