/*
 * Keeps item backups and the incidents that group them in recovery.yml, using one in-memory
 * YamlConfiguration that is written back through save() after each change. Creating an incident
 * records who, why and, for a live player, the location, nearby players, a command-history
 * snapshot and a chunk audit. The chunk audit is scanned a slice at a time on later scheduler
 * ticks. Read methods rebuild records from the YAML tree on every call. Restore methods give
 * cloned items to online players and flag entries as restored. Incident and entry creation roll
 * back their id counter and node when saving fails.
 */
package org.lordavo.antidupe.recovery;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.performance.PerformanceGuard;

/**
 * Public methods are synchronized, so allocating an id, writing a node and saving are not
 * interleaved by other callers. The chunk scan runs in scheduler tasks and only reaches the YAML
 * tree through the synchronized persistChunkAudit.
 */
public final class RecoveryService {
    private final AntiDupePlugin plugin;
    private final UniqueItemService uniqueItems;
    /**
     * Null when the two-argument constructor is used; each use checks for null and falls back to
     * an empty command list.
     */
    private final CommandHistoryService commandHistory;
    private final File file;
    /**
     * Replaced as a whole by reload(); all other methods read and mutate this tree in place.
     */
    private YamlConfiguration yaml;

    /**
     * incidentId is -1 when the stored entry has no incident-id, and item is null when the stored
     * item is absent; restoredAt and restoredBy stay null until a restore is saved.
     */
    public record RecoveryEntry(long id, String createdAt, String playerUuid, String playerName, String reason, ItemStack item, boolean restored, String restoredAt, String restoredBy, long incidentId) {}
    public record RestoreResult(boolean success, String message, RecoveryEntry entry) {}

    public record IncidentLocation(String serverId, String worldName, String worldUuid, double x, double y, double z) {}
    public record NearbyPlayer(String uuid, String name, double distance, String gameMode) {}
    public record ChunkAuditFinding(String category, String material, int x, int y, int z, int chunkX, int chunkZ) {}
    /**
     * Mirrors the context.chunk-audit node; status is written as COLLECTING, COMPLETE, PARTIAL,
     * WORLD_UNAVAILABLE or INTERRUPTED by this class.
     */
    public record ChunkAudit(String status, String completedAt, String worldName, String worldUuid, int centerChunkX, int centerChunkZ, int requestedChunks, int scannedChunks, int skippedUnloadedChunks, int failedChunks, int redstoneBlocks, int storageBlocks, boolean truncated, Map<String, Integer> materialCounts, List<ChunkAuditFinding> findings) {}
    /**
     * entryCount, totalItems and restoredEntries are not stored; incidents() computes them from
     * the entries each time it is called.
     */
    public record Incident(long id, String createdAt, String playerUuid, String playerName, String reason, int entryCount, int totalItems, int restoredEntries, IncidentLocation location, List<NearbyPlayer> nearbyPlayers, ChunkAudit chunkAudit, List<CommandHistoryEntry> commandHistory) {}

    public RecoveryService(AntiDupePlugin plugin, UniqueItemService uniqueItems) { this(plugin, uniqueItems, null); }
    /**
     * Calling reload() here means the file is loaded, migrated and written once during
     * construction.
     */
    public RecoveryService(AntiDupePlugin plugin, UniqueItemService uniqueItems, CommandHistoryService commandHistory) { this.plugin = plugin; this.uniqueItems = uniqueItems; this.commandHistory = commandHistory; this.file = new File(plugin.getDataFolder(), "recovery.yml"); reload(); }

    /**
     * The counters are seeded before migration because migrateLegacyEntries allocates incident ids
     * from next-incident-id. Audits still marked COLLECTING have lost their in-memory collector,
     * so they are closed as INTERRUPTED before the save.
     */
    public synchronized void reload() { yaml = YamlConfiguration.loadConfiguration(file); if (!yaml.contains("next-id")) yaml.set("next-id", 1L); if (!yaml.contains("next-incident-id")) yaml.set("next-incident-id", 1L); migrateLegacyEntries(); markInterruptedChunkAudits(); save(); }

    /**
     * This overload has no Player, so it records no location, nearby players or chunk audit. The
     * command history is still captured when that service exists.
     */
    public synchronized long beginIncident(UUID playerUuid, String playerName, String reason) {
        List<CommandHistoryEntry> commands = commandHistory == null ? List.of() : commandHistory.snapshot(playerUuid);
        return beginIncident(playerUuid, playerName, reason, null, List.of(), commands);
    }

    public synchronized long beginIncident(Player player, String reason) {
        // A null player yields an incident with no player-uuid and the name "unknown".
        if (player == null) return beginIncident(null, "unknown", reason);
        // The audit origin is the raw location; investigation-context.enabled only controls
        // captureLocation and captureNearbyPlayers, not the audit.
        Location auditOrigin = player.getLocation();
        IncidentLocation location = captureLocation(player);
        List<NearbyPlayer> nearbyPlayers = captureNearbyPlayers(player);
        List<CommandHistoryEntry> commands = commandHistory == null ? List.of() : commandHistory.snapshot(player.getUniqueId());
        long incidentId = beginIncident(player.getUniqueId(), player.getName(), reason, location, nearbyPlayers, commands);
        // The audit starts only after the incident was saved, because persistChunkAudit refuses to
        // write under a missing incident node.
        if (incidentId >= 0L) startChunkAudit(incidentId, auditOrigin);
        return incidentId;
    }

