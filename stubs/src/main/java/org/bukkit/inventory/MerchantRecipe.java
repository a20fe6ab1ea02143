// Stand-in for the Paper API: a villager trade and how often it was used.
package org.bukkit.inventory;

public class MerchantRecipe {
    private int uses;

    public int getUses() { return uses; }
}
