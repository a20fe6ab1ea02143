/*
 * Gives tracked unique items a signed serial stored in their persistent data, classifies those
 * tags, and tracks where each serial's canonical copy lives so that extra copies can be reported
 * as duplicates. Scans call ensureTagged and identityStatus per slot; findDuplicates then groups
 * accepted occurrences by serial and picks the original with canonicalLocation. Canonical
 * observations pass through updateCanonicalBatch into two bounded caches and an insertion-ordered
 * pending queue, all guarded by canonicalWriterGate. At most one asynchronous writer task at a
 * time drains that queue to the database in batches, backing off after failures. Trusted grants
 * are bracketed by captureTrustedGrantBaseline and acceptTrustedGrant, and stop must run at
 * shutdown so the writer takes no further work.
 */
package org.lordavo.antidupe.item;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.scan.InventoryStorageIdentity;

public final class UniqueItemService {
    private final AntiDupePlugin plugin;
    private final Database database;
    private final ItemFingerprinter fingerprinter;
    private final NamespacedKey uniqueKey;
    private final NamespacedKey signatureKey;
    private final NamespacedKey versionKey;
    private final NamespacedKey issuerKey;
    private final IdentitySigner signer;
    /**
     * Issuer written into every identity this instance signs, so re-signed legacy items take this
     * server's issuer rather than their old one.
     */
    private final String issuer;

    /**
     * Lock for the pending queue, both caches and every non-volatile writer flag below; methods
     * ending in Locked assume the caller already holds it, and stop waits on it for the writer to
     * finish.
     */
    private final Object canonicalWriterGate = new Object();
    /**
     * Keyed by serial in insertion order, so batches drain oldest first and overflow evicts the
     * oldest entry; merging into an existing key keeps that key's original position.
     */
    private final Map<String, PendingCanonicalUpdate> pendingCanonicalUpdates = new LinkedHashMap<>();
    /**
     * Access-ordered (third constructor argument true): every get or put moves the serial to the
     * end, so trimming from the iterator's start drops the least recently used serials first.
     * Holds the newest local observation per serial, written or not.
     */
    private final Map<String, CanonicalState> latestCanonicalStates =
            new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Access-ordered like the map above, but holding state as the database last reported it,
     * either from a lookup or from a batch result.
     */
    private final Map<String, CanonicalState> persistedCanonicalStates =
            new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Local, in-memory counter; incrementAndGet makes the first revision 1, so every local
     * observation outranks database-loaded states, which carry revision 0.
     */
    private final AtomicLong canonicalRevision = new AtomicLong();
    /**
     * Volatile because reload may change these while the asynchronous writer reads the batch size
     * outside the lock.
     */
    private volatile int canonicalBatchSize;
    private volatile int canonicalMaximumPending;
    private volatile int canonicalCacheMaximumEntries;
    private boolean canonicalWriterScheduled;
    /**
     * True while a batch is being written to the database outside the lock; stop waits for it to
     * clear.
     */
    private boolean canonicalWriteInProgress;
    private boolean canonicalWriterStopping;
    /**
     * Consecutive failed batches, capped at 6, which sets the retry delay in
     * writeNextCanonicalBatch.
     */
    private int canonicalFailureStreak;
    /**
     * Limits the overflow warning to once until a batch succeeds and resets it.
     */
    private boolean canonicalOverflowWarned;

    public UniqueItemService(AntiDupePlugin plugin, Database database,
                             ItemFingerprinter fingerprinter) {
        this.plugin = plugin;
        this.database = database;
        this.fingerprinter = fingerprinter;
        this.uniqueKey = new NamespacedKey(plugin, "unique_item_uuid");
        this.signatureKey = new NamespacedKey(plugin, "unique_item_signature");
        this.versionKey = new NamespacedKey(plugin, "unique_item_version");
        this.issuerKey = new NamespacedKey(plugin, "unique_item_issuer");
        this.issuer = plugin.getConfig().getString("network.server-id", "server-1");
        // loadSigningSecret throws IllegalStateException when no usable key exists, so
        // construction fails instead of signing with a bad key.
        this.signer = new IdentitySigner(loadSigningSecret());
        reload();
    }

    public void reload() {
        // Each limit is clamped to a range: here a configured 10 becomes 16 and 1000 becomes 500,
        // and the two settings below clamp to 1,000–250,000 and 5,000–500,000.
        canonicalBatchSize = Math.max(16, Math.min(500, plugin.getConfig().getInt(
                "performance.canonical-location-writes.maximum-updates-per-batch", 128)));
        canonicalMaximumPending = Math.max(1_000, Math.min(250_000, plugin.getConfig()
                .getInt("performance.canonical-location-writes.maximum-pending-updates", 50_000)));
        canonicalCacheMaximumEntries = Math.max(5_000, Math.min(500_000, plugin.getConfig()
                .getInt("performance.canonical-location-writes.maximum-cache-entries", 100_000)));
    }

