package org.lordavo.antidupe.scan;

import java.util.UUID;

import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Names the storage behind an inventory, so that one container reached as an open view and as a
 * block, or through either half of a double chest, counts once. Player inventories, ender chests
 * and holder-less inventories keep the caller's fallback key.
 */
public final class InventoryStorageIdentity {
    private InventoryStorageIdentity() {
    }

    /** The same key the synchronous chunk path builds for a block container. */
    static String blockKey(UUID worldUid, int x, int y, int z) {
        return "block:" + worldUid + ":" + x + ":" + y + ":" + z;
    }

    public static String resolve(Inventory inventory, String fallbackLocationKey) {
        if (inventory == null) {
            return fallbackLocationKey;
        }
        try {
            InventoryHolder holder = inventory.getHolder();
            // A double chest is named by its left half, whichever half or view reached it.
            if (holder instanceof DoubleChest doubleChest) {
                holder = doubleChest.getLeftSide();
            }
            if (holder instanceof BlockState state) {
                return blockKey(state.getWorld().getUID(), state.getX(), state.getY(), state.getZ());
            }
            if (holder instanceof Entity entity && !(holder instanceof Player)) {
                return "entity:" + entity.getUniqueId();
            }
        } catch (RuntimeException ignored) {
            // The holder lookup failed; the fallback key is kept.
        }
        return fallbackLocationKey;
    }
}
