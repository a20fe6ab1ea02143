// Stand-in for the Paper API: a villager trade screen (slots 0-1 input, 2 result); the stand-in has no trades.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    public MerchantInventory(InventoryHolder holder) {
        super(holder, InventoryType.MERCHANT, 3, InventoryType.MERCHANT.getDefaultTitle());
    }

    /** The trade picked on the screen: none in the stand-in. */
    public MerchantRecipe getSelectedRecipe() { return null; }
}