    /** Allocates a newer local canonical revision without waiting on the database. */
    public long nextCanonicalRevision() {
        // Atomic, so revisions stay unique and increasing even when main-thread scans and other
        // callers allocate at once.
        return canonicalRevision.incrementAndGet();
    }

    public NamespacedKey uniqueKey() {
        return uniqueKey;
    }

    public void tagTrackedItems(Inventory inventory) {
        // Tags each slot in turn; ensureTagged returns null for untracked stacks, so only tracked
        // ones gain or migrate an identity.
        for (ItemStack item : inventory.getContents()) {
            ensureTagged(item);
        }
    }

    /**
     * Checks run in order: untracked, no meta, blank serial, any of signature, version or issuer
     * absent, then current signature, then the version-1 content-bound signature. Only a stack
     * that fails every signature check is INVALID.
     */
    public IdentityStatus identityStatus(ItemStack item) {
        if (!fingerprinter.isTrackedUnique(item)) {
            return IdentityStatus.NOT_TRACKED;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return IdentityStatus.INVALID;
        }
        String serial = meta.getPersistentDataContainer().get(uniqueKey, PersistentDataType.STRING);
        if (serial == null || serial.isBlank()) {
            return IdentityStatus.MISSING;
        }
        String signature = meta.getPersistentDataContainer().get(signatureKey, PersistentDataType.STRING);
        Integer version = meta.getPersistentDataContainer().get(versionKey, PersistentDataType.INTEGER);
        String itemIssuer = meta.getPersistentDataContainer().get(issuerKey, PersistentDataType.STRING);
        if (signature == null || signature.isBlank() || version == null || itemIssuer == null) {
            return IdentityStatus.LEGACY_UNSIGNED;
        }
        if (signer.verify(version, serial, itemIssuer, signature)) {
            // This signature covers version, serial and issuer only, not the item content.
            return version < IdentitySigner.CURRENT_VERSION ? IdentityStatus.LEGACY_SIGNED : IdentityStatus.VALID;
        }
        // Fallback for version-1 tags whose signature also covered the item's fingerprint; the
        // fingerprint is computed with uniqueKey as everywhere else in this class, so it matches
        // the value the tag was signed over.
        String fingerprint = fingerprinter.fingerprint(item, uniqueKey);
        if (version == 1 && signer.verifyLegacyContentBound(
                version, serial, itemIssuer, fingerprint, signature)) {
            return IdentityStatus.LEGACY_SIGNED;
        }
        return IdentityStatus.INVALID;
    }

