// Stand-in for the Paper API: two adjacent chests with one 54-slot inventory (left half slots 0-26).
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final World world;
    private final Inventory inventory = new Inventory(this, InventoryType.CHEST, 54, "Large Chest");
    private Container left;
    private Container right;

    public DoubleChest(World world) {
        this.world = world;
    }

    public World getWorld() { return world; }
    public Container getLeftSide() { return left; }
    public Container getRightSide() { return right; }

    /**
     * The sides stay null until this is called, whereas Bukkit's getters take them from the
     * inventory's two halves.
     */
    public void setSides(Container left, Container right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
