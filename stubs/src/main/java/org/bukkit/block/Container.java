// Stand-in for the Paper API: a block that holds an inventory (chest, barrel, hopper, furnace ...).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    /** A container with its own inventory of the given type. */
    public Container(World world, int x, int y, int z, Material type, InventoryType inventoryType) {
        super(world, x, y, z, type);
        this.inventory = new Inventory(this, inventoryType, inventoryType.getDefaultSize(), inventoryType.getDefaultTitle());
    }

    /** One half of a double chest, sharing the double chest's inventory. */
    public Container(World world, int x, int y, int z, Material type, Inventory shared) {
        super(world, x, y, z, type);
        this.inventory = shared;
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
