// Stand-in for the Paper API: a villager trade and how often it was used.
package org.bukkit.inventory;

public class MerchantRecipe {
    private final ItemStack result;
    private int uses;

    public MerchantRecipe(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public void setUses(int uses) { this.uses = uses; }
}
