// Stand-in for the Paper API: kinds of inventory with their usual size and title.
package org.bukkit.event.inventory;

/**
 * Paper has more kinds than this stub lists, such as ENCHANTING, BEACON and LECTERN.
 */
public enum InventoryType {
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), CRAFTER(9, "Crafter"),
    FURNACE(3, "Furnace"), WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), BREWING(5, "Brewing Stand"),
    PLAYER(41, "Inventory"), MERCHANT(3, "Villager"), ENDER_CHEST(27, "Ender Chest"), ANVIL(3, "Repairing"),
    SMITHING(4, "Upgrade Gear"), HOPPER(5, "Item Hopper"), SHULKER_BOX(27, "Shulker Box"), BARREL(27, "Barrel"),
    BLAST_FURNACE(3, "Blast Furnace"), SMOKER(3, "Smoker"), LOOM(4, "Loom"), CARTOGRAPHY(3, "Cartography Table"),
    GRINDSTONE(3, "Repair & Disenchant"), STONECUTTER(2, "Stonecutter");

    /**
     * Paper also has CRAFTING and FUEL slot types, which this stub lacks.
     */
    public enum SlotType { RESULT, CONTAINER, QUICKBAR, ARMOR, OUTSIDE }

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }
}
