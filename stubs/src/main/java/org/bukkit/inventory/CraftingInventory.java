// Stand-in for the Paper API: a crafting grid; slot 0 is the result, the rest the matrix.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, InventoryType type, String title) {
        super(holder, type, type.getDefaultSize(), title);
    }

    /** The live stacks of the matrix (slots 1 and up). */
    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
}
