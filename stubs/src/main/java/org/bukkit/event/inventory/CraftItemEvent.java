// Stand-in for the Paper API: a click that takes a crafting result; InventoryClickEvent handlers get it too.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, InventoryView view, InventoryAction action, ItemStack cursor) {
        super(view, 0, action, cursor);
        this.recipe = recipe;
    }

    public Recipe getRecipe() { return recipe; }
    public CraftingInventory getInventory() { return (CraftingInventory) getView().getTopInventory(); }
}