    /**
     * Shared writer for both public overloads; the caller holds the lock. Null text fields are
     * stored as "unknown", but a null UUID is passed to set() as null, so reads return null for
     * it.
     */
    private long beginIncident(UUID playerUuid, String playerName, String reason, IncidentLocation location, List<NearbyPlayer> nearbyPlayers, List<CommandHistoryEntry> commands) {
        long id = yaml.getLong("next-incident-id", 1L); yaml.set("next-incident-id", id + 1L);
        String path = "incidents." + id;
        yaml.set(path + ".created-at", Instant.now().toString()); yaml.set(path + ".player-uuid", playerUuid == null ? null : playerUuid.toString()); yaml.set(path + ".player-name", playerName == null ? "unknown" : playerName); yaml.set(path + ".reason", reason == null ? "unknown" : reason);
        if (location != null) { yaml.set(path + ".context.server-id", location.serverId()); yaml.set(path + ".context.world-name", location.worldName()); yaml.set(path + ".context.world-uuid", location.worldUuid()); yaml.set(path + ".context.x", location.x()); yaml.set(path + ".context.y", location.y()); yaml.set(path + ".context.z", location.z()); }
        // Records are flattened to ordered maps for YAML. The game-mode key is left out when null,
        // so readNearbyPlayers reads it back as null.
        if (nearbyPlayers != null && !nearbyPlayers.isEmpty()) { List<Map<String, Object>> serialized = new ArrayList<>(); for (NearbyPlayer nearby : nearbyPlayers) { Map<String, Object> row = new LinkedHashMap<>(); row.put("uuid", nearby.uuid()); row.put("name", nearby.name()); row.put("distance", nearby.distance()); if (nearby.gameMode() != null) row.put("game-mode", nearby.gameMode()); serialized.add(row); } yaml.set(path + ".context.nearby-players", serialized); }
        if (commands != null && !commands.isEmpty()) { List<Map<String, Object>> serialized = new ArrayList<>(); for (CommandHistoryEntry command : commands) { Map<String, Object> row = new LinkedHashMap<>(); row.put("executed-at", command.executedAt()); row.put("command", command.command()); row.put("cancelled", command.cancelled()); row.put("redacted", command.redacted()); serialized.add(row); } yaml.set(path + ".context.command-history", serialized); }
        // On a failed save the node is removed and the counter restored, so the id (for example 7)
        // is handed out again by the next call; -1 tells callers nothing was stored.
        if (!save()) { yaml.set(path, null); yaml.set("next-incident-id", id); return -1L; }
        return id;
    }

    /**
     * Each call opens a new incident for a single item; the incident and the entry are saved
     * separately, so a failure on the entry still leaves the incident in the file.
     */
    public synchronized long backup(UUID playerUuid, String playerName, String reason, ItemStack item) { long incidentId = beginIncident(playerUuid, playerName, reason); if (incidentId < 0L) return -1L; return backup(incidentId, playerUuid, playerName, reason, item); }

    public synchronized long backup(long incidentId, UUID playerUuid, String playerName, String reason, ItemStack item) {
        if (incidentId < 0L || item == null) return -1L;
        String incidentPath = "incidents." + incidentId;
        // Rejects ids whose incident node is absent, including an id rolled back by a failed
        // beginIncident.
        if (!yaml.contains(incidentPath)) return -1L;
        long id = yaml.getLong("next-id", 1L); yaml.set("next-id", id + 1L);
        String path = "entries." + id;
        // The stored stack is a clone, so later changes to the caller's stack do not reach the
        // backup.
        yaml.set(path + ".created-at", Instant.now().toString()); yaml.set(path + ".incident-id", incidentId); yaml.set(path + ".player-uuid", playerUuid == null ? null : playerUuid.toString()); yaml.set(path + ".player-name", playerName == null ? "unknown" : playerName); yaml.set(path + ".reason", reason == null ? "unknown" : reason); yaml.set(path + ".item", item.clone()); yaml.set(path + ".restored", false);
        // Same rollback as for incidents; the parent incident is left in place.
        if (!save()) { yaml.set("entries." + id, null); yaml.set("next-id", id); return -1L; }
        return id;
    }

    /**
     * Non-numeric keys under incidents are skipped. An incident with no entry holding an item is
     * left out, so a freshly begun incident only appears once a backup succeeds. Results are
     * ordered newest id first.
     */
    public synchronized List<Incident> incidents() {
        ConfigurationSection section = yaml.getConfigurationSection("incidents"); if (section == null) return List.of(); List<Incident> result = new ArrayList<>();
        // totalItems sums stack amounts: entries of 64 and 16 give totalItems 80 with entryCount
        // 2. Each incident rescans every entry through entriesForIncident, so the cost grows with
        // incidents times entries.
        for (String key : section.getKeys(false)) { try { long id = Long.parseLong(key); String path = "incidents." + id; List<RecoveryEntry> entries = entriesForIncident(id); if (entries.isEmpty()) continue; int totalItems = entries.stream().filter(entry -> entry.item() != null).mapToInt(entry -> entry.item().getAmount()).sum(); int restored = (int) entries.stream().filter(RecoveryEntry::restored).count(); result.add(new Incident(id, yaml.getString(path + ".created-at", "unknown"), yaml.getString(path + ".player-uuid"), yaml.getString(path + ".player-name", "unknown"), yaml.getString(path + ".reason", "unknown"), entries.size(), totalItems, restored, readLocation(path), readNearbyPlayers(path), readChunkAudit(path), readCommandHistory(path))); } catch (NumberFormatException ignored) {} }
        result.sort(Comparator.comparingLong(Incident::id).reversed()); return result;
    }

