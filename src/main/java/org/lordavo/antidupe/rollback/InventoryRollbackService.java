/*
 * Saves a player's main inventory, armor, offhand and ender chest as a database snapshot, and
 * later writes a stored snapshot back onto an online player. capture flattens the slots with
 * combinedContents and passes them to Database.saveInventorySnapshot, recording each successful
 * capture time in lastSnapshot so that non-forced captures inside the configured cooldown are
 * skipped. restore loads a record and runs its checks, then decodes the record's Base64 payload
 * with deserialize. It splits the payload back into slots with applyCombined and marks the record
 * restored. Both directions rely on the same slot order.
 */
package org.lordavo.antidupe.rollback;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.data.Database;

public final class InventoryRollbackService {
    private final AntiDupePlugin plugin;
    private final Database database;
    /**
     * Maps a player UUID to the wall-clock milliseconds of their last successful capture. It is
     * written only when the database returns a non-negative id, so a failed save does not start
     * the cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastSnapshot = new ConcurrentHashMap<>();

    public InventoryRollbackService(AntiDupePlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("inventory-rollbacks.enabled", true);
    }

    /**
     * Returns the new snapshot id, or -1 when rollbacks are disabled or the cooldown has not
     * passed. force skips only the cooldown, not the enabled check. A negative id from the
     * database is passed through unchanged.
     */
    public long capture(Player player, String reason, boolean force) {
        if (!enabled()) return -1L;
        // A negative setting is clamped to 0 and then converted from seconds to milliseconds. With
        // the default of 5 this gives 5000 ms, so an unforced capture 3000 ms after the previous
        // one returns -1.
        long cooldown = Math.max(0L, plugin.getConfig().getLong("inventory-rollbacks.snapshot-cooldown-seconds", 5L)) * 1000L;
        long now = System.currentTimeMillis();
        Long previous = lastSnapshot.get(player.getUniqueId());
        if (!force && previous != null && now - previous < cooldown) return -1L;
        ItemStack[] contents = combinedContents(player);
        long id = database.saveInventorySnapshot(player.getUniqueId(), player.getName(),
                plugin.getConfig().getString("network.server-id", "server-1"),
                player.getWorld().getName(), reason, contents);
        if (id >= 0) {
            lastSnapshot.put(player.getUniqueId(), now);
            pruneNotice(player);
        }
        return id;
    }

    /**
     * A limit of zero or less is raised to 1, so at least one record is requested.
     */
    public List<Database.SnapshotRecord> recent(UUID player, int limit) {
        return database.recentSnapshots(player, Math.max(1, limit));
    }

    /**
     * The checks run in order: not-found, already-restored, player-offline, wrong-player. On
     * success the message is the target's name; otherwise it is one of those reason keys or
     * restore-failed.
     */
    public RestoreResult restore(long id, Player target, String admin) {
        Database.SnapshotRecord record = database.loadSnapshot(id);
        if (record == null) return new RestoreResult(false, "not-found");
        if (record.restored()) return new RestoreResult(false, "already-restored");
        if (target == null || !target.isOnline()) return new RestoreResult(false, "player-offline");
        // Unless cross-player restore is turned on, a snapshot can only go back to the player it
        // was taken from.
        if (!plugin.getConfig().getBoolean("inventory-rollbacks.allow-cross-player-restore", false)
                && !record.playerUuid().equals(target.getUniqueId())) {
            return new RestoreResult(false, "wrong-player");
        }
        try {
            ItemStack[] all = deserialize(record.inventoryBase64());
            applyCombined(target, all);
            // The record is marked only after the items are applied, so a decode or apply failure
            // leaves the snapshot available for another attempt.
            database.markSnapshotRestored(id, admin);
            return new RestoreResult(true, target.getName());
        } catch (Exception exception) {
            plugin.getLogger().severe("Could not restore inventory rollback #" + id + ": " + exception.getMessage());
            return new RestoreResult(false, "restore-failed");
        }
    }

    /**
     * Only logs the configured retention, clamped to at least 1 day; nothing is deleted here.
     */
    private void pruneNotice(Player player) {
        int retention = Math.max(1, plugin.getConfig().getInt("inventory-rollbacks.retention-days", 14));
        plugin.consoleLog().high("Saved rollback snapshot for " + player.getName() + " (retention=" + retention + " days).");
    }

    /**
     * Each stack is cloned, so the snapshot array does not share item objects with the live
     * inventory.
     */
    private static ItemStack[] combinedContents(Player player) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        ItemStack[] armor = player.getInventory().getArmorContents();
        ItemStack offhand = player.getInventory().getItemInOffHand();
        ItemStack[] ender = player.getEnderChest().getContents();
        // Layout is storage, armor, one offhand slot, then ender chest. For example, 36 + 4 + 1 +
        // 27 gives 68 entries.
        ItemStack[] result = new ItemStack[storage.length + armor.length + 1 + ender.length];
        int i = 0;
        for (ItemStack item : storage) result[i++] = clone(item);
        for (ItemStack item : armor) result[i++] = clone(item);
        result[i++] = clone(offhand);
        for (ItemStack item : ender) result[i++] = clone(item);
        return result;
    }

    /**
     * Splits the flat array using the player's current slot counts, not counts stored with the
     * snapshot. It throws when there are fewer than storage + armor + 1 entries. The ender chest
     * is filled only while entries remain, and its other slots are left null. For example, with 36
     * + 4 + 1 = 41 required entries and 50 supplied, 9 ender slots are filled and the rest are
     * emptied; entries beyond the ender chest size are ignored.
     */
    private static void applyCombined(Player player, ItemStack[] items) {
        int storageSize = player.getInventory().getStorageContents().length;
        int armorSize = player.getInventory().getArmorContents().length;
        int enderSize = player.getEnderChest().getSize();
        if (items.length < storageSize + armorSize + 1) {
            throw new IllegalArgumentException("Snapshot layout is incomplete");
        }
        int i = 0;
        ItemStack[] storage = new ItemStack[storageSize];
        for (int n = 0; n < storage.length; n++) storage[n] = clone(items[i++]);
        ItemStack[] armor = new ItemStack[armorSize];
        for (int n = 0; n < armor.length; n++) armor[n] = clone(items[i++]);
        ItemStack offhand = clone(items[i++]);
        ItemStack[] ender = new ItemStack[enderSize];
        for (int n = 0; n < ender.length && i < items.length; n++) ender[n] = clone(items[i++]);
        // All four areas are replaced together, and the client view is then refreshed with
        // updateInventory.
        player.getInventory().setStorageContents(storage);
        player.getInventory().setArmorContents(armor);
        player.getInventory().setItemInOffHand(offhand);
        player.getEnderChest().setContents(ender);
        player.updateInventory();
    }

    /**
     * Invalid Base64 throws IllegalArgumentException, and a payload that is not an ItemStack array
     * throws ClassCastException. restore catches both and reports them as restore-failed.
     */
    private static ItemStack[] deserialize(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack[]) in.readObject();
        }
    }

    /**
     * Passes empty slots through as null instead of failing on them.
     */
    private static ItemStack clone(ItemStack item) { return item == null ? null : item.clone(); }

    public record RestoreResult(boolean success, String message) {}
}
