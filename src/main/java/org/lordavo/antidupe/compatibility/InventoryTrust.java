package org.lordavo.antidupe.compatibility;

import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.recovery.RecoveryGUIListener;

/**
 * Tells Anti-Dupe's own chest screens and the screens of trusted plug-ins apart from real storage.
 * An inventory's owner is the plug-in that provides its holder class; it is recorded when the
 * inventory opens and looked up directly for inventories never seen opening.
 */
public final class InventoryTrust {
    /** Owner name by inventory, "" for none. Weak keys let closed screens go. */
    private static final Map<Inventory, String> OWNERS = new WeakHashMap<>();

    private InventoryTrust() {
    }

    public static void observeInventoryOpen(AntiDupePlugin plugin, Inventory inventory) {
        if (inventory != null) {
            OWNERS.put(inventory, owner(inventory));
        }
    }

    /** The recovery screens are the chests whose holders are RecoveryGUIListener's nested classes. */
    public static boolean isAntiDupeOwned(AntiDupePlugin plugin, Inventory inventory) {
        InventoryHolder holder = inventory == null ? null : inventory.getHolder();
        return holder != null && holder.getClass().getEnclosingClass() == RecoveryGUIListener.class;
    }

    /** Returns the owning plug-in's name when trusted plug-in inventories are on and it is listed, else null. */
    public static String trustedExternalPlugin(AntiDupePlugin plugin, Inventory inventory) {
        if (inventory == null
                || !plugin.getConfig().getBoolean("compatibility.external-plugin-inventories.enabled", false)) {
            return null;
        }
        String owner = OWNERS.get(inventory);
        if (owner == null) {
            owner = owner(inventory);
        }
        if (owner.isEmpty()) {
            return null;
        }
        for (String configured : plugin.getConfig().getStringList("compatibility.external-plugin-inventories.trusted-plugins")) {
            if (owner.equalsIgnoreCase(configured == null ? "" : configured.trim())) {
                return owner;
            }
        }
        return null;
    }

    public static boolean isExemptCustomInventory(AntiDupePlugin plugin, Inventory inventory) {
        return isAntiDupeOwned(plugin, inventory) || trustedExternalPlugin(plugin, inventory) != null;
    }

    private static String owner(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder();
        if (holder == null) {
            return "";
        }
        try {
            return JavaPlugin.getProvidingPlugin(holder.getClass()).getName();
        } catch (IllegalArgumentException ignored) {
            // Server and library classes belong to no plug-in.
            return "";
        }
    }
}
