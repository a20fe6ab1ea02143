// Stand-in for the Paper API: a villager trade screen (slots 0-1 input, 2 result).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    private MerchantRecipe selected;

    public MerchantInventory(InventoryHolder holder) {
        super(holder, InventoryType.MERCHANT, 3, InventoryType.MERCHANT.getDefaultTitle());
    }

    /** The trade picked on the screen, or null. */
    public MerchantRecipe getSelectedRecipe() { return selected; }
    public void setSelectedRecipe(MerchantRecipe recipe) { selected = recipe; }
}