    public synchronized List<RecoveryEntry> entriesForIncident(long incidentId) {
        ConfigurationSection entries = yaml.getConfigurationSection("entries"); if (entries == null) return List.of(); List<RecoveryEntry> result = new ArrayList<>();
        // Entries whose item is null are excluded here, and so from every incident count and
        // restore that builds on this method.
        for (String key : entries.getKeys(false)) { try { RecoveryEntry entry = read(Long.parseLong(key)); if (entry != null && entry.incidentId() == incidentId && entry.item() != null) result.add(entry); } catch (NumberFormatException ignored) {} }
        // Ascending id order, so items are restored in the order they were backed up.
        result.sort(Comparator.comparingLong(RecoveryEntry::id)); return result;
    }

    public synchronized List<RecoveryEntry> unrecoveredForIncident(long incidentId) {
        return entriesForIncident(incidentId).stream().filter(e -> !e.restored()).toList();
    }

    /**
     * A blank or null filter returns everything; otherwise the name or stored UUID must match
     * case-insensitively. Unlike the incident views, entries with a null item are kept.
     */
    public synchronized List<RecoveryEntry> recent(int limit, String playerFilter) {
        ConfigurationSection entries = yaml.getConfigurationSection("entries"); if (entries == null) return List.of(); List<RecoveryEntry> results = new ArrayList<>();
        for (String key : entries.getKeys(false)) { try { RecoveryEntry entry = read(Long.parseLong(key)); if (entry == null) continue; if (playerFilter != null && !playerFilter.isBlank()) { boolean match = entry.playerName() != null && entry.playerName().equalsIgnoreCase(playerFilter); match |= entry.playerUuid() != null && entry.playerUuid().equalsIgnoreCase(playerFilter); if (!match) continue; } results.add(entry); } catch (NumberFormatException ignored) {} }
        // A limit below 1 still returns one entry: limit 0 behaves as limit 1.
        results.sort(Comparator.comparingLong(RecoveryEntry::id).reversed()); return results.stream().limit(Math.max(1, limit)).toList();
    }

    /**
     * Only players who were the subject of at least one incident are kept; players seen only
     * nearby are dropped.
     */
    public synchronized List<RecoveryPlayer> players() { List<RecoveryPlayer> result = profiles().stream().filter(profile -> profile.incidentCount() > 0).collect(Collectors.toCollection(ArrayList::new)); result.sort(Comparator.comparing(RecoveryPlayer::name, String.CASE_INSENSITIVE_ORDER)); return result; }

    public synchronized List<RecoveryPlayer> profiles() { return summarizeProfiles(incidents()); }

