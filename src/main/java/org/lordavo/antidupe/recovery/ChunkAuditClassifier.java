/*
 * Sorts block material names into storage, redstone or both, using fixed name sets plus suffix
 * rules. A name that matches neither, or is null or blank, yields null.
 */
package org.lordavo.antidupe.recovery;

import java.util.Locale;
import java.util.Set;

/**
 * Classifies container and redstone materials by name.
 */
public final class ChunkAuditClassifier {
    /**
     * STORAGE_MECHANISM counts as both kinds, so isRedstone and isStorage are both true for it.
     */
    public enum Category {
        REDSTONE,
        STORAGE,
        STORAGE_MECHANISM;

        public boolean isRedstone() {
            return this == REDSTONE || this == STORAGE_MECHANISM;
        }

        public boolean isStorage() {
            return this == STORAGE || this == STORAGE_MECHANISM;
        }
    }

    private static final Set<String> STORAGE = Set.of(
            "BARREL", "CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "SHULKER_BOX", "HOPPER",
            "DISPENSER", "DROPPER", "CRAFTER", "FURNACE", "BLAST_FURNACE", "SMOKER",
            "BREWING_STAND", "CHISELED_BOOKSHELF", "DECORATED_POT", "JUKEBOX");

    /**
     * HOPPER, DISPENSER, DROPPER, CRAFTER and TRAPPED_CHEST also appear in STORAGE, which is what
     * makes them STORAGE_MECHANISM.
     */
    private static final Set<String> REDSTONE = Set.of(
            "REDSTONE_WIRE", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH", "REDSTONE_BLOCK", "REDSTONE_LAMP",
            "REPEATER", "COMPARATOR", "OBSERVER", "PISTON", "STICKY_PISTON", "PISTON_HEAD",
            "MOVING_PISTON", "LEVER", "TRIPWIRE", "TRIPWIRE_HOOK", "DAYLIGHT_DETECTOR",
            "TARGET", "SCULK_SENSOR", "CALIBRATED_SCULK_SENSOR", "TNT", "RAIL", "POWERED_RAIL",
            "DETECTOR_RAIL", "ACTIVATOR_RAIL", "NOTE_BLOCK", "LECTERN", "LIGHTNING_ROD", "BELL",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "COPPER_BULB",
            "HOPPER", "DISPENSER", "DROPPER", "CRAFTER", "TRAPPED_CHEST");

    private ChunkAuditClassifier() {
    }

    public static Category classify(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return null;
        }
        // Uppercasing with the root locale lets a name such as "chest" match the uppercase sets
        // whatever the default locale is.
        String name = materialName.toUpperCase(Locale.ROOT);
        // The suffix rule catches prefixed names such as RED_SHULKER_BOX, while plain SHULKER_BOX
        // comes from the set.
        boolean storage = STORAGE.contains(name) || name.endsWith("_SHULKER_BOX");
        // "_DOOR" does not match trapdoors because a letter, not an underscore, precedes DOOR, so
        // "_TRAPDOOR" needs its own rule; "_COPPER_BULB" covers prefixed bulbs beside the plain
        // COPPER_BULB in the set.
        boolean redstone = REDSTONE.contains(name)
                || name.endsWith("_BUTTON")
                || name.endsWith("_PRESSURE_PLATE")
                || name.endsWith("_DOOR")
                || name.endsWith("_TRAPDOOR")
                || name.endsWith("_FENCE_GATE")
                || name.endsWith("_COPPER_BULB");
        // The combined case is checked first so that a name found in both groups is not reported
        // as storage only.
        if (storage && redstone) {
            return Category.STORAGE_MECHANISM;
        }
        if (storage) {
            return Category.STORAGE;
        }
        if (redstone) {
            return Category.REDSTONE;
        }
        return null;
    }
}