    public List<InvalidIdentity> findInvalidIdentities(Player player,
                                                       Collection<Inventory> inventories) {
        List<InvalidIdentity> invalid = new ArrayList<>();
        // Identity-based set, so the same Inventory object passed twice is scanned once, whatever
        // its equals does.
        Set<Inventory> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Inventory inventory : inventories) {
            if (inventory == null || !visited.add(inventory)) {
                continue;
            }
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                IdentityStatus status = identityStatus(item);
                // With migration enabled (the default), legacy stacks are re-signed in place and
                // re-evaluated, so a migrated stack reports VALID and is not listed.
                if ((status == IdentityStatus.LEGACY_UNSIGNED
                        || status == IdentityStatus.LEGACY_SIGNED)
                        && plugin.getConfig().getBoolean("signed-identities.accept-and-migrate-legacy", true)) {
                    ensureTagged(item);
                    status = identityStatus(item);
                }
                // LEGACY_SIGNED is not reported, so with migration turned off old signed stacks
                // are still accepted while unsigned ones are listed.
                if (status == IdentityStatus.INVALID || status == IdentityStatus.LEGACY_UNSIGNED) {
                    // The clone snapshots the stack as it was found, so later edits to the slot do
                    // not change the report; an empty slot is recorded as null.
                    invalid.add(new InvalidIdentity(inventory, slot, item == null ? null : item.clone(), status));
                }
            }
        }
        return invalid;
    }

    /**
     * Captures the identity token of every player inventory slot and of the cursor before a
     * trusted grant.
     */
    public TrustedIdentityBaseline captureTrustedGrantBaseline(Player player, ItemStack cursor) {
        // Tokens are kept in slot order so acceptTrustedGrant can compare each slot against its
        // own pre-grant token; the cursor is recorded separately.
        List<String> tokens = new ArrayList<>(player.getInventory().getSize());
        for (ItemStack item : player.getInventory().getContents()) {
            tokens.add(trustedIdentityToken(item));
        }
        return TrustedIdentityBaseline.fromSlots(tokens, trustedIdentityToken(cursor));
    }

    /**
     * Re-issues serials for tracked stacks that appeared during a trusted grant and returns how
     * many were re-issued. Slots and cursor still matching the baseline keep their identity; any
     * other stack the baseline reports as a new occurrence gets a fresh signed serial and a queued
     * canonical location. A null baseline changes nothing and returns 0.
     */
    public int acceptTrustedGrant(Player player, TrustedIdentityBaseline baseline) {
        if (baseline == null) {
            return 0;
        }
        Inventory inventory = player.getInventory();

        // Slots and cursor still holding their baseline token keep their identity.
        boolean[] preservedSlots = new boolean[inventory.getSize()];
        // Every slot is matched against the baseline before any serial is reassigned, so the loop
        // below works from the complete set of preserved slots.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            preservedSlots[slot] = baseline.consumeSameSlot(slot,
                    trustedIdentityToken(inventory.getItem(slot)));
        }
        ItemStack cursor = player.getItemOnCursor();
        boolean preservedCursor = baseline.consumeSameCursor(trustedIdentityToken(cursor));

        int refreshed = 0;
        List<CanonicalUpdate> canonicalUpdates = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            String token = trustedIdentityToken(item);
            if (token != null && !preservedSlots[slot] && baseline.isNewOccurrence(token)) {
                // Assigning the fresh serial also re-signs it with the current version and this
                // server's issuer.
                String uuid = assignFreshIdentity(item);
                refreshed++;
                // Taken after the new identity is applied, so the queued fingerprint describes the
                // stack as it now stands.
                String fingerprint = fingerprinter.fingerprint(item, uniqueKey);
                // The location string matches what findDuplicates builds for the player inventory
                // ("player:<uuid>:inventory" plus ':' and the slot), so later scans compare like
                // with like.
                canonicalUpdates.add(new CanonicalUpdate(uuid, fingerprint, player.getUniqueId(),
                        "player:" + player.getUniqueId() + ":inventory:" + slot,
                        nextCanonicalRevision()));
            }
        }

        String cursorToken = trustedIdentityToken(cursor);
        if (cursorToken != null && !preservedCursor && baseline.isNewOccurrence(cursorToken)) {
            String uuid = assignFreshIdentity(cursor);
            // Writes the re-signed stack back to the player's cursor.
            player.setItemOnCursor(cursor);
            refreshed++;
            canonicalUpdates.add(new CanonicalUpdate(uuid,
                    fingerprinter.fingerprint(cursor, uniqueKey), player.getUniqueId(),
                    "player:" + player.getUniqueId() + ":cursor", nextCanonicalRevision()));
        }
        // All re-issued identities are queued in one call, under one lock acquisition; an empty
        // list returns at once.
        updateCanonicalBatch(canonicalUpdates);
        return refreshed;
    }

    /**
     * Builds a comparison token: null for untracked stacks, a fingerprint-based token when meta or
     * serial is missing, otherwise serial, signature, version and issuer joined by ':' with absent
     * parts empty. For serial "a", version 2, no signature and issuer "s1" the token is
     * "identity:a::2:s1".
     */
    private String trustedIdentityToken(ItemStack item) {
        if (!fingerprinter.isTrackedUnique(item)) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return "missing-meta:" + fingerprinter.fingerprint(item, uniqueKey);
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String serial = pdc.get(uniqueKey, PersistentDataType.STRING);
        if (serial == null || serial.isBlank()) {
            return "missing-identity:" + fingerprinter.fingerprint(item, uniqueKey);
        }
        String signature = pdc.get(signatureKey, PersistentDataType.STRING);
        Integer version = pdc.get(versionKey, PersistentDataType.INTEGER);
        String itemIssuer = pdc.get(issuerKey, PersistentDataType.STRING);
        return "identity:" + serial + ':' + Objects.toString(signature, "")
                + ':' + Objects.toString(version, "") + ':' + Objects.toString(itemIssuer, "");
    }

    /**
     * Returns the stack's serial, or null when it is untracked or has no meta. A blank serial gets
     * a fresh random one; a legacy tag keeps its serial but is re-signed at the current version
     * with this server's issuer when migration is enabled. Other statuses, INVALID included,
     * return the serial unchanged.
     */
    public String ensureTagged(ItemStack item) {
        if (!fingerprinter.isTrackedUnique(item)) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String uuid = meta.getPersistentDataContainer().get(uniqueKey, PersistentDataType.STRING);
        if (uuid == null || uuid.isBlank()) {
            return assignFreshIdentity(item);
        }
        IdentityStatus status = identityStatus(item);
        if ((status == IdentityStatus.LEGACY_UNSIGNED || status == IdentityStatus.LEGACY_SIGNED)
                && plugin.getConfig().getBoolean("signed-identities.accept-and-migrate-legacy", true)) {
            applySignature(item, uuid, issuer, IdentitySigner.CURRENT_VERSION);
        }
        return uuid;
    }

    /** Restored tracked items always receive a fresh identity. */
    public void prepareRestoredItem(ItemStack item) {
        if (fingerprinter.isTrackedUnique(item)) {
            // Any serial the stack carried is replaced by a new random one, so when the stack has
            // meta the restored copy does not share its serial with the stack it was copied from.
            assignFreshIdentity(item);
        }
    }

    /**
     * Random (version 4) UUID string as the serial, signed at the current version with this
     * server's issuer.
     */
    private String assignFreshIdentity(ItemStack item) {
        String uuid = UUID.randomUUID().toString();
        applySignature(item, uuid, issuer, IdentitySigner.CURRENT_VERSION);
        return uuid;
    }

    /**
     * Meta is read, changed and written back in two rounds; a stack without meta is left untouched
     * at either step.
     */
    private void applySignature(ItemStack item, String serial, String itemIssuer, int version) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(uniqueKey, PersistentDataType.STRING, serial);
        meta.getPersistentDataContainer().set(versionKey, PersistentDataType.INTEGER, version);
        meta.getPersistentDataContainer().set(issuerKey, PersistentDataType.STRING, itemIssuer);
        item.setItemMeta(meta);
        // The signature is written in a second pass, after the identity fields are applied.
        meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        // The signature covers exactly the version, serial and issuer written above, the same
        // three values identityStatus later passes to verify.
        meta.getPersistentDataContainer().set(signatureKey, PersistentDataType.STRING,
                signer.sign(version, serial, itemIssuer));
        item.setItemMeta(meta);
    }

    /**
     * Precedence: an inline Base64 secret from config, otherwise a Base64 key file in the plugin
     * data folder ("identity.key" by default), created with a new secret when absent. A 32-byte
     * key is 44 Base64 characters.
     */
    private byte[] loadSigningSecret() {
        String configured = plugin.getConfig().getString("signed-identities.shared-secret", "");
        if (configured != null && !configured.isBlank()) {
            try {
                byte[] decoded = Base64.getDecoder().decode(configured.trim());
                if (decoded.length >= 32) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
            // Invalid Base64 and a decoded secret shorter than 32 bytes both land here; a
            // configured secret never falls back to the key file.
            throw new IllegalStateException(
                    "signed-identities.shared-secret must be Base64 for at least 32 bytes");
        }
        String filename = plugin.getConfig().getString("signed-identities.key-file", "identity.key");
        Path file = plugin.getDataFolder().toPath().resolve(filename == null ? "identity.key" : filename);
        try {
            // Creates the key file's parent directories so writing a new key does not fail on a
            // missing data folder.
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                byte[] decoded = Base64.getDecoder().decode(
                        Files.readString(file, StandardCharsets.UTF_8).trim());
                if (decoded.length < 32) {
                    throw new IllegalStateException("Identity key is shorter than 32 bytes");
                }
                return decoded;
            }
            byte[] secret = IdentitySigner.newSecret();
            Files.writeString(file, Base64.getEncoder().encodeToString(secret), StandardCharsets.UTF_8);
            plugin.getLogger().warning(
                    "Generated identity signing key at " + file.getFileName()
                            + ". Back it up; network servers must share the same key.");
            return secret;
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load/create signed identity key", exception);
        }
    }

    public void registerCanonical(ItemStack item, UUID owner, String location) {
        // Tagging first means an untagged stack gets its serial before its location is recorded;
        // untracked stacks or stacks without meta record nothing.
        String uuid = ensureTagged(item);
        if (uuid == null) {
            return;
        }
        String fingerprint = fingerprinter.fingerprint(item, uniqueKey);
        updateCanonical(uuid, fingerprint, owner, location);
    }

    /**
     * Returns the preferred cached canonical location, loading the stored record from the database
     * when nothing persisted is cached yet.
     */
    public String canonicalLocation(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        CanonicalState persisted;
        synchronized (canonicalWriterGate) {
            persisted = persistedCanonicalStates.get(uuid);
        }
        if (persisted == null) {
            // Only reached when no persisted state is cached; a serial with no stored record
            // leaves persisted null, and the answer then comes from the latest observation alone.
            Database.CanonicalLocationRecord stored = database.getCanonicalRecord(uuid);
            if (stored != null) {
                // Revision 0 ranks below every local observation, so a matching in-memory location
                // with the same fingerprint is preferred.
                CanonicalState loaded = fromDatabase(stored, 0L);
                synchronized (canonicalWriterGate) {
                    // Checked again under the lock because another thread may have cached a
                    // persisted state during the query; that state wins over the one just loaded.
                    persisted = persistedCanonicalStates.get(uuid);
                    if (persisted == null) {
                        persisted = loaded;
                        persistedCanonicalStates.put(uuid, loaded);
                    }
                    CanonicalState latest = latestCanonicalStates.get(uuid);
                    // A local observation with the stored fingerprint is kept; a missing one, or
                    // one with another fingerprint, is replaced by the stored state.
                    if (latest == null || !latest.fingerprint().equals(persisted.fingerprint())) {
                        latestCanonicalStates.put(uuid, persisted);
                    }
                    trimCanonicalCachesLocked();
                }
            }
        }
        // Both lookups also refresh the serial's position in the access-ordered caches.
        synchronized (canonicalWriterGate) {
            return preferredCanonicalLocation(persistedCanonicalStates.get(uuid),
                    latestCanonicalStates.get(uuid));
        }
    }

    /** Records the current deterministic location without performing a database operation. */
    public void updateCanonical(String uuid, String fingerprint, UUID owner, String location) {
        // Allocating the revision at call time makes a later call for the same serial and
        // fingerprint supersede an earlier one.
        updateCanonical(uuid, fingerprint, owner, location, nextCanonicalRevision());
    }

    /** Overload for callers that allocated the revision themselves. */
    public void updateCanonical(String uuid, String fingerprint, UUID owner, String location,
                                long revision) {
        updateCanonicalBatch(List.of(
                new CanonicalUpdate(uuid, fingerprint, owner, location, revision)));
    }

    /** Coalesces canonical locations and schedules their asynchronous persistence. */
    public void updateCanonicalBatch(Collection<CanonicalUpdate> updates) {
        if (updates == null || updates.isEmpty()) {
            return;
        }
        synchronized (canonicalWriterGate) {
            // After stop, updates are dropped and nothing further is scheduled.
            if (canonicalWriterStopping) {
                return;
            }
            for (CanonicalUpdate update : updates) {
                if (!validCanonicalUpdate(update)) {
                    continue;
                }
                CanonicalState persisted =
                        persistedCanonicalStates.get(update.uuid());
                // Once a fingerprint is persisted for a serial, updates carrying another
                // fingerprint are ignored; persisted fingerprint A rejects an update with
                // fingerprint B.
                if (persisted != null && !persisted.fingerprint().equals(update.fingerprint())) {
                    continue;
                }
                CanonicalState requested = new CanonicalState(update.fingerprint(),
                        update.owner(), update.location(), update.revision());
                CanonicalState latest = latestCanonicalStates.get(update.uuid());
                // An equal revision is accepted, so re-observing at the same revision overwrites
                // the location; a different fingerprint is rejected even when nothing is
                // persisted, so the first fingerprint seen locally holds.
                if (latest != null && (latest.revision() > requested.revision()
                        || !latest.fingerprint().equals(requested.fingerprint()))) {
                    continue;
                }
                latestCanonicalStates.put(update.uuid(), requested);
                // Same fingerprint, owner and location as persisted means no write is needed, and
                // any queued write for the serial is withdrawn.
                if (sameCanonicalLocation(persisted, requested)) {
                    pendingCanonicalUpdates.remove(update.uuid());
                    continue;
                }
                PendingCanonicalUpdate pending = new PendingCanonicalUpdate(update.uuid(),
                        requested.fingerprint(), requested.owner(), requested.location(),
                        requested.revision());
                // Room is made before merging; a serial already queued merges into its own entry
                // and does not grow the queue.
                makeCanonicalQueueRoom(update.uuid());
                // newestCompatible keeps an already queued entry whose fingerprint differs, and
                // otherwise takes the newer revision.
                pendingCanonicalUpdates.merge(update.uuid(), pending,
                        UniqueItemService::newestCompatible);
            }
            // Trimming runs after all updates are applied, so entries queued in this call are
            // already protected from eviction.
            trimCanonicalCachesLocked();
            scheduleCanonicalWriterLocked();
        }
    }

    private void makeCanonicalQueueRoom(String incomingUuid) {
        // With a limit of 1,000 and 1,000 serials queued, a new serial evicts the first-inserted
        // one; its location is simply not written.
        if (pendingCanonicalUpdates.containsKey(incomingUuid)
                || pendingCanonicalUpdates.size() < canonicalMaximumPending) {
            return;
        }
        Iterator<String> oldest = pendingCanonicalUpdates.keySet().iterator();
        if (oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        if (!canonicalOverflowWarned) {
            canonicalOverflowWarned = true;
            plugin.getLogger().warning("Canonical-location persistence queue reached "
                    + canonicalMaximumPending + " entries; oldest hints will be rebuilt by a later scan.");
        }
    }

    private void trimCanonicalCachesLocked() {
        trimCanonicalCacheLocked(persistedCanonicalStates);
        trimCanonicalCacheLocked(latestCanonicalStates);
    }

    /**
     * Walks from least to most recently used, skipping serials with queued writes, so a cache can
     * stay above the limit when every older entry is still pending.
     */
    private void trimCanonicalCacheLocked(Map<String, CanonicalState> cache) {
        if (cache.size() <= canonicalCacheMaximumEntries) {
            return;
        }
        Iterator<String> iterator = cache.keySet().iterator();
        while (cache.size() > canonicalCacheMaximumEntries && iterator.hasNext()) {
            String candidate = iterator.next();
            if (!pendingCanonicalUpdates.containsKey(candidate)) {
                iterator.remove();
            }
        }
    }

    private void scheduleCanonicalWriterLocked() {
        scheduleCanonicalWriterLocked(0L);
    }

    /**
     * The scheduled flag keeps at most one writer task outstanding; nothing is scheduled while
     * stopping or with an empty queue. The delay is in server ticks.
     */
    private void scheduleCanonicalWriterLocked(long delayTicks) {
        if (canonicalWriterStopping || canonicalWriterScheduled || pendingCanonicalUpdates.isEmpty()) {
            return;
        }
        canonicalWriterScheduled = true;
        try {
            if (delayTicks > 0L) {
                Bukkit.getScheduler().runTaskLaterAsynchronously(
                        plugin, this::writeNextCanonicalBatch, delayTicks);
            } else {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, this::writeNextCanonicalBatch);
            }
        } catch (RuntimeException exception) {
            // Clearing the flag on scheduler failure lets the next update try to schedule again
            // instead of leaving the queue stranded.
            canonicalWriterScheduled = false;
            plugin.getLogger().warning("Could not schedule canonical-location persistence: "
                    + exception.getMessage());
        }
    }

    /**
     * Runs asynchronously: takes up to canonicalBatchSize queued updates under the lock, writes
     * them with the lock released, then applies or requeues the result and reschedules itself if
     * work remains.
     */
    private void writeNextCanonicalBatch() {
        List<PendingCanonicalUpdate> batch = new ArrayList<>(canonicalBatchSize);
        synchronized (canonicalWriterGate) {
            if (canonicalWriterStopping) {
                canonicalWriterScheduled = false;
                // Wakes stop, which may be waiting on the gate.
                canonicalWriterGate.notifyAll();
                return;
            }
            Iterator<PendingCanonicalUpdate> iterator = pendingCanonicalUpdates.values().iterator();
            while (iterator.hasNext() && batch.size() < canonicalBatchSize) {
                batch.add(iterator.next());
                iterator.remove();
            }
            if (batch.isEmpty()) {
                canonicalWriterScheduled = false;
                canonicalWriterGate.notifyAll();
                return;
            }
            // Set before the lock is released so stop knows a database write is under way.
            canonicalWriteInProgress = true;
        }

        Database.CanonicalBatchResult result;
        try {
            result = database.setCanonicalLocations(batch.stream()
                    .map(update -> new Database.CanonicalLocationUpdate(update.uuid(),
                            update.fingerprint(), update.owner(), update.location()))
                    .toList());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Canonical-location persistence failed: "
                    + exception.getMessage());
            // A thrown exception is treated as an unsuccessful result with nothing resolved, so it
            // takes the same requeue and backoff path.
            result = new Database.CanonicalBatchResult(false, 0, 0, 0, 0, Map.of());
        }

        synchronized (canonicalWriterGate) {
            if (result.successful()) {
                canonicalFailureStreak = 0;
                canonicalOverflowWarned = false;
                applyCanonicalResult(batch, result);
            } else if (!canonicalWriterStopping) {
                canonicalFailureStreak = Math.min(6, canonicalFailureStreak + 1);
                requeueLatestCanonicalStates(batch);
            }
            canonicalWriteInProgress = false;
            canonicalWriterScheduled = false;
            canonicalWriterGate.notifyAll();
            // Backoff doubles per consecutive failure: streak 1 waits 20 ticks, 2 waits 40, and
            // the cap of 6 gives 20 << 5 = 640 ticks. After a success the next batch is scheduled
            // at once if any remain.
            long retryDelay = result.successful() ? 0L
                    : (20L << Math.max(0, canonicalFailureStreak - 1));
            scheduleCanonicalWriterLocked(retryDelay);
        }
    }

    /**
     * The database's resolved records become the persisted states; each takes the revision of the
     * matching submitted update, or 0 when none was submitted. Submitted updates absent from the
     * resolved map leave both caches unchanged.
     */
    private void applyCanonicalResult(List<PendingCanonicalUpdate> batch,
                                      Database.CanonicalBatchResult result) {
        Map<String, PendingCanonicalUpdate> submitted = new HashMap<>();
        for (PendingCanonicalUpdate update : batch) {
            submitted.put(update.uuid(), update);
        }
        for (Database.CanonicalLocationRecord resolved : result.resolved().values()) {
            PendingCanonicalUpdate request = submitted.get(resolved.itemUuid());
            long revision = request == null ? 0L : request.revision();
            CanonicalState stored = fromDatabase(resolved, revision);
            persistedCanonicalStates.put(resolved.itemUuid(), stored);
            CanonicalState latest = latestCanonicalStates.get(resolved.itemUuid());
            if (latest == null || !latest.fingerprint().equals(stored.fingerprint())) {
                // A local observation with the stored fingerprint is kept; otherwise the stored
                // state replaces it.
                latestCanonicalStates.put(resolved.itemUuid(), stored);
            }
        }
        trimCanonicalCachesLocked();
    }

    /**
     * Requeues the latest local state rather than the failed payload, so an observation made
     * during the write is the one retried; serials whose latest state was trimmed are dropped.
     */
    private void requeueLatestCanonicalStates(List<PendingCanonicalUpdate> failedBatch) {
        for (PendingCanonicalUpdate failed : failedBatch) {
            CanonicalState latest = latestCanonicalStates.get(failed.uuid());
            if (latest == null) {
                continue;
            }
            PendingCanonicalUpdate retry = new PendingCanonicalUpdate(failed.uuid(),
                    latest.fingerprint(), latest.owner(), latest.location(), latest.revision());
            // Merging guards against a newer update for the same serial queued while the batch was
            // being written.
            pendingCanonicalUpdates.merge(failed.uuid(), retry,
                    UniqueItemService::newestCompatible);
        }
    }

    /**
     * Queued updates are discarded, not flushed. It then waits up to 5 seconds, in 50 ms waits
     * that release the lock, for an in-flight batch; an interrupt ends the wait early and restores
     * the interrupt flag.
     */
    public void stop() {
        long deadline = System.nanoTime() + 5_000_000_000L;
        synchronized (canonicalWriterGate) {
            canonicalWriterStopping = true;
            pendingCanonicalUpdates.clear();
            while (canonicalWriteInProgress && System.nanoTime() < deadline) {
                try {
                    canonicalWriterGate.wait(50L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (canonicalWriteInProgress) {
                plugin.getLogger().warning("Canonical-location writer is still completing a bounded batch during shutdown.");
            }
        }
    }

    /**
     * Owner and location may be null; only a missing update, serial or fingerprint is rejected.
     */
    private static boolean validCanonicalUpdate(CanonicalUpdate update) {
        return update != null && update.uuid() != null && !update.uuid().isBlank()
                && update.fingerprint() != null && !update.fingerprint().isBlank();
    }

    /**
     * Merge function where current is the queued entry and candidate the new one: equal revisions
     * favour the candidate, so current revision 5 with candidate 5 gives the candidate, while
     * candidate 4 keeps current.
     */
    static PendingCanonicalUpdate newestCompatible(PendingCanonicalUpdate current,
                                                   PendingCanonicalUpdate candidate) {
        if (!current.fingerprint().equals(candidate.fingerprint())) {
            return current;
        }
        return candidate.revision() >= current.revision() ? candidate : current;
    }

    /**
     * With persisted fingerprint A at revision 0 at location X, a latest state with fingerprint A
     * at revision 7 at location Y gives Y; a latest state with fingerprint B gives X. Without a
     * persisted state the latest location, possibly null, is returned.
     */
    static String preferredCanonicalLocation(String persistedFingerprint, String persistedLocation,
                                             long persistedRevision, String latestFingerprint,
                                             String latestLocation, long latestRevision) {
        if (persistedFingerprint == null) {
            return latestLocation;
        }
        // Prefer the in-memory observation only when it has the persisted fingerprint and is at
        // least as new as the persisted state.
        if (Objects.equals(persistedFingerprint, latestFingerprint)
                && latestRevision >= persistedRevision) {
            return latestLocation;
        }
        return persistedLocation;
    }

    /**
     * Absent states become null fields and Long.MIN_VALUE revisions, so any present state's
     * revision is at least as large.
     */
    private static String preferredCanonicalLocation(CanonicalState persisted,
                                                     CanonicalState latest) {
        return preferredCanonicalLocation(
                persisted == null ? null : persisted.fingerprint(),
                persisted == null ? null : persisted.location(),
                persisted == null ? Long.MIN_VALUE : persisted.revision(),
                latest == null ? null : latest.fingerprint(),
                latest == null ? null : latest.location(),
                latest == null ? Long.MIN_VALUE : latest.revision());
    }

    /**
     * Revisions are ignored; a missing first state never counts as the same, which sends the first
     * update for an unpersisted serial to the queue.
     */
    private static boolean sameCanonicalLocation(CanonicalState first, CanonicalState second) {
        return first != null && first.fingerprint().equals(second.fingerprint())
                && Objects.equals(first.owner(), second.owner())
                && Objects.equals(first.location(), second.location());
    }

    /**
     * A blank or malformed owner string becomes a null owner instead of failing the lookup or
     * batch.
     */
    private static CanonicalState fromDatabase(Database.CanonicalLocationRecord record,
                                               long revision) {
        UUID owner = null;
        if (record.ownerUuid() != null && !record.ownerUuid().isBlank()) {
            try {
                owner = UUID.fromString(record.ownerUuid());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new CanonicalState(record.fingerprint(), owner, record.location(), revision);
    }

    /**
     * Groups tagged, accepted occurrences by serial. Every occurrence other than the canonical one
     * is reported as a duplicate, and the chosen locations are queued as one canonical batch.
     */
    public List<DuplicateUnique> findDuplicates(Player player, Collection<Inventory> inventories) {
        Map<String, List<LocalOccurrence>> grouped = new LinkedHashMap<>();
        Set<Inventory> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // One revision is shared by every occurrence seen in this scan, so they all rank the same
        // against earlier observations.
        long observationRevision = nextCanonicalRevision();
        for (Inventory inventory : inventories) {
            if (inventory == null || !visited.add(inventory)) {
                continue;
            }
            String inventoryKey = localInventoryKey(player, inventory);
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                // Tagging here can assign or migrate serials as a side effect of scanning.
                String uuid = ensureTagged(item);
                if (uuid == null) {
                    continue;
                }
                IdentityStatus status = identityStatus(item);
                if (status == IdentityStatus.INVALID || status == IdentityStatus.LEGACY_UNSIGNED) {
                    continue;
                }
                String fingerprint = fingerprinter.fingerprint(item, uniqueKey);
                String location = inventoryKey + ':' + slot;
                grouped.computeIfAbsent(uuid, ignored -> new ArrayList<>())
                        .add(new LocalOccurrence(inventory, slot, item.clone(), fingerprint,
                                location, observationRevision));
            }
        }

        List<DuplicateUnique> duplicates = new ArrayList<>();
        List<CanonicalUpdate> canonicalUpdates = new ArrayList<>();
        for (Map.Entry<String, List<LocalOccurrence>> entry : grouped.entrySet()) {
            String uuid = entry.getKey();
            List<LocalOccurrence> copies = entry.getValue();
            // A serial seen once in this scan makes that slot its canonical location.
            if (copies.size() == 1) {
                LocalOccurrence only = copies.getFirst();
                canonicalUpdates.add(new CanonicalUpdate(uuid, only.fingerprint(), player.getUniqueId(),
                        only.location(), only.revision()));
                continue;
            }
            // May query the database when no persisted state for the serial is cached.
            String canonical = canonicalLocation(uuid);
            // Falls back to the first occurrence found, in inventory order and then slot order,
            // when no canonical location is known or none of the copies sits there.
            LocalOccurrence original = copies.getFirst();
            if (canonical != null) {
                for (LocalOccurrence copy : copies) {
                    if (canonical.equals(copy.location())) {
                        original = copy;
                        break;
                    }
                }
            }
            // For a serial in player inventory slot 3 and in a chest, a canonical location of
            // "player:<uuid>:inventory:3" keeps slot 3 as the original and reports the chest copy.
            canonicalUpdates.add(new CanonicalUpdate(uuid, original.fingerprint(),
                    player.getUniqueId(), original.location(), original.revision()));
            for (LocalOccurrence copy : copies) {
                if (copy != original) {
                    duplicates.add(new DuplicateUnique(uuid, copy.fingerprint(),
                            copy.inventory(), copy.slot(), copy.item()));
                }
            }
        }
        // Queues every chosen location in one batch, under one lock acquisition.
        updateCanonicalBatch(canonicalUpdates);
        return duplicates;
    }

    private static String localInventoryKey(Player player, Inventory inventory) {
        // Reference comparison, so only the player's own inventory objects map to the player keys.
        if (inventory == player.getInventory()) {
            return "player:" + player.getUniqueId() + ":inventory";
        }
        if (inventory == player.getEnderChest()) {
            return "player:" + player.getUniqueId() + ":ender_chest";
        }
        // Other inventories take the scanner's storage key (a block container is "block:..."); one
        // without a storage of its own takes the scanner's open-view key, by its type.
        return InventoryStorageIdentity.resolve(inventory,
                "open:" + player.getUniqueId() + ":" + inventory.getType());
    }

    /**
     * One tracked, accepted stack found in a scan; the cloned item keeps the report stable if the
     * slot changes later.
     */
    private record LocalOccurrence(Inventory inventory, int slot, ItemStack item,
                                   String fingerprint, String location, long revision) {}

    /**
     * NOT_TRACKED for stacks outside tracking, MISSING for no serial, LEGACY_* for old or unsigned
     * tags, VALID for a current signature, INVALID for meta or signature that fails every check.
     */
    public enum IdentityStatus { NOT_TRACKED, MISSING, LEGACY_UNSIGNED, LEGACY_SIGNED, VALID, INVALID }

    public record InvalidIdentity(Inventory inventory, int slot, ItemStack item,
                                  IdentityStatus status) {}

    public record DuplicateUnique(String uuid, String fingerprint, Inventory inventory,
                                  int slot, ItemStack item) {}

    /** Immutable input for a coalesced canonical-location batch. */
    public record CanonicalUpdate(String uuid, String fingerprint, UUID owner, String location,
                                  long revision) {}

    /**
     * A location snapshot for one serial; revision is 0 when the state was loaded from the
     * database without a matching submitted update.
     */
    private record CanonicalState(String fingerprint, UUID owner, String location, long revision) {}

    /**
     * Queued write for one serial; it carries the revision so newestCompatible can order competing
     * entries.
     */
    record PendingCanonicalUpdate(String uuid, String fingerprint, UUID owner, String location,
                                  long revision) {}
}
