// Stand-in for the Paper API: a dropped item stack lying in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(UUID id, Location location, ItemStack stack) {
        super(id, EntityType.ITEM, location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
}