    /**
     * Profiles are keyed by lower-cased UUID, so case variants of one UUID merge. The stored name
     * is the last non-null name met in the order the incidents are passed. A player who is the
     * subject of one incident and nearby in another counts in both totals.
     */
    static List<RecoveryPlayer> summarizeProfiles(List<Incident> incidents) {
        Map<String, ProfileCounts> profiles = new LinkedHashMap<>();
        for (Incident incident : incidents) {
            if (incident.playerUuid() != null && !incident.playerUuid().isBlank()) { String key = incident.playerUuid().toLowerCase(Locale.ROOT); ProfileCounts counts = profiles.computeIfAbsent(key, ignored -> new ProfileCounts(incident.playerName(), incident.playerUuid())); if (incident.playerName() != null) counts.name = incident.playerName(); counts.subjectIncidents++; }
            // Nearby rows with a blank or missing UUID cannot be keyed and are ignored.
            for (NearbyPlayer nearby : incident.nearbyPlayers()) { if (nearby.uuid() == null || nearby.uuid().isBlank()) continue; String key = nearby.uuid().toLowerCase(Locale.ROOT); ProfileCounts counts = profiles.computeIfAbsent(key, ignored -> new ProfileCounts(nearby.name(), nearby.uuid())); if (nearby.name() != null) counts.name = nearby.name(); counts.nearbyIncidents++; }
        }
        return profiles.values().stream().map(counts -> new RecoveryPlayer(counts.name, counts.uuid, counts.subjectIncidents, counts.nearbyIncidents)).sorted(Comparator.comparing(RecoveryPlayer::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Matches UUID or name case-insensitively; when several profiles share a name, the first in
     * name order wins. uuid() and name() are never null here, because keys come from non-blank
     * UUIDs and ProfileCounts substitutes "unknown".
     */
    public synchronized RecoveryPlayer profile(String playerInput) { if (playerInput == null || playerInput.isBlank()) return null; return profiles().stream().filter(profile -> profile.uuid().equalsIgnoreCase(playerInput) || profile.name().equalsIgnoreCase(playerInput)).findFirst().orElse(null); }

    public synchronized List<Incident> relatedIncidents(String playerUuid) { return relatedIncidents(incidents(), playerUuid); }

    /**
     * An incident counts when the UUID is its subject or appears among its nearby players; the
     * input order is kept, newest first when it comes from incidents().
     */
    static List<Incident> relatedIncidents(List<Incident> incidents, String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) return List.of();
        return incidents.stream().filter(incident -> isSubject(incident, playerUuid) || incident.nearbyPlayers().stream().anyMatch(nearby -> nearby.uuid() != null && nearby.uuid().equalsIgnoreCase(playerUuid))).toList();
    }

    public static boolean isSubject(Incident incident, String playerUuid) { return incident != null && playerUuid != null && incident.playerUuid() != null && incident.playerUuid().equalsIgnoreCase(playerUuid); }

    public record RecoveryPlayer(String name, String uuid, int incidentCount, int nearbyIncidentCount) {}
    /**
     * message holds a failure code, or the target player's name on success.
     */
    public record RestoreAllResult(boolean success, int restoredEntries, int failedEntries, String message) {}

    /**
     * Selects by the UUID stored on each entry, across all incidents, keeping only unrestored
     * entries that still hold an item, in ascending id order.
     */
    public synchronized List<RecoveryEntry> unrecoveredForPlayer(String playerUuid) { if (playerUuid == null || playerUuid.isBlank()) return List.of(); ConfigurationSection entries = yaml.getConfigurationSection("entries"); if (entries == null) return List.of(); List<RecoveryEntry> result = new ArrayList<>(); for (String key : entries.getKeys(false)) { try { RecoveryEntry entry = read(Long.parseLong(key)); if (entry != null && !entry.restored() && entry.item() != null && playerUuid.equalsIgnoreCase(entry.playerUuid())) result.add(entry); } catch (NumberFormatException ignored) {} } result.sort(Comparator.comparingLong(RecoveryEntry::id)); return result; }

    /**
     * Only the incident's own subject can receive the items, and only while online. Unlike
     * restore(), there is no way to name another target.
     */
    public synchronized RestoreAllResult restoreAllForIncident(long incidentId, String adminName) {
        Incident incident = findIncident(incidentId);
        if (incident == null) return new RestoreAllResult(false, 0, 0, "not-found");
        // An incident without a subject UUID, such as one begun with a null player, cannot be
        // restored in bulk.
        if (incident.playerUuid() == null) return new RestoreAllResult(false, 0, 0, "invalid-uuid");
        Player target;
        // A malformed UUID string in the file is reported as invalid-uuid instead of throwing.
        try { target = Bukkit.getPlayer(UUID.fromString(incident.playerUuid())); } catch (IllegalArgumentException exception) { return new RestoreAllResult(false, 0, 0, "invalid-uuid"); }
        if (target == null) return new RestoreAllResult(false, 0, 0, "player-offline");
        List<RecoveryEntry> entries = unrecoveredForIncident(incidentId);
        if (entries.isEmpty()) return new RestoreAllResult(false, 0, 0, "nothing-to-restore");
        // Each entry is handed out and flagged in memory, and one save follows the loop. A failed
        // save reports every entry as failed.
        for (RecoveryEntry entry : entries) { addToPlayer(target, entry.item()); markRestored(entry.id(), adminName, target); }
        if (!save()) return new RestoreAllResult(false, 0, entries.size(), "save-failed");
        return new RestoreAllResult(true, entries.size(), 0, target.getName());
    }

    /**
     * Same flow as restoreAllForIncident, but across every incident of the player; a blank UUID
     * reports not-found.
     */
    public synchronized RestoreAllResult restoreAllForPlayer(String playerUuid, String adminName) { if (playerUuid == null || playerUuid.isBlank()) return new RestoreAllResult(false, 0, 0, "not-found"); Player target; try { target = Bukkit.getPlayer(UUID.fromString(playerUuid)); } catch (IllegalArgumentException exception) { return new RestoreAllResult(false, 0, 0, "invalid-uuid"); } if (target == null) return new RestoreAllResult(false, 0, 0, "player-offline"); List<RecoveryEntry> entries = unrecoveredForPlayer(playerUuid); if (entries.isEmpty()) return new RestoreAllResult(false, 0, 0, "nothing-to-restore"); for (RecoveryEntry entry : entries) { addToPlayer(target, entry.item()); markRestored(entry.id(), adminName, target); } if (!save()) return new RestoreAllResult(false, 0, entries.size(), "save-failed"); return new RestoreAllResult(true, entries.size(), 0, target.getName()); }

    /**
     * The clone keeps the stored stack unchanged and is passed to uniqueItems.prepareRestoredItem
     * before insertion. Whatever addItem returns as not fitting is dropped at the player's feet:
     * 64 items with room for 40 drop 24.
     */
    private void addToPlayer(Player target, ItemStack item) { ItemStack restored = item.clone(); uniqueItems.prepareRestoredItem(restored); Map<Integer, ItemStack> leftovers = target.getInventory().addItem(restored); for (ItemStack leftover : leftovers.values()) target.getWorld().dropItemNaturally(target.getLocation(), leftover); }

    /**
     * Changes memory only; each caller saves afterwards.
     */
    private void markRestored(long id, String adminName, Player target) { String path = "entries." + id; yaml.set(path + ".restored", true); yaml.set(path + ".restored-at", Instant.now().toString()); yaml.set(path + ".restored-by", adminName); yaml.set(path + ".restored-to", target.getUniqueId().toString()); }

    /**
     * Returns null when the entry node is absent; missing text fields read as "unknown".
     */
    public synchronized RecoveryEntry read(long id) { String path = "entries." + id; if (!yaml.contains(path)) return null; return new RecoveryEntry(id, yaml.getString(path + ".created-at", "unknown"), yaml.getString(path + ".player-uuid"), yaml.getString(path + ".player-name", "unknown"), yaml.getString(path + ".reason", "unknown"), yaml.getItemStack(path + ".item"), yaml.getBoolean(path + ".restored", false), yaml.getString(path + ".restored-at"), yaml.getString(path + ".restored-by"), yaml.getLong(path + ".incident-id", -1L)); }

    /**
     * Checks run before anything is handed out: missing, already restored and itemless entries are
     * refused.
     */
    public synchronized RestoreResult restore(long id, String targetInput, String adminName) {
        RecoveryEntry entry = read(id); if (entry == null) return new RestoreResult(false, "not-found", null); if (entry.restored()) return new RestoreResult(false, "already-restored", entry); if (entry.item() == null) return new RestoreResult(false, "missing-item", entry);
        // Target order is an exact online name given by the admin, then the stored UUID, then the
        // stored name. A malformed stored UUID is ignored so the name fallback can still apply.
        Player target = null; if (targetInput != null && !targetInput.isBlank()) target = Bukkit.getPlayerExact(targetInput); if (target == null && entry.playerUuid() != null) try { target = Bukkit.getPlayer(UUID.fromString(entry.playerUuid())); } catch (IllegalArgumentException ignored) {} if (target == null && entry.playerName() != null) target = Bukkit.getPlayerExact(entry.playerName()); if (target == null) return new RestoreResult(false, "player-offline", entry);
        ItemStack restored = entry.item().clone(); uniqueItems.prepareRestoredItem(restored); Map<Integer, ItemStack> leftovers = target.getInventory().addItem(restored); for (ItemStack leftover : leftovers.values()) target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        yaml.set("entries." + id + ".restored", true); yaml.set("entries." + id + ".restored-at", Instant.now().toString()); yaml.set("entries." + id + ".restored-by", adminName); yaml.set("entries." + id + ".restored-to", target.getUniqueId().toString());
        // On success the message is the target's name, and the entry is read again so it carries
        // the new restored fields.
        if (!save()) return new RestoreResult(false, "save-failed", entry); return new RestoreResult(true, target.getName(), read(id));
    }

    /**
     * Goes through incidents(), so an incident with no item entries is reported as not-found by
     * the bulk restore.
     */
    private Incident findIncident(long id) { for (Incident incident : incidents()) if (incident.id() == id) return incident; return null; }

    /**
     * Returns null when investigation context is disabled. The server id defaults to "server-1",
     * and a location without a world is stored as "unknown" with no world UUID.
     */
    private IncidentLocation captureLocation(Player player) { if (!plugin.getConfig().getBoolean("investigation-context.enabled", true)) return null; Location location = player.getLocation(); return new IncidentLocation(plugin.getConfig().getString("network.server-id", "server-1"), location.getWorld() == null ? "unknown" : location.getWorld().getName(), location.getWorld() == null ? null : location.getWorld().getUID().toString(), location.getX(), location.getY(), location.getZ()); }

    /**
     * Radius and maximum are clamped at zero, and either being zero disables capture. Filtering
     * compares squared distances; with radius 32 the bound is 1024, so a player 30 blocks away
     * (900) is kept. Only players in the subject's world are considered, and the nearest come
     * first up to the maximum.
     */
    private List<NearbyPlayer> captureNearbyPlayers(Player subject) { if (!plugin.getConfig().getBoolean("investigation-context.enabled", true)) return List.of(); double radius = Math.max(0.0D, plugin.getConfig().getDouble("investigation-context.nearby-player-radius-blocks", 32.0D)); int maximum = Math.max(0, plugin.getConfig().getInt("investigation-context.maximum-nearby-players", 20)); if (radius <= 0.0D || maximum == 0) return List.of(); boolean includeGameMode = plugin.getConfig().getBoolean("investigation-context.include-game-mode", true); Location origin = subject.getLocation(); double radiusSquared = radius * radius; return subject.getWorld().getPlayers().stream().filter(candidate -> candidate != subject).filter(candidate -> candidate.getLocation().distanceSquared(origin) <= radiusSquared).map(candidate -> new NearbyPlayer(candidate.getUniqueId().toString(), candidate.getName(), candidate.getLocation().distance(origin), includeGameMode ? candidate.getGameMode().name() : null)).sorted(Comparator.comparingDouble(NearbyPlayer::distance)).limit(maximum).toList(); }

    /**
     * A context counts as present only when world-name exists; missing coordinates read as 0.
     */
    private IncidentLocation readLocation(String incidentPath) { String path = incidentPath + ".context"; if (!yaml.contains(path + ".world-name")) return null; return new IncidentLocation(yaml.getString(path + ".server-id", "unknown"), yaml.getString(path + ".world-name", "unknown"), yaml.getString(path + ".world-uuid"), yaml.getDouble(path + ".x"), yaml.getDouble(path + ".y"), yaml.getDouble(path + ".z")); }

    /**
     * Rows are read loosely: a non-numeric distance becomes 0 and a missing game mode stays null.
     * The returned list is unmodifiable.
     */
    private List<NearbyPlayer> readNearbyPlayers(String incidentPath) { List<NearbyPlayer> result = new ArrayList<>(); for (Map<?, ?> row : yaml.getMapList(incidentPath + ".context.nearby-players")) { String uuid = stringValue(row.get("uuid")); String name = stringValue(row.get("name")); Object distanceValue = row.get("distance"); double distance = distanceValue instanceof Number number ? number.doubleValue() : 0.0D; String gameMode = stringValue(row.get("game-mode")); result.add(new NearbyPlayer(uuid, name, distance, gameMode)); } return List.copyOf(result); }

    private List<CommandHistoryEntry> readCommandHistory(String incidentPath) {
        List<CommandHistoryEntry> result = new ArrayList<>();
        for (Map<?, ?> row : yaml.getMapList(incidentPath + ".context.command-history")) {
            // cancelled and redacted go through booleanValue, so a missing value reads as false.
            result.add(new CommandHistoryEntry(stringValue(row.get("executed-at")), stringValue(row.get("command")), booleanValue(row.get("cancelled")), booleanValue(row.get("redacted"))));
        }
        return List.copyOf(result);
    }

    /**
     * Settings are clamped: chunks per tick to 1..9, so 20 becomes 9 and 0 becomes 1, blocks per
     * tick to at least 256, findings to at least 0. COLLECTING is saved before scanning, so a
     * restart mid-scan leaves a status that reload() turns into INTERRUPTED. If that first save
     * fails, no scan is scheduled.
     */
    private void startChunkAudit(long incidentId, Location origin) { if (!plugin.getConfig().getBoolean("chunk-audit.enabled", true) || origin == null || origin.getWorld() == null) return; int chunksPerTick = Math.max(1, Math.min(9, plugin.getConfig().getInt("chunk-audit.chunks-per-tick", 1))); int maximumFindings = Math.max(0, plugin.getConfig().getInt("chunk-audit.maximum-detailed-findings", 512)); int blocksPerTick = Math.max(256, plugin.getConfig().getInt("chunk-audit.maximum-blocks-per-tick", 8192)); double maximumMillisecondsPerTick = plugin.getConfig().getDouble("chunk-audit.maximum-milliseconds-per-tick", 2.5D); boolean loadUnloaded = plugin.getConfig().getBoolean("chunk-audit.load-unloaded-chunks", false); ChunkAuditCollector collector = new ChunkAuditCollector(incidentId, origin, chunksPerTick, maximumFindings, blocksPerTick, maximumMillisecondsPerTick, loadUnloaded); if (!persistChunkAudit(collector, "COLLECTING", null)) return; Bukkit.getScheduler().runTask(plugin, () -> scanNextChunks(collector)); }

    private void scanNextChunks(ChunkAuditCollector collector) {
        // When the guard asks to defer, the whole tick is skipped and retried after at least one
        // tick; the collector is untouched, so scanning resumes where it stopped.
        if (PerformanceGuard.shouldDeferBackgroundWork(plugin)) {
            long retry = Math.max(1L, plugin.getConfig().getLong("performance.lag-control.retry-delay-ticks", 20L));
            Bukkit.getScheduler().runTaskLater(plugin, () -> scanNextChunks(collector), retry);
            return;
        }
        // The world is resolved again on every tick, because it may be unloaded between ticks;
        // losing it ends the audit with WORLD_UNAVAILABLE.
        World world = resolveWorld(collector.worldUuid, collector.worldName);
        if (world == null) { persistChunkAudit(collector, "WORLD_UNAVAILABLE", Instant.now().toString()); return; }
        // Three budgets limit each tick: blocks examined, chunks started and a wall-clock deadline
        // from PerformanceGuard.
        int remainingBlocks = collector.maximumBlocksPerTick;
        int startedChunks = 0;
        long deadline = PerformanceGuard.deadlineFromNow(plugin, collector.maximumMillisecondsPerTick);
        while (remainingBlocks > 0 && !PerformanceGuard.deadlineReached(deadline)) {
            if (collector.activeSnapshot == null) {
                // A new chunk is started only when none is active; the loop ends once every offset
                // is used or this tick's chunk budget is spent.
                if (collector.nextOffset >= collector.offsets.size() || startedChunks >= collector.chunksPerTick) break;
                ChunkAuditPlan.ChunkOffset offset = collector.offsets.get(collector.nextOffset++);
                // Skipped and failed chunks still use up one of this tick's chunk starts.
                int chunkX = collector.centerChunkX + offset.x(); int chunkZ = collector.centerChunkZ + offset.z(); startedChunks++;
                // Unloaded chunks are skipped unless configured otherwise; each skip is counted
                // and makes the final status PARTIAL.
                if (!world.isChunkLoaded(chunkX, chunkZ) && !collector.loadUnloadedChunks) { collector.skippedUnloadedChunks++; continue; }
                // The block scan reads this snapshot rather than the live chunk, so later slices
                // see the chunk as it was when the snapshot was taken. The world height range sets
                // the number of blocks to visit.
                try { Chunk chunk = world.getChunkAt(chunkX, chunkZ); collector.beginChunk(chunk.getChunkSnapshot(false, false, false), chunkX, chunkZ, world.getMinHeight(), world.getMaxHeight()); }
                catch (RuntimeException exception) { collector.failedChunks++; plugin.getLogger().warning("Chunk audit for incident #" + collector.incidentId + " could not scan chunk " + chunkX + "," + chunkZ + ": " + exception.getMessage()); collector.clearActiveChunk(); continue; }
            }
            // A slice can stop mid-chunk; activeBlockIndex in the collector carries the position
            // over to the next tick.
            int processed = scanChunkSlice(collector, remainingBlocks, deadline);
            remainingBlocks -= processed;
            // A chunk is counted as scanned only after its last block has been visited.
            if (collector.activeBlockIndex >= collector.activeBlockCount) { collector.scannedChunks++; collector.clearActiveChunk(); }
        }
        // The scan reschedules itself one tick later while a chunk is still in progress or offsets
        // remain.
        if (collector.activeSnapshot != null || collector.nextOffset < collector.offsets.size()) { Bukkit.getScheduler().runTaskLater(plugin, () -> scanNextChunks(collector), 1L); return; }
        // COMPLETE requires no skipped and no failed chunks; anything else is PARTIAL, and both
        // record the completion time.
        String status = collector.skippedUnloadedChunks == 0 && collector.failedChunks == 0 ? "COMPLETE" : "PARTIAL"; persistChunkAudit(collector, status, Instant.now().toString());
    }

    /**
     * Returns how many blocks were visited, including those the classifier ignores, so the caller
     * can charge them against the tick's block budget.
     */
    private int scanChunkSlice(ChunkAuditCollector collector, int maximumBlocks, long deadlineNanos) {
        int processed = 0;
        // The deadline is only checked every 256 blocks
        while (processed < maximumBlocks && collector.activeBlockIndex < collector.activeBlockCount
                && ((processed & 0xff) != 0 || !PerformanceGuard.deadlineReached(deadlineNanos))) {
            int index = collector.activeBlockIndex++;
            ChunkAuditBlockIndex.Coordinate coordinate = ChunkAuditBlockIndex.coordinate(index, collector.activeMinimumY);
            int localX = coordinate.localX(); int localZ = coordinate.localZ(); int y = coordinate.y(); processed++;
            String material = collector.activeSnapshot.getBlockType(localX, y, localZ).name();
            // A null category means the material is not of interest and adds nothing but the
            // processed count.
            ChunkAuditClassifier.Category category = ChunkAuditClassifier.classify(material); if (category == null) continue;
            if (category.isRedstone()) collector.redstoneBlocks++;
            if (category.isStorage()) collector.storageBlocks++;
            collector.materialCounts.merge(material, 1, Integer::sum);
            // World coordinates come from chunk coordinates: chunk -2 with local x 15 gives -32 +
            // 15 = -17. Once the findings limit is reached, counts keep accumulating but detailed
            // rows stop and truncated is set.
            if (collector.findings.size() < collector.maximumDetailedFindings) collector.findings.add(new ChunkAuditFinding(category.name(), material, (collector.activeChunkX << 4) + localX, y, (collector.activeChunkZ << 4) + localZ, collector.activeChunkX, collector.activeChunkZ));
            else collector.truncated = true;
        }
        return processed;
    }

    /**
     * Looks up by UUID first and falls back to the name; a malformed UUID is ignored rather than
     * ending the lookup.
     */
    private World resolveWorld(String worldUuid, String worldName) { if (worldUuid != null) try { World byUuid = Bukkit.getWorld(UUID.fromString(worldUuid)); if (byUuid != null) return byUuid; } catch (IllegalArgumentException ignored) {} return worldName == null ? null : Bukkit.getWorld(worldName); }

    /**
     * Called from scheduler tasks as well as startChunkAudit, hence synchronized. It returns false
     * when the incident node is gone, and otherwise rewrites the whole audit node, including the
     * full findings list, on every call.
     */
    private synchronized boolean persistChunkAudit(ChunkAuditCollector collector, String status, String completedAt) { String path = "incidents." + collector.incidentId + ".context.chunk-audit"; if (!yaml.contains("incidents." + collector.incidentId)) return false; yaml.set(path + ".status", status); yaml.set(path + ".completed-at", completedAt); yaml.set(path + ".world-name", collector.worldName); yaml.set(path + ".world-uuid", collector.worldUuid); yaml.set(path + ".center-chunk-x", collector.centerChunkX); yaml.set(path + ".center-chunk-z", collector.centerChunkZ); yaml.set(path + ".requested-chunks", collector.offsets.size()); yaml.set(path + ".scanned-chunks", collector.scannedChunks); yaml.set(path + ".skipped-unloaded-chunks", collector.skippedUnloadedChunks); yaml.set(path + ".failed-chunks", collector.failedChunks); yaml.set(path + ".redstone-blocks", collector.redstoneBlocks); yaml.set(path + ".storage-blocks", collector.storageBlocks); yaml.set(path + ".truncated", collector.truncated); yaml.set(path + ".material-counts", new LinkedHashMap<>(collector.materialCounts)); List<Map<String, Object>> serialized = new ArrayList<>(); for (ChunkAuditFinding finding : collector.findings) { Map<String, Object> row = new LinkedHashMap<>(); row.put("category", finding.category()); row.put("material", finding.material()); row.put("x", finding.x()); row.put("y", finding.y()); row.put("z", finding.z()); row.put("chunk-x", finding.chunkX()); row.put("chunk-z", finding.chunkZ()); serialized.add(row); } yaml.set(path + ".findings", serialized); return save(); }

    /**
     * Returns null when no status was ever written. requested-chunks defaults to 9 when absent,
     * and the returned map and list are unmodifiable.
     */
    private ChunkAudit readChunkAudit(String incidentPath) { String path = incidentPath + ".context.chunk-audit"; if (!yaml.contains(path + ".status")) return null; Map<String, Integer> materialCounts = new LinkedHashMap<>(); ConfigurationSection counts = yaml.getConfigurationSection(path + ".material-counts"); if (counts != null) for (String material : counts.getKeys(false)) materialCounts.put(material, counts.getInt(material)); List<ChunkAuditFinding> findings = new ArrayList<>(); for (Map<?, ?> row : yaml.getMapList(path + ".findings")) findings.add(new ChunkAuditFinding(stringValue(row.get("category")), stringValue(row.get("material")), intValue(row.get("x")), intValue(row.get("y")), intValue(row.get("z")), intValue(row.get("chunk-x")), intValue(row.get("chunk-z")))); return new ChunkAudit(yaml.getString(path + ".status", "UNKNOWN"), yaml.getString(path + ".completed-at"), yaml.getString(path + ".world-name", "unknown"), yaml.getString(path + ".world-uuid"), yaml.getInt(path + ".center-chunk-x"), yaml.getInt(path + ".center-chunk-z"), yaml.getInt(path + ".requested-chunks", 9), yaml.getInt(path + ".scanned-chunks"), yaml.getInt(path + ".skipped-unloaded-chunks"), yaml.getInt(path + ".failed-chunks"), yaml.getInt(path + ".redstone-blocks"), yaml.getInt(path + ".storage-blocks"), yaml.getBoolean(path + ".truncated"), Collections.unmodifiableMap(materialCounts), List.copyOf(findings)); }

    /**
     * Numbers are truncated toward zero, numeric strings are parsed, and anything else, including
     * null, becomes 0.
     */
    private static int intValue(Object value) { if (value instanceof Number number) return number.intValue(); try { return value == null ? 0 : Integer.parseInt(String.valueOf(value)); } catch (NumberFormatException ignored) { return 0; } }

    /**
     * A string counts as true only when Boolean.parseBoolean accepts it, so "TRUE" is true and
     * "yes" is false.
     */
    private static boolean booleanValue(Object value) { if (value instanceof Boolean bool) return bool; return value != null && Boolean.parseBoolean(String.valueOf(value)); }

    private static String stringValue(Object value) { return value == null ? null : String.valueOf(value); }

    /**
     * Holds scan progress across ticks. After construction it is changed only by scanNextChunks
     * and scanChunkSlice. A null activeSnapshot means no chunk is in progress, and the active
     * fields describe the chunk being walked.
     */
    private static final class ChunkAuditCollector {
        private final long incidentId; private final String worldName; private final String worldUuid; private final int centerChunkX; private final int centerChunkZ; private final int chunksPerTick; private final int maximumDetailedFindings; private final int maximumBlocksPerTick; private final double maximumMillisecondsPerTick; private final boolean loadUnloadedChunks; private final List<ChunkAuditPlan.ChunkOffset> offsets = ChunkAuditPlan.centeredSquare(1); private final Map<String, Integer> materialCounts = new LinkedHashMap<>(); private final List<ChunkAuditFinding> findings = new ArrayList<>(); private int nextOffset; private int scannedChunks; private int skippedUnloadedChunks; private int failedChunks; private int redstoneBlocks; private int storageBlocks; private boolean truncated; private ChunkSnapshot activeSnapshot; private int activeChunkX; private int activeChunkZ; private int activeMinimumY; private int activeBlockIndex; private int activeBlockCount;
        /**
         * Shifting right by 4 floors toward negative infinity, so block x -17 maps to chunk -2 and
         * block x 31 to chunk 1.
         */
        private ChunkAuditCollector(long incidentId, Location origin, int chunksPerTick, int maximumDetailedFindings, int maximumBlocksPerTick, double maximumMillisecondsPerTick, boolean loadUnloadedChunks) { this.incidentId = incidentId; this.worldName = origin.getWorld().getName(); this.worldUuid = origin.getWorld().getUID().toString(); this.centerChunkX = origin.getBlockX() >> 4; this.centerChunkZ = origin.getBlockZ() >> 4; this.chunksPerTick = chunksPerTick; this.maximumDetailedFindings = maximumDetailedFindings; this.maximumBlocksPerTick = maximumBlocksPerTick; this.maximumMillisecondsPerTick = maximumMillisecondsPerTick; this.loadUnloadedChunks = loadUnloadedChunks; }
        /**
         * Resets the block index and takes the block count from the world height range so a new
         * chunk starts from its first block.
         */
        private void beginChunk(ChunkSnapshot snapshot, int chunkX, int chunkZ, int minimumY, int maximumY) { this.activeSnapshot = snapshot; this.activeChunkX = chunkX; this.activeChunkZ = chunkZ; this.activeMinimumY = minimumY; this.activeBlockIndex = 0; this.activeBlockCount = ChunkAuditBlockIndex.blockCount(minimumY, maximumY); }
        /**
         * Also used after a failed chunk, so a half-set chunk never stays active.
         */
        private void clearActiveChunk() { this.activeSnapshot = null; this.activeBlockIndex = 0; this.activeBlockCount = 0; }
    }

    private static final class ProfileCounts {
        private String name;
        private final String uuid;
        private int subjectIncidents;
        private int nearbyIncidents;
        /**
         * A missing name becomes "unknown", so later sorting by name never meets null.
         */
        private ProfileCounts(String name, String uuid) { this.name = name == null ? "unknown" : name; this.uuid = uuid; }
    }

    /**
     * Runs inside reload() before its save; only audits still COLLECTING are changed, and the
     * completion time is set to the moment of the reload.
     */
    private void markInterruptedChunkAudits() {
        ConfigurationSection incidents = yaml.getConfigurationSection("incidents");
        if (incidents == null) return;
        for (String incidentId : incidents.getKeys(false)) {
            String path = "incidents." + incidentId + ".context.chunk-audit";
            if (!"COLLECTING".equals(yaml.getString(path + ".status"))) continue;
            yaml.set(path + ".status", "INTERRUPTED");
            yaml.set(path + ".completed-at", Instant.now().toString());
        }
    }

    /**
     * Each entry with no or a negative incident-id gets its own new incident, which copies the
     * entry's time, player and reason; a missing time falls back to now. Keys are copied first so
     * the loop does not iterate the live key set while entries are written.
     */
    private void migrateLegacyEntries() { ConfigurationSection entries = yaml.getConfigurationSection("entries"); if (entries == null) return; for (String key : new ArrayList<>(entries.getKeys(false))) { try { long entryId = Long.parseLong(key); String path = "entries." + entryId; if (yaml.getLong(path + ".incident-id", -1L) >= 0L) continue; long incidentId = yaml.getLong("next-incident-id", 1L); yaml.set("next-incident-id", incidentId + 1L); yaml.set("incidents." + incidentId + ".created-at", yaml.getString(path + ".created-at", Instant.now().toString())); yaml.set("incidents." + incidentId + ".player-uuid", yaml.getString(path + ".player-uuid")); yaml.set("incidents." + incidentId + ".player-name", yaml.getString(path + ".player-name", "unknown")); yaml.set("incidents." + incidentId + ".reason", yaml.getString(path + ".reason", "unknown")); yaml.set(path + ".incident-id", incidentId); } catch (NumberFormatException ignored) {} } }

    /**
     * Creates the data folder when missing. On IOException it logs and returns false, and callers
     * use that result to roll back or to report save-failed.
     */
    private boolean save() { try { File parent = file.getParentFile(); if (parent != null && !parent.exists()) parent.mkdirs(); yaml.save(file); return true; } catch (IOException exception) { plugin.getLogger().severe("Could not save recovery.yml: " + exception.getMessage()); return false; } }
}
