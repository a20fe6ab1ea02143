// Stand-in for the Paper API: the materials that the plug-in, its config and the runs name.
package org.bukkit;

import java.util.Locale;

/**
 * Only the materials listed here exist, so matchMaterial gives null for any other vanilla name
 * that Paper would resolve.
 */
public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), WATER(0), LAVA(0), NETHER_PORTAL(0), FIRE(0),
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, BEDROCK, OBSIDIAN, GLASS, OAK_LOG, OAK_PLANKS, STICK,
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    NETHERITE_BLOCK, TNT, BEACON, CRAFTING_TABLE, ANVIL, GRINDSTONE, STONECUTTER, LOOM, CARTOGRAPHY_TABLE,
    SMITHING_TABLE, ENCHANTING_TABLE, OAK_DOOR, OAK_TRAPDOOR, OAK_BUTTON, STONE_PRESSURE_PLATE, OAK_FENCE_GATE,
    OAK_SIGN(16), WHITE_BANNER(16), ARMOR_STAND(16),
    CHEST, TRAPPED_CHEST, BARREL, ENDER_CHEST, HOPPER, DISPENSER, DROPPER, CRAFTER, FURNACE, BLAST_FURNACE, SMOKER,
    BREWING_STAND, SHULKER_BOX, WHITE_SHULKER_BOX, RED_SHULKER_BOX, BLUE_SHULKER_BOX, CHISELED_BOOKSHELF,
    DECORATED_POT, JUKEBOX, LECTERN,
    REDSTONE, REDSTONE_WIRE(0), REDSTONE_TORCH, REDSTONE_WALL_TORCH(0), REDSTONE_BLOCK, REDSTONE_LAMP, REPEATER,
    COMPARATOR, OBSERVER, PISTON, STICKY_PISTON, PISTON_HEAD(0), MOVING_PISTON(0), LEVER, TRIPWIRE(0),
    TRIPWIRE_HOOK, DAYLIGHT_DETECTOR, TARGET, SCULK_SENSOR, CALIBRATED_SCULK_SENSOR, RAIL, POWERED_RAIL,
    DETECTOR_RAIL, ACTIVATOR_RAIL, NOTE_BLOCK, LIGHTNING_ROD, BELL, COPPER_BULB, COMMAND_BLOCK,
    CHAIN_COMMAND_BLOCK, REPEATING_COMMAND_BLOCK, BARRIER,
    DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, NETHERITE_SCRAP, COAL, LAPIS_LAZULI, QUARTZ, BONE,
    STRING, FEATHER, GUNPOWDER, LEATHER, ARROW, SPECTRAL_ARROW, BREAD, APPLE, GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE, COOKED_BEEF, PAPER, BOOK, WRITABLE_BOOK(1), WRITTEN_BOOK(16), ENCHANTED_BOOK(1),
    EXPERIENCE_BOTTLE, ENDER_PEARL(16), EGG(16), SNOWBALL(16), BUCKET(16), WATER_BUCKET(1, "BUCKET"),
    LAVA_BUCKET(1, "BUCKET"), MILK_BUCKET(1, "BUCKET"), GLASS_BOTTLE, HONEY_BOTTLE(16, "GLASS_BOTTLE"),
    POTION(1), TOTEM_OF_UNDYING(1), ELYTRA(1), SHIELD(1), BOW(1), CROSSBOW(1), TRIDENT(1), FISHING_ROD(1),
    FLINT_AND_STEEL(1), SHEARS(1), SADDLE(1), BUNDLE(1), COMPASS, CLOCK, SPYGLASS(1), NAME_TAG, GRAY_DYE,
    PLAYER_HEAD,
    WOODEN_SWORD, WOODEN_PICKAXE, WOODEN_AXE, WOODEN_SHOVEL, WOODEN_HOE,
    STONE_SWORD, STONE_PICKAXE, STONE_AXE, STONE_SHOVEL, STONE_HOE,
    IRON_SWORD, IRON_PICKAXE, IRON_AXE, IRON_SHOVEL, IRON_HOE,
    GOLDEN_SWORD, GOLDEN_PICKAXE, GOLDEN_AXE, GOLDEN_SHOVEL, GOLDEN_HOE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE,
    NETHERITE_SWORD, NETHERITE_PICKAXE, NETHERITE_AXE, NETHERITE_SHOVEL, NETHERITE_HOE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    /** 0 marks a block that is no item (air, fluids, wires and the like). */
    private final int maxStackSize;
    private final String remainder;
    private final NamespacedKey key;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this(maxStackSize, null);
    }

    Material(int maxStackSize, String remainder) {
        boolean unstackable = name().matches(".*(_SWORD|_PICKAXE|_AXE|_SHOVEL|_HOE|_HELMET|_CHESTPLATE|_LEGGINGS|_BOOTS|SHULKER_BOX)");
        this.maxStackSize = unstackable ? 1 : maxStackSize;
        this.remainder = remainder;
        this.key = new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    public NamespacedKey getKey() { return key; }
    public int getMaxStackSize() { return Math.max(1, maxStackSize); }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isItem() { return maxStackSize > 0; }

    /** What stays in the crafting grid after a craft, or null. */
    public Material getCraftingRemainingItem() { return remainder == null ? null : valueOf(remainder); }

    /** Accepts STONE, stone and minecraft:stone; null when there is no such material. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) plain = plain.substring(10);
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
