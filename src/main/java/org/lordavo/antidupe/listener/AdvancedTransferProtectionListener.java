/*
 * Watches two routes for item copying that bypass normal inventory handling: monitored plugin
 * commands and plugin-managed storage opened as an inventory view. For a monitored command,
 * onCommand snapshots the storage of every audited online player, captures rollbacks, has
 * AuditService verify global conservation after a grace delay, and queues a UUID crosscheck a tick
 * later. For storage, onVaultOpen identifies the inventory through storageIdentity, reports growth
 * against the last saved closed state and records a VaultSession per player. onVaultClose takes
 * that session back out, schedules an open/close conservation check and saves the closed totals a
 * few ticks later.
 */
package org.lordavo.antidupe.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.audit.InventorySnapshot;
import org.lordavo.antidupe.compatibility.InventoryTrust;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.rollback.InventoryRollbackService;
import org.lordavo.antidupe.scan.CrossInventoryScanner;

public final class AdvancedTransferProtectionListener implements Listener {
    private final AntiDupePlugin plugin;
    private final AuditService audits;
    private final CrossInventoryScanner scanner;
    private final Database database;
    private final InventoryRollbackService rollbacks;
    /**
     * Holds at most one open storage session per player UUID; a second open before a close
     * overwrites the first, and any close by that player removes it.
     */
    private final Map<UUID, VaultSession> vaultSessions = new HashMap<>();

    public AdvancedTransferProtectionListener(AntiDupePlugin plugin, AuditService audits, CrossInventoryScanner scanner, Database database, InventoryRollbackService rollbacks) {
        this.plugin = plugin;
        this.audits = audits;
        this.scanner = scanner;
        this.database = database;
        this.rollbacks = rollbacks;
    }

