/*
 * Classifies item stacks as tracked stackable or tracked unique according to plugin configuration,
 * lists the items inside a bundle, and reduces an item to a SHA-256 content fingerprint. reload
 * copies every setting from the plugin config into fields, and the constructor calls it, so
 * classification reflects the config as of the last reload. Material lists are parsed leniently.
 * The fingerprint ignores stack size and this plugin's identity keys, so equal items hash alike
 * whether or not they carry an identity.
 */
package org.lordavo.antidupe.item;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemFingerprinter {
    private final JavaPlugin plugin;
    private boolean protectAllItems = true;
    private Set<Material> trackedStackables = EnumSet.noneOf(Material.class);
    private Set<Material> trackedUnique = EnumSet.noneOf(Material.class);
    private Set<Material> forceUniqueMaterials = EnumSet.noneOf(Material.class);
    private boolean bundleAccountingEnabled = true;
    private boolean recursiveBundleContentCheck = true;

    public ItemFingerprinter(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        FileConfiguration config = plugin.getConfig();
        protectAllItems = config.getBoolean("protect-all-items", true);
        trackedStackables = parse(config.getStringList("tracked-stackables"));
        trackedUnique = parse(config.getStringList("tracked-unique-materials"));
        forceUniqueMaterials = parse(config.getStringList(
                "advanced-transfer-protection.identity-integrity.force-unique-materials"));
        // Bundle accounting needs both the handler switch and the include-contained-items switch;
        // either one false makes bundleContents return an empty list.
        bundleAccountingEnabled = config.getBoolean("transaction-handlers.bundles.enabled", true)
                && config.getBoolean("transaction-handlers.bundles.include-contained-items-in-accounting", true);
        recursiveBundleContentCheck = config.getBoolean("transaction-handlers.bundles.recursive-content-check", true);
    }
    public boolean isTrackedStackable(ItemStack item) {
        if (!isRealItem(item)) return false;
        // Force-unique materials are refused here and accepted by isTrackedUnique, which overrides
        // both the lists and the stack size.
        if (forceUniqueMaterials.contains(item.getType())) return false;
        // With protect-all-items on, the material lists are ignored and stack size decides, e.g. a
        // max of 64 is tracked and a max of 1 is not.
        if (protectAllItems) return item.getMaxStackSize() > 1;
        return trackedStackables.contains(item.getType());
    }

    public boolean isTrackedUnique(ItemStack item) {
        if (!isRealItem(item)) return false;
        if (forceUniqueMaterials.contains(item.getType())) return true;
        if (protectAllItems) return item.getMaxStackSize() <= 1;
        // Without protect-all-items, an item whose max stack size is 1 still counts as unique even
        // when its material is not listed.
        return trackedUnique.contains(item.getType()) || item.getMaxStackSize() <= 1;
    }

    public boolean bundleAccountingEnabled() { return bundleAccountingEnabled; }
    /**
     * Only exposes the flag; bundleContents itself reads a single level of nesting.
     */
    public boolean recursiveBundleContentCheck() { return recursiveBundleContentCheck; }
    public List<ItemStack> bundleContents(ItemStack item) {
        // Returns an immutable empty list when accounting is off, or when the item is null or air.
        if (!bundleAccountingEnabled || item == null || item.getType().isAir()) return List.of();
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof BundleMeta bundle) || !bundle.hasItems()) return List.of();
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack nested : bundle.getItems()) {
            // Null, air and zero-amount entries are skipped. Each kept entry is cloned, so callers
            // cannot change the bundle's items through the returned list.
            if (nested != null && !nested.getType().isAir() && nested.getAmount() > 0) {
                contents.add(nested.clone());
            }
        }
        return List.copyOf(contents);
    }

    public boolean protectsAllItems() {
        return protectAllItems;
    }

    private boolean isRealItem(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getAmount() > 0;
    }

    public String fingerprint(ItemStack original, NamespacedKey uniqueKey) {
        try {
            ItemStack copy = original.clone();
            // Forcing the amount to 1 makes a stack of 5 and a stack of 64 of the same item
            // produce the same fingerprint.
            copy.setAmount(1);
            ItemMeta meta = copy.getItemMeta();
            if (meta != null) {
                PersistentDataContainer container = meta.getPersistentDataContainer();
                // Removes the identity keys so that stamping or re-signing an item does not change
                // its fingerprint. uniqueKey comes from the caller; the other three keys are fixed
                // under this plugin's namespace.
                container.remove(uniqueKey);
                container.remove(new NamespacedKey(plugin, "unique_item_signature"));
                container.remove(new NamespacedKey(plugin, "unique_item_version"));
                container.remove(new NamespacedKey(plugin, "unique_item_issuer"));
                // Meta edits take effect only once written back, because getItemMeta hands out a
                // copy.
                copy.setItemMeta(meta);
            }
            byte[] bytes = copy.serializeAsBytes();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception exception) {
            // Fallback on any failure: the material key plus the meta hash code, or 0 without
            // meta. The key contains ':', which URL-safe Base64 never produces, so this string
            // never equals a normal digest.
            ItemMeta meta = original.getItemMeta();
            return original.getType().getKey() + ":" + (meta == null ? 0 : meta.hashCode());
        }
    }

    private Set<Material> parse(List<String> names) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material == null) {
                // Unknown names are logged and skipped, so one bad entry does not discard the rest
                // of the list.
                plugin.getLogger().warning("Unknown material in config: " + name);
                continue;
            }
            result.add(material);
        }
        return result;
    }
}