    /**
     * LOWEST priority makes the before snapshot run ahead of later listeners and the command
     * itself, so a command cancelled afterwards by another listener is still snapshotted and
     * verified.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfig().getBoolean("advanced-transfer-protection.command-transfers.enabled", true)) return;
        // For example "/Eco:Pay bob 5" yields "eco:pay", normalized to "pay"; a blank message
        // yields "" and is skipped.
        String label = rootLabel(event.getMessage());
        if (label.isEmpty() || !shouldMonitorCommand(label)) return;
        Player actor = event.getPlayer();
        if (!audits.scansWorld(actor)) return;
        Plugin owner = commandOwner(label);
        String ownerName = owner == null ? "unknown" : owner.getName();
        // Trusted commands skip the snapshot and rollback capture but still get the delayed UUID
        // crosscheck.
        if (isExplicitlyTrustedCommand(ownerName, label)) {
            plugin.consoleLog().high("Skipping global conservation for explicitly trusted command /" + label + " from " + ownerName + ".");
            scheduleOnlineUniqueCrosscheck("explicitly trusted command /" + label);
            return;
        }
        List<AuditService.OwnedInventory> owned = onlineStorageScope();
        List<Inventory> inventories = owned.stream().map(AuditService.OwnedInventory::inventory).toList();
        // The snapshot is taken before rollbacks are captured, and the same owned list is handed
        // to the later verification so both sides cover identical inventories.
        InventorySnapshot before = audits.snapshot(inventories);
        if (plugin.getConfig().getBoolean("advanced-transfer-protection.command-transfers.capture-rollbacks-for-online-players", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) rollbacks.capture(online, "before monitored command /" + label, false);
        } else {
            rollbacks.capture(actor, "before monitored command /" + label, false);
        }
        // At least one tick even if configured as 0 or negative; defaults to 4.
        int grace = Math.max(1, plugin.getConfig().getInt("advanced-transfer-protection.command-transfers.grace-delay-ticks", 4));
        String reason = "custom command transfer /" + label + " owner=" + ownerName;
        audits.verifyGlobalTransferLater(actor, owned, before, reason, grace);
        scheduleOnlineUniqueCrosscheck(reason);
    }

    /**
     * MONITOR priority sees the open after other plugins have decided on it, and cancelled opens
     * are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVaultOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!audits.scansWorld(player)) return;
        if (!plugin.getConfig().getBoolean("advanced-transfer-protection.plugin-managed-storage.enabled", true)) return;
        Inventory top = event.getView().getTopInventory();
        if (InventoryTrust.isExemptCustomInventory(plugin, top)) return;
        StorageIdentity identity = storageIdentity(player, top, event.getView().getTitle());
        if (identity == null) return;

        List<Inventory> scope = List.of(player.getInventory(), top);
        // The cursor item is part of the baseline so an item held mid-transfer is not counted as
        // created or lost.
        InventorySnapshot sessionBefore = audits.snapshot(scope, player.getItemOnCursor());
        String storageKey = identity.storageKey();
        // Only storage with a previously saved closed state is compared; the first open of a key
        // has nothing to compare against.
        if (database.hasVirtualStorageState(storageKey)) {
            Map<String, Integer> previous = database.loadVirtualStorageState(storageKey);
            String action = plugin.getConfig().getString("advanced-transfer-protection.plugin-managed-storage.closed-state-increase-action", "audit");
            // A missing value falls back to audit; any action other than ignore or quarantine
            // reports without enforcement.
            if (action == null) action = "audit";
            boolean ignore = action.equalsIgnoreCase("ignore");
            boolean enforce = action.equalsIgnoreCase("quarantine");
            if (!ignore) {
                audits.reportVirtualStorageIncrease(player, top, previous, "plugin-managed storage reopened: " + identity.pluginName() + " / " + identity.title(), enforce);
            }
        }

        audits.auditUniqueItems(player, scope, "plugin-managed storage open audit: " + identity.pluginName());
        database.recordVirtualStorageEvent(storageKey, player.getUniqueId(), player.getName(), identity.pluginName(), identity.title(), "OPEN size=" + top.getSize());
        vaultSessions.put(player.getUniqueId(), new VaultSession(identity, top, sessionBefore));
        if (plugin.getConfig().getBoolean("advanced-transfer-protection.plugin-managed-storage.crosscheck-on-open", true)) {
            scanner.queueScan(CrossInventoryScanner.Scope.ONLINE_STORAGE, "plugin-managed storage open crosscheck");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVaultClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Removing first means each session is verified and saved at most once; closes with no
        // session return immediately.
        VaultSession session = vaultSessions.remove(player.getUniqueId());
        if (session == null) return;
        List<Inventory> scope = List.of(player.getInventory(), session.inventory());
        if (plugin.getConfig().getBoolean("advanced-transfer-protection.plugin-managed-storage.verify-open-close-conservation", true)) {
            audits.verifyLater(player, scope, session.before(), "plugin-managed storage open/close conservation: " + session.identity().pluginName());
        }
        // At least one tick, default 3, giving the storage plugin time to write its own state
        // before contents are read.
        int saveDelay = Math.max(1, plugin.getConfig().getInt("advanced-transfer-protection.plugin-managed-storage.state-save-delay-ticks", 3));
        // Persist the closed contents after the owning plugin has had time to save them.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only the storage inventory is snapshotted, and these totals become the baseline the
            // next open of the same key is compared to.
            InventorySnapshot current = audits.snapshot(List.of(session.inventory()));
            database.saveVirtualStorageState(session.identity().storageKey(), player.getUniqueId(), session.identity().pluginName(), session.identity().title(), current.totals());
            database.recordVirtualStorageEvent(session.identity().storageKey(), player.getUniqueId(), player.getName(), session.identity().pluginName(), session.identity().title(), "CLOSE fingerprints=" + current.totals().size());
        }, saveDelay);
    }

    private void scheduleOnlineUniqueCrosscheck(String reason) {
        // One tick past the command grace delay; with the default of 4 the scan is queued after 5
        // ticks.
        int delay = Math.max(1, plugin.getConfig().getInt("advanced-transfer-protection.command-transfers.grace-delay-ticks", 4)) + 1;
        Bukkit.getScheduler().runTaskLater(plugin, () -> scanner.queueScan(CrossInventoryScanner.Scope.ONLINE_STORAGE, reason + " UUID crosscheck"), delay);
    }

    /**
     * Players failing scansWorld contribute nothing; ender chests and open top inventories are
     * included unless disabled, and exempt custom inventories are dropped.
     */
    private List<AuditService.OwnedInventory> onlineStorageScope() {
        List<AuditService.OwnedInventory> result = new ArrayList<>();
        boolean ender = plugin.getConfig().getBoolean("advanced-transfer-protection.command-transfers.include-ender-chests", true);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!audits.scansWorld(player)) continue;
            result.add(new AuditService.OwnedInventory(player.getInventory(), player, "player inventory: " + player.getName()));
            if (ender) result.add(new AuditService.OwnedInventory(player.getEnderChest(), player, "ender chest: " + player.getName()));
            if (plugin.getConfig().getBoolean("advanced-transfer-protection.command-transfers.include-open-inventories", true)) {
                Inventory top = player.getOpenInventory().getTopInventory();
                if (top != null && !InventoryTrust.isExemptCustomInventory(plugin, top)) {
                    result.add(new AuditService.OwnedInventory(top, player, "open inventory: " + player.getName() + " / " + top.getType()));
                }
            }
        }
        return result;
    }

    private boolean shouldMonitorCommand(String label) {
        // In this mode any label owned by a plugin counts, while commands with no plugin owner are
        // never monitored.
        if (plugin.getConfig().getBoolean("advanced-transfer-protection.command-transfers.monitor-all-plugin-commands", false)) {
            return commandOwner(label) != null;
        }
        // Configured labels are normalized too, so an entry "eco:pay" matches the typed label
        // "pay".
        for (String configured : plugin.getConfig().getStringList("advanced-transfer-protection.command-transfers.monitored-labels")) {
            if (label.equalsIgnoreCase(normalizeLabel(configured))) return true;
        }
        return false;
    }

    /**
     * Both the owning plugin name and the label must be listed; an owner resolved as "unknown"
     * matches only if "unknown" is configured.
     */
    private boolean isExplicitlyTrustedCommand(String pluginName, String label) {
        boolean pluginTrusted = false;
        for (String configured : plugin.getConfig().getStringList("advanced-transfer-protection.command-transfers.explicitly-trusted-command-plugins")) {
            if (pluginName.equalsIgnoreCase(configured == null ? "" : configured.trim())) { pluginTrusted = true; break; }
        }
        if (!pluginTrusted) return false;
        for (String configured : plugin.getConfig().getStringList("advanced-transfer-protection.command-transfers.explicitly-trusted-command-labels")) {
            if (label.equalsIgnoreCase(normalizeLabel(configured))) return true;
        }
        return false;
    }

    private Plugin commandOwner(String label) {
        PluginCommand command = plugin.getServer().getPluginCommand(label);
        return command == null ? null : command.getPlugin();
    }

    /**
     * Returns null for anything not treated as plugin-managed storage, which makes onVaultOpen
     * ignore the inventory.
     */
    private StorageIdentity storageIdentity(Player player, Inventory inventory, String rawTitle) {
        if (InventoryTrust.isExemptCustomInventory(plugin, inventory)) return null;
        InventoryHolder holder = inventory.getHolder();
        // Only inventories not backed by a block or entity can be plugin-managed storage.
        if (holder instanceof BlockState || holder instanceof DoubleChest || holder instanceof Entity || holder instanceof Player) {
            return null;
        }
        String title = ChatColor.stripColor(rawTitle);
        if (title == null) title = rawTitle;
        String lowered = title.toLowerCase(Locale.ROOT);
        boolean titleMatch = false;
        // Matching is a case-insensitive substring test on the colour-stripped title; blank
        // patterns are skipped, so an empty list matches nothing.
        for (String configured : plugin.getConfig().getStringList("advanced-transfer-protection.plugin-managed-storage.title-patterns")) {
            String pattern = configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
            if (!pattern.isEmpty() && lowered.contains(pattern)) { titleMatch = true; break; }
        }
        if (!titleMatch) return null;
        String pluginName = "unknown";
        // getProvidingPlugin throws IllegalArgumentException when the holder class was not loaded
        // by a plugin, leaving the name "unknown"; a null holder also stays "unknown".
        if (holder != null) {
            try {
                pluginName = JavaPlugin.getProvidingPlugin(holder.getClass()).getName();
            } catch (IllegalArgumentException ignored) {
            }
        }
        List<String> configuredPlugins = plugin.getConfig().getStringList("advanced-transfer-protection.plugin-managed-storage.plugins");
        // An empty plugin list accepts storage from any provider.
        if (!configuredPlugins.isEmpty()) {
            boolean allowed = false;
            for (String configured : configuredPlugins) {
                if (pluginName.equalsIgnoreCase(configured == null ? "" : configured.trim())) { allowed = true; break; }
            }
            if (!allowed) return null;
        }
        // Whitespace runs collapse so titles differing only in spacing share a key; for example
        // plugin "Vaults" with title "Vault  #1" gives "vaults:<player uuid>:vault #1", making
        // state per player.
        String keyTitle = lowered.replaceAll("\\s+", " ").trim();
        String storageKey = pluginName.toLowerCase(Locale.ROOT) + ":" + player.getUniqueId() + ":" + keyTitle;
        return new StorageIdentity(pluginName, title, storageKey);
    }

    /**
     * Takes the first whitespace-separated token after an optional leading slash and normalizes
     * it.
     */
    private static String rootLabel(String message) {
        if (message == null) return "";
        String trimmed = message.trim();
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        int space = trimmed.indexOf(' ');
        return normalizeLabel(space >= 0 ? trimmed.substring(0, space) : trimmed);
    }

    // Lower-cases the label and drops any "plugin:" namespace prefix.
    private static String normalizeLabel(String label) {
        if (label == null) return "";
        String value = label.trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(colon + 1) : value;
    }

    /**
     * storageKey ties saved state and events in the database to a provider, player and normalized
     * title.
     */
    private record StorageIdentity(String pluginName, String title, String storageKey) {}
    /**
     * before holds the player inventory, storage and cursor as captured at open time, which the
     * close check compares against.
     */
    private record VaultSession(StorageIdentity identity, Inventory inventory, InventorySnapshot before) {}
}
