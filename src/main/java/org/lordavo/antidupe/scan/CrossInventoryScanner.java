/*
 * Finds items that carry the same unique identity in more than one inventory, and totals tracked
 * stackable items, across online player storage, open inventories and the containers and entity
 * inventories of loaded chunks. A synchronous scan collects inventory references, records every
 * valid unique-item occurrence in a ScanAccumulator, then finalizes each identity in one pass.
 * Background scans do the same work through a resumable BackgroundScanJob. A one-tick repeating
 * task advances that job within per-tick inventory, chunk and time budgets, first collecting and
 * then finalizing. An identity seen in two or more places is either enforced at once or re-read
 * after a delay until enough matching observations confirm it. The pending maps, queues, active
 * job and cursors are plain fields touched only from scheduler callbacks, and start must run
 * before any background work happens.
 */
package org.lordavo.antidupe.scan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.compatibility.InventoryTrust;
import org.lordavo.antidupe.item.ItemFingerprinter;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.ledger.GlobalQuantityLedgerService;
import org.lordavo.antidupe.performance.PerformanceGuard;
import org.lordavo.antidupe.whitelist.AdminWhitelist;
import org.lordavo.antidupe.world.WorldRuleService;

/**
 * Scans online player inventories, ender chests, loaded block containers, loaded entity inventories, and open
 * inventories for duplicate UUIDs. A duplicate carried from a player inventory into an already-open chest is still
 * detected as another copy.
 */
public final class CrossInventoryScanner {
    /** Anti-Dupe scan target scope. */
    public enum Scope {
        /**
         * Player main inventories, ender chests, each player's open top inventory and every loaded
         * container; only this scope reports its totals to the ledger as a complete scope.
         */
        ALL,
        /**
         * Player main inventories only; chunk scans use this scope and add the chunk's own
         * containers.
         */
        PLAYERS,
        /**
         * Ender chests only, and only in worlds whose rules allow ender-chest scanning.
         */
        ENDER_CHESTS,
        /**
         * Main inventories, ender chests and each player's open top inventory, with no chunk
         * traversal.
         */
        ONLINE_STORAGE,
        /**
         * Block containers and non-player entity inventories of loaded chunks, with no player
         * storage.
         */
        LOADED_CONTAINERS
    }

    private final AntiDupePlugin plugin;
    private final AuditService audits;
    private final ItemFingerprinter fingerprinter;
    private final UniqueItemService uniqueItems;
    private final AdminWhitelist whitelist;
    private final MovementStabilizationService stabilization;
    private final GlobalQuantityLedgerService globalLedger;
    private final WorldRuleService worldRules;
    /** Duplicate candidates awaiting repeated confirmation before quarantine. */
    private final Map<String, PendingDuplicate> pendingDuplicates = new HashMap<>();

    /**
     * Invalid or legacy-unsigned identities awaiting repeated observation, keyed by storage
     * location key plus slot so that each slot has at most one confirmation chain.
     */
    private final Map<String, PendingInvalidIdentity> pendingInvalidIdentities = new HashMap<>();

    /**
     * Timers created by start; confirmation callbacks scheduled later are not kept here, and they
     * become no-ops once stop clears the pending maps they look up.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Deque<BackgroundScanRequest> backgroundScanQueue = new ArrayDeque<>();
    /**
     * Mirrors the scopes in backgroundScanQueue, so each scope is queued at most once and
     * membership checks need no deque walk.
     */
    private final EnumSet<Scope> queuedBackgroundScopes = EnumSet.noneOf(Scope.class);
    /** Queue key is world UUID plus chunk coordinates; the map preserves a bounded FIFO order. */
    private final LinkedHashMap<String, PendingChunkScan> pendingChunkScans = new LinkedHashMap<>();
    /**
     * At most one background job runs at a time; null means the next tick may start a queued
     * request or a chunk batch.
     */
    private BackgroundScanJob activeBackgroundScan;
    /**
     * Zero means no queued request has finished since the last start or stop, so the next one
     * skips the spacing wait.
     */
    private long lastScheduledScanCompletedNanos;
    /**
     * Index into the online-player list where the next periodic inventory batch begins; reduced
     * modulo the current player count on each use.
     */
    private int playerCursor;
    /**
     * Same rotation as playerCursor, kept separately so ender-chest batches progress
     * independently.
     */
    private int enderCursor;

    /**
     * The stabilization service may be null; maxUnstableTicks then treats every player as stable.
     */
    public CrossInventoryScanner(AntiDupePlugin plugin, AuditService audits, ItemFingerprinter fingerprinter,
            UniqueItemService uniqueItems, AdminWhitelist whitelist, MovementStabilizationService stabilization,
            GlobalQuantityLedgerService globalLedger) {
        this.plugin = plugin;
        this.audits = audits;
        this.fingerprinter = fingerprinter;
        this.uniqueItems = uniqueItems;
        this.whitelist = whitelist;
        this.stabilization = stabilization;
        this.globalLedger = globalLedger;
        this.worldRules = new WorldRuleService(plugin);
    }

    public void start() {
        // Cancels any earlier timers first, so calling start twice does not double every scan.
        stop();
        if (!plugin.getConfig().getBoolean("scanner.enabled", true)) {
            return;
        }
        // Each period is read in minutes and converted to ticks; the same value serves as initial
        // delay and repeat interval.
        long playerPeriod = minutesAsTicks("scanner.online-inventory-minutes", 5L);
        long enderPeriod = minutesAsTicks("scanner.ender-chest-minutes", 10L);
        long containerPeriod = minutesAsTicks("scanner.loaded-containers-minutes", 15L);
        long crossPeriod = minutesAsTicks("scanner.uuid-crosscheck-minutes", 15L);
        long ledgerPeriod = minutesAsTicks("scanner.ledger-audit-minutes", 30L);

        // Periodic player and ender-chest audits call the audit service directly per player,
        // bypassing the background queue and its confirmation logic.
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> incrementalPlayers(false), playerPeriod,
                playerPeriod));
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> incrementalPlayers(true), enderPeriod, enderPeriod));
        // Container, crosscheck and ledger timers only enqueue requests; queueBackgroundScan
        // collapses simultaneous ALL requests into one job.
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin,
                () -> queueBackgroundScan(Scope.LOADED_CONTAINERS, "scheduled loaded-container audit"), containerPeriod,
                containerPeriod));
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin,
                () -> queueBackgroundScan(Scope.ALL, "scheduled UUID crosscheck"), crossPeriod, crossPeriod));
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin,
                () -> queueBackgroundScan(Scope.ALL, "scheduled ledger integrity audit"), ledgerPeriod, ledgerPeriod));
        // Runs every tick and is the only driver of background jobs and automatic chunk batches.
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::runBackgroundWork, 1L, 1L));
        // Delays the first full scan, at least one tick, so the global ledger gets an initial
        // baseline without waiting for the first periodic ALL timer.
        long startupDelay = Math.max(1L,
                plugin.getConfig().getLong("persistent-global-ledger.startup-baseline-delay-ticks", 40L));
        tasks.add(Bukkit.getScheduler().runTaskLater(plugin,
                () -> queueBackgroundScan(Scope.ALL, "startup global-ledger baseline"), startupDelay));
    }

    private long minutesAsTicks(String path, long fallback) {
        // Values below one minute clamp to one; for example, 5 minutes gives 5 * 60 * 20 = 6000
        // ticks, assuming 20 ticks per second.
        return Math.max(1L, plugin.getConfig().getLong(path, fallback)) * 60L * 20L;
    }

    /**
     * Audits up to a batch of players per run, starting at the stored cursor and wrapping around
     * the list. The cursor advances only by the players actually handled, so a run cut short by
     * the time budget resumes where it stopped. Example: 12 players, cursor 8, batch 10 and no
     * deadline hit audit indices 8 to 11 and 0 to 5, leaving the cursor at (8 + 10) % 12 = 6.
     */
    private void incrementalPlayers(boolean ender) {
        if (PerformanceGuard.shouldDeferBackgroundWork(plugin)) {
            return;
        }
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        if (players.isEmpty()) {
            return;
        }

        int batch = Math.max(1, plugin.getConfig().getInt("scanner.players-per-batch", 10));
        int cursor = ender ? enderCursor : playerCursor;
        long deadline = PerformanceGuard.deadlineFromNow(plugin, plugin.getConfig().getDouble(
                "performance.periodic-player-audits.maximum-milliseconds-per-tick", 2.5));
        int handled = 0;
        // Capping at the player count keeps one run from auditing the same player twice when the
        // batch is larger than the server.
        for (int count = 0; count < Math.min(batch, players.size()) && !PerformanceGuard.deadlineReached(deadline);
                count++) {
            // The modulo also absorbs a stale cursor left larger than the list after players
            // disconnected.
            Player player = players.get((cursor + count) % players.size());
            Inventory inventory = ender ? player.getEnderChest() : player.getInventory();
            audits.auditUniqueItems(player, List.of(inventory), ender ? "periodic ender-chest audit"
                    : "periodic inventory audit");
            handled++;
        }
        cursor = (cursor + handled) % players.size();
        if (ender) {
            enderCursor = cursor;
        } else {
            playerCursor = cursor;
        }
    }

    /**
     * Besides cancelling timers, clears every pending confirmation, so delayed confirm callbacks
     * still scheduled find no entry and return.
     */
    public void stop() {
        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        pendingDuplicates.clear();
        pendingInvalidIdentities.clear();
        backgroundScanQueue.clear();
        queuedBackgroundScopes.clear();
        pendingChunkScans.clear();
        // Drops any half-finished job; its accumulated occurrences are never finalized or
        // reported.
        activeBackgroundScan = null;
        // Resetting to zero lets the first queued request after a restart run without waiting for
        // spacing.
        lastScheduledScanCompletedNanos = 0L;
    }

    /**
     * Queues the newly loaded chunk for a bounded deferred scan, coalescing repeated load/unload churn by chunk key and
     * processing only a small amount of work in each tick of the background task.
     */
    public void queueChunkScan(Chunk chunk) {
        // Automatic chunk scans can be switched off in configuration; manual chunk scans ignore
        // that switch.
        if (chunk == null || !plugin.getConfig().getBoolean("scanner.automatic-chunk-scans", true)) {
            return;
        }
        // The pending limit never drops below 16, whatever the configuration says.
        int maximumPending = Math.max(16, plugin.getConfig().getInt("scanner.maximum-pending-chunk-scans", 512));
        // Keyed by world UUID and chunk coordinates, the same format queueManualChunkScan uses, so
        // both kinds of request coalesce on one entry.
        String key = chunk.getWorld().getUID() + ":" + chunk.getX() + ":" + chunk.getZ();
        // A chunk already queued keeps its earlier ready time and reason, so repeated load and
        // unload churn does not push its scan back.
        if (pendingChunkScans.containsKey(key)) {
            return;
        }
        // When the queue is full, the chunk is not queued; a loaded-container scan is requested
        // instead, which covers every loaded chunk including this one.
        if (pendingChunkScans.size() >= maximumPending) {
            queueBackgroundScan(Scope.LOADED_CONTAINERS, "chunk-load overflow safety audit");
            return;
        }
        // Ticks are converted to nanoseconds at 50 ms per tick; the default 20 ticks becomes
        // 1_000_000_000 ns, one second after the load.
        long delay = Math.max(1L, plugin.getConfig().getLong("scanner.chunk-scan-delay-ticks", 20L));
        // Insertion order of the LinkedHashMap gives nextAutomaticChunkJob its oldest-first order.
        pendingChunkScans.put(key,
                new PendingChunkScan(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ(),
                        System.nanoTime() + delay * 50_000_000L, "automatic chunk-load scan"));
    }

    /** Queues one of the public manual scan modes instead of running inventory traversal on the caller's tick. */
    public void queueScan(Scope scope, String reason) {
        queueBackgroundScan(scope == null ? Scope.ALL : scope, reason);
    }

    /** Queues a manual chunk scan for the bounded background task, keeping each tick inside the configured budget. */
    public void queueManualChunkScan(Chunk chunk, String reason) {
        // Manual requests bypass the automatic-scan switch and are ready immediately.
        if (chunk == null) {
            return;
        }
        int maximumPending = Math.max(16, plugin.getConfig().getInt("scanner.maximum-pending-chunk-scans", 512));
        String key = chunk.getWorld().getUID() + ":" + chunk.getX() + ":" + chunk.getZ();
        // A chunk already in the queue is always accepted even when the queue is full; only a new
        // key triggers the overflow path.
        if (pendingChunkScans.size() >= maximumPending && !pendingChunkScans.containsKey(key)) {
            // Overflow falls back to a full scan rather than a container-only one, because a chunk
            // job also covers player main inventories.
            queueBackgroundScan(Scope.ALL, reason + " [queue overflow]");
            return;
        }
        // Replacing an existing key keeps its place in LinkedHashMap iteration order but makes it
        // ready now and updates the reason.
        pendingChunkScans.put(key,
                new PendingChunkScan(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ(), System.nanoTime(),
                        reason));
    }

    /**
     * Clears delayed duplicate and invalid-identity observations, since any observation captured earlier may
     * describe an obsolete inventory state.
     */
    public void invalidatePendingConfirmations(String reason) {
        if (pendingDuplicates.isEmpty() && pendingInvalidIdentities.isEmpty()) {
            return;
        }
        // The count is taken before clearing so the log reports how many confirmations were
        // discarded.
        int count = pendingDuplicates.size() + pendingInvalidIdentities.size();
        pendingDuplicates.clear();
        pendingInvalidIdentities.clear();
        plugin.consoleLog().high("Invalidated " + count + " pending cross-inventory duplicate confirmation(s): "
                + reason);
    }

    public ScanResult scan(String reason) {
        return scan(Scope.ALL, reason);
    }

    /** Synchronously scans every inventory in the given scope. */
    public ScanResult scan(Scope scope, String reason) {
        // Only a scan of scope ALL is passed to the ledger as a complete scope.
        return scanRefs(collectInventories(scope, null), reason, scope == Scope.ALL);
    }

    /**
     * Synchronously scans online player inventories plus the block containers and entity inventories of the given
     * chunk.
     */
    public ScanResult scanChunk(Chunk chunk, String reason) {
        // Chunk scans are never complete because they cover only one chunk plus player main
        // inventories.
        return scanRefs(collectInventories(Scope.PLAYERS, chunk), reason, false);
    }

    /**
     * Runs collection and finalization in one call on the caller's tick, with no time budget.
     */
    private ScanResult scanRefs(List<InventoryRef> refs, String reason, boolean completeScope) {
        ScanAccumulator accumulator = new ScanAccumulator();
        for (InventoryRef ref : refs) {
            accumulateInventory(accumulator, ref, reason);
        }
        return finishScan(accumulator, reason, completeScope);
    }

    /**
     * Records one inventory into the accumulator: tracked stackables are summed by fingerprint,
     * and each valid unique item becomes an Occurrence under its UUID. Finalization later decides
     * which UUIDs are duplicated. The same accumulator is reused across many calls, so one scan's
     * duplicate detection spans every inventory it visits.
     */
    private void accumulateInventory(ScanAccumulator accumulator, InventoryRef ref, String reason) {
        // Skips inventories in worlds whose policy does not scan and inventory objects already
        // seen in this accumulator.
        if (!WorldRuleService.scans(policyFor(ref)) || !accumulator.seenInventories.add(ref.inventory())) {
            return;
        }
        // A second, distinct inventory object that resolves to the same storage key is also
        // skipped, so one storage is never counted twice.
        if (ref.locationKey() != null && !accumulator.seenStorageKeys.add(ref.locationKey())) {
            return;
        }
        accumulator.inventories++;
        // One revision per inventory; every occurrence read from this inventory shares it, and the
        // value travels into the canonical update.
        long observationRevision = uniqueItems.nextCanonicalRevision();
        ItemStack[] contents = ref.inventory().getContents();
        // The result slot of an open workstation shows a preview of its inputs, not a stored item.
        Player viewer = ref.ownerPlayer();
        // Only applies when this inventory is the owner's open top inventory and its type has a
        // virtual result slot; otherwise no slot is skipped.
        InventoryView workstation = viewer != null && viewer.getOpenInventory().getTopInventory() == ref.inventory()
                && AuditService.isVirtualResultInventory(ref.inventory().getType()) ? viewer.getOpenInventory() : null;
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (workstation != null && workstation.getSlotType(slot) == InventoryType.SlotType.RESULT) {
                continue;
            }
            // Stackable totals are gathered before the unique-identity check, so the ledger sees
            // every tracked stack whether or not it carries a UUID.
            if (fingerprinter.isTrackedStackable(item)) {
                String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
                accumulator.stackableTotals.merge(fingerprint, item.getAmount(), Integer::sum);
            }
            // ensureTagged may tag the item as a side effect; a null UUID means the stack is not a
            // unique item and is not recorded as an occurrence.
            String uuid = uniqueItems.ensureTagged(item);
            if (uuid == null) {
                continue;
            }
            UniqueItemService.IdentityStatus identityStatus = uniqueItems.identityStatus(item);
            // Invalid or legacy-unsigned identities start their own delayed confirmation and are
            // neither counted as unique items nor considered for duplicates.
            if (identityStatus == UniqueItemService.IdentityStatus.INVALID
                    || identityStatus == UniqueItemService.IdentityStatus.LEGACY_UNSIGNED) {
                queueInvalidIdentity(ref, slot, item, reason);
                continue;
            }
            accumulator.uniqueItemsSeen++;
            String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
            // The item is cloned so the occurrence keeps this moment's stack even if the slot
            // changes later; the location key is the storage key plus the slot.
            accumulator.occurrences.computeIfAbsent(uuid, ignored -> new ArrayList<>()).add(
                    new Occurrence(ref, slot, item.clone(), fingerprint, ref.locationKey() + ":" + slot,
                            observationRevision));
        }
    }

    /**
     * Finalizes every UUID in first-seen order and then writes all single-occurrence canonical
     * locations in one batch call.
     */
    private ScanResult finishScan(ScanAccumulator accumulator, String reason, boolean completeScope) {
        int duplicates = 0;
        int quarantined = 0;
        List<UniqueItemService.CanonicalUpdate> canonicalUpdates = new ArrayList<>();
        for (Map.Entry<String, List<Occurrence>> entry : accumulator.occurrences.entrySet()) {
            FinalizedOccurrence finalized = finalizeOccurrence(entry, reason);
            duplicates += finalized.duplicates();
            quarantined += finalized.quarantined();
            if (finalized.canonicalUpdate() != null) {
                canonicalUpdates.add(finalized.canonicalUpdate());
            }
        }
        uniqueItems.updateCanonicalBatch(canonicalUpdates);
        return completeScan(accumulator, reason, completeScope, duplicates, quarantined);
    }

    /**
     * Produces either the safe canonical location for a valid single occurrence, a duplicate decision, or a delayed
     * duplicate confirmation.
     */
    private FinalizedOccurrence finalizeOccurrence(Map.Entry<String, List<Occurrence>> entry, String reason) {
        // A UUID with n observed copies counts n - 1 duplicates; for example, 3 copies give 2. A
        // single copy is not a duplicate and yields a canonical update that records its
        // fingerprint, owner, location and observation revision.
        String uuid = entry.getKey();
        List<Occurrence> copies = entry.getValue();
        if (copies.size() == 1) {
            Occurrence only = copies.getFirst();
            return new FinalizedOccurrence(0, 0, new UniqueItemService.CanonicalUpdate(uuid, only.fingerprint(),
                    only.ref().ownerUuid(), only.locationKey(), only.revision()));
        }
        int duplicates = copies.size() - 1;
        // With confirmation enabled, duplicates are counted now but nothing is quarantined until
        // confirmDuplicate has enough matching re-reads.
        if (confirmationEnabled()) {
            queueConfirmation(uuid, copies, reason);
            return new FinalizedOccurrence(duplicates, 0, null);
        }
        // A background scan reads its inventories ticks apart, so the copies are read again from
        // their slots before anything is enforced.
        return new FinalizedOccurrence(duplicates, enforceOccurrences(uuid, occurrencesForReferences(uuid,
                copies.stream().map(copy -> new OccurrenceReference(copy.ref(), copy.slot())).toList()), reason), null);
    }

    private ScanResult completeScan(ScanAccumulator accumulator, String reason, boolean completeScope, int duplicates,
            int quarantined) {
        // The completeScope flag tells the ledger whether the totals cover every scanned inventory
        // or only part of them.
        globalLedger.reconcileLater(accumulator.stackableTotals, reason, completeScope);
        plugin.consoleLog().med("Anti-Dupe scan complete: scope=" + reason + ", inventories=" + accumulator.inventories
                + ", uniqueItems=" + accumulator.uniqueItemsSeen + ", duplicateUUIDs=" + duplicates
                + ", removed=" + quarantined + ", stackableFingerprints=" + accumulator.stackableTotals.size());
        // The duplicate count includes candidates still awaiting confirmation, while quarantined
        // counts only items the audit service removed in this pass.
        return new ScanResult(accumulator.inventories, accumulator.uniqueItemsSeen, duplicates, quarantined,
                accumulator.stackableTotals.size());
    }

    /**
     * Coalesces repeated background jobs by scope. A waiting or active all-world audit
     * covers every narrower loaded-container request.
     */
    private void queueBackgroundScan(Scope scope, String reason) {
        // Example: if the loaded-container timer fires while an ALL request waits, the container
        // request is dropped. Likewise, an ALL request removes any waiting container request
        // before it is queued.
        if (scope == Scope.ALL) {
            backgroundScanQueue.removeIf(request -> request.scope() == Scope.LOADED_CONTAINERS);
            queuedBackgroundScopes.remove(Scope.LOADED_CONTAINERS);
        } else if (scope == Scope.LOADED_CONTAINERS && (queuedBackgroundScopes.contains(Scope.ALL)
                || activeBackgroundScan != null && activeBackgroundScan.scheduled
                && activeBackgroundScan.completeScope)) {
            return;
        }
        // A second request for a scope that is already queued, or already running as a scheduled
        // job, is dropped; for example, the crosscheck and ledger timers firing together produce
        // one ALL job.
        if (queuedBackgroundScopes.contains(scope) || activeBackgroundScan != null && activeBackgroundScan.scheduled
                && activeBackgroundScan.scope == scope) {
            return;
        }
        backgroundScanQueue.addLast(new BackgroundScanRequest(scope, reason));
        queuedBackgroundScopes.add(scope);
    }

    /**
     * Queues a follow-up full scan. Any pending loaded-container request is removed first
     * because a full audit includes that storage.
     */
    private void queueFollowUpFullScan(String reason) {
        // Unlike queueBackgroundScan, an active full scan does not block this request, so a full
        // scan that starts after the item moved is always queued.
        backgroundScanQueue.removeIf(request -> request.scope() == Scope.LOADED_CONTAINERS);
        queuedBackgroundScopes.remove(Scope.LOADED_CONTAINERS);
        if (queuedBackgroundScopes.contains(Scope.ALL)) {
            return;
        }
        backgroundScanQueue.addLast(new BackgroundScanRequest(Scope.ALL, reason));
        queuedBackgroundScopes.add(Scope.ALL);
    }

    /** Advances a bounded per-tick collection step and, once input is exhausted, a finalization step. */
    private void runBackgroundWork() {
        // When the performance guard defers, no progress is made this tick and all timestamps stay
        // unchanged.
        if (PerformanceGuard.shouldDeferBackgroundWork(plugin)) {
            return;
        }
        if (activeBackgroundScan == null) {
            // The spacing applies only to queued requests; automatic chunk batches may start at
            // any idle tick.
            long spacingSeconds = Math.max(0L,
                    plugin.getConfig().getLong("performance.background-scans.minimum-spacing-seconds", 10L));
            long elapsed = System.nanoTime() - lastScheduledScanCompletedNanos;
            // Example: with 10 seconds spacing, a queued request waits until 10_000_000_000 ns
            // have passed since the previous queued job finished.
            boolean scheduledReady = !backgroundScanQueue.isEmpty()
                    && (lastScheduledScanCompletedNanos == 0L
                    || elapsed >= spacingSeconds * 1_000_000_000L);
            if (scheduledReady) {
                BackgroundScanRequest request = backgroundScanQueue.pollFirst();
                queuedBackgroundScopes.remove(request.scope());
                activeBackgroundScan = createScheduledBackgroundJob(request);
            }
            // Chunk batches run only when no queued request could start this tick, so queued
            // requests take precedence once spacing allows.
            if (activeBackgroundScan == null) {
                activeBackgroundScan = nextAutomaticChunkJob();
            }
            if (activeBackgroundScan == null) {
                return;
            }
        }

        // Collection and finalization never share a tick; the tick that finishes collection only
        // prepares the finalization iterator.
        if (!activeBackgroundScan.collectionComplete) {
            if (!runBackgroundStep(activeBackgroundScan)) {
                return;
            }
            activeBackgroundScan.collectionComplete = true;
            // The iterator walks the accumulator's LinkedHashMap, so UUIDs are finalized in the
            // order they were first observed.
            activeBackgroundScan.finalizationIterator = activeBackgroundScan.accumulator.occurrences.entrySet()
                    .iterator();
            return;
        }

        if (!runBackgroundFinalizationStep(activeBackgroundScan)) {
            return;
        }
        BackgroundScanJob completed = activeBackgroundScan;
        activeBackgroundScan = null;
        // A job that saw a player disconnect, a world unload or an unloaded chunk is reported as
        // incomplete even if its scope was ALL.
        completeScan(completed.accumulator, completed.reason,
                completed.completeScope && !completed.incomplete, completed.duplicates, completed.quarantined);
        // Only jobs taken from the request queue set the spacing timestamp; chunk batches leave it
        // untouched.
        if (completed.scheduled) {
            lastScheduledScanCompletedNanos = System.nanoTime();
        }
    }

    /**
     * Finalizes UUIDs until the count limit or the time budget is reached, writes that tick's
     * canonical updates as one batch, and returns true once every UUID has been processed.
     */
    private boolean runBackgroundFinalizationStep(BackgroundScanJob job) {
        int maximum = Math.max(1,
                plugin.getConfig().getInt("performance.background-scans.maximum-finalizations-per-tick", 256));
        long deadline = PerformanceGuard.deadlineFromNow(plugin,
                plugin.getConfig().getDouble("performance.background-scans.maximum-milliseconds-per-tick", 3.0));
        // Initial capacity is capped at 256 so a very large configured maximum does not
        // preallocate a large list.
        List<UniqueItemService.CanonicalUpdate> canonicalUpdates = new ArrayList<>(Math.min(maximum, 256));
        for (int handled = 0; job.finalizationIterator.hasNext() && handled < maximum
                && !PerformanceGuard.deadlineReached(deadline); handled++) {
            FinalizedOccurrence finalized = finalizeOccurrence(job.finalizationIterator.next(), job.reason);
            job.duplicates += finalized.duplicates();
            job.quarantined += finalized.quarantined();
            if (finalized.canonicalUpdate() != null) {
                canonicalUpdates.add(finalized.canonicalUpdate());
            }
        }
        uniqueItems.updateCanonicalBatch(canonicalUpdates);
        return !job.finalizationIterator.hasNext();
    }

    /**
     * Walks pending chunks oldest first and takes up to one batch of entries whose ready time has
     * passed. Entries not yet ready are skipped rather than stopping the walk, so a manual request
     * queued behind a delayed automatic one can still run. Taken entries are removed from the
     * queue.
     */
    private BackgroundScanJob nextAutomaticChunkJob() {
        if (pendingChunkScans.isEmpty()) {
            return null;
        }
        long now = System.nanoTime();
        int batchSize = Math.max(1, plugin.getConfig().getInt("scanner.chunk-scans-per-batch", 8));
        List<PendingChunkScan> chunks = new ArrayList<>();
        Iterator<Map.Entry<String, PendingChunkScan>> iterator = pendingChunkScans.entrySet().iterator();
        while (iterator.hasNext() && chunks.size() < batchSize) {
            PendingChunkScan pending = iterator.next().getValue();
            if (pending.readyAtNanos() > now) {
                continue;
            }
            chunks.add(pending);
            iterator.remove();
        }
        if (chunks.isEmpty()) {
            return null;
        }
        String reason = chunks.size() == 1 ? chunks.getFirst().reason()
                : "automatic/manual chunk batch (" + chunks.size() + " chunks)";
        // Chunk batches use PLAYERS scope, so each batch also re-reads every online player's main
        // inventory; they are neither complete nor counted for spacing.
        return createBackgroundJob(Scope.PLAYERS, reason, false, false, chunks);
    }

    /** Captures the scanned worlds on the main thread before the collector advances. */
    private BackgroundScanJob createScheduledBackgroundJob(BackgroundScanRequest request) {
        List<UUID> worlds = new ArrayList<>();
        // Only ALL and LOADED_CONTAINERS traverse chunks; other scopes get no worlds and start
        // with chunk discovery already finished.
        if (request.scope() == Scope.ALL || request.scope() == Scope.LOADED_CONTAINERS) {
            for (World world : Bukkit.getWorlds()) {
                if (WorldRuleService.scans(worldRules.policy(world))) {
                    worlds.add(world.getUID());
                }
            }
        }
        return createBackgroundJob(request.scope(), request.reason(),
                request.scope() == Scope.ALL, true, List.of(), worlds);
    }

    private BackgroundScanJob createBackgroundJob(Scope scope, String reason, boolean completeScope,
            boolean scheduled, List<PendingChunkScan> chunks) {
        return createBackgroundJob(scope, reason, completeScope, scheduled, chunks, List.of());
    }

    /**
     * Copies both lists and snapshots the online players at creation, so later joins are not
     * scanned by this job and later quits mark it incomplete.
     */
    private BackgroundScanJob createBackgroundJob(Scope scope, String reason, boolean completeScope,
            boolean scheduled, List<PendingChunkScan> chunks, List<UUID> scheduledWorlds) {
        return new BackgroundScanJob(scope, reason, completeScope, scheduled,
                List.copyOf(chunks), List.copyOf(scheduledWorlds), onlinePlayerIds(scope));
    }

    /** Snapshot online player identities only for traversal modes that inspect player storage. */
    private static List<UUID> onlinePlayerIds(Scope scope) {
        // Returns an empty list for LOADED_CONTAINERS, the one scope that does not read player
        // storage.
        if (scope != Scope.ALL && scope != Scope.PLAYERS && scope != Scope.ENDER_CHESTS
                && scope != Scope.ONLINE_STORAGE) {
            return List.of();
        }
        return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).toList();
    }

    /**
     * Advances collection within the per-tick inventory, chunk and time budgets; returns true once collection is
     * complete.
     */
    private boolean runBackgroundStep(BackgroundScanJob job) {
        // Each loop pass does one unit of work in a fixed order: drain a discovered inventory,
        // else expand the next snapshotted player, else discover the next chunk. Draining first
        // keeps the queue short. A chunk's containers are usually read in the same tick as their
        // discovery, up to the inventory budget.
        int maximumInventories = Math.max(1,
                plugin.getConfig().getInt("performance.background-scans.maximum-inventories-per-tick", 32));
        int maximumChunks = Math.max(1,
                plugin.getConfig().getInt("performance.background-scans.maximum-chunks-per-tick", 4));
        long deadline = PerformanceGuard.deadlineFromNow(plugin, plugin.getConfig().getDouble(
                "performance.background-scans.maximum-milliseconds-per-tick", 3.0));
        int handledInventories = 0;
        int handledChunks = 0;
        while (!PerformanceGuard.deadlineReached(deadline)) {
            if (!job.pendingInventories.isEmpty()) {
                // Hitting the inventory budget ends the tick with work still pending.
                if (handledInventories >= maximumInventories) {
                    return false;
                }
                accumulateInventory(job.accumulator, job.pendingInventories.removeFirst(), job.reason);
                handledInventories++;
                continue;
            }
            if (job.nextPlayer < job.onlinePlayers.size()) {
                Player player = Bukkit.getPlayer(job.onlinePlayers.get(job.nextPlayer++));
                // A player missing from the snapshot still advances nextPlayer, so the job
                // finishes anyway but without a complete-scope claim.
                if (player == null || !player.isOnline()) {
                    // A disconnect during scanning cannot prove that every possible duplicate
                    // was observed, so do not present the result as a complete proof.
                    job.incomplete = true;
                    continue;
                }
                enqueueOnlinePlayerInventories(job, player);
                continue;
            }
            // Reaching this point means no inventories remain and every player has been expanded,
            // so the result equals whether chunk discovery is done; the chunk budget ends the tick
            // otherwise.
            if (job.chunkDiscoveryComplete || handledChunks >= maximumChunks) {
                return job.pendingInventories.isEmpty() && job.nextPlayer >= job.onlinePlayers.size()
                        && job.chunkDiscoveryComplete;
            }
            Chunk chunk = nextBackgroundChunk(job);
            if (chunk == null) {
                job.chunkDiscoveryComplete = true;
                continue;
            }
            enqueueChunkInventories(job, chunk);
            handledChunks++;
        }
        // The time budget ran out before collection finished.
        return false;
    }

    /** Processes explicitly queued chunks first, then the loaded chunks of all worlds captured at scheduling time. */
    private Chunk nextBackgroundChunk(BackgroundScanJob job) {
        // Each explicit chunk is looked up by world UUID and coordinates now, since the chunk may
        // have unloaded after it was queued.
        while (job.nextExplicitChunk < job.chunks.size()) {
            PendingChunkScan reference = job.chunks.get(job.nextExplicitChunk++);
            World world = Bukkit.getWorld(reference.worldUuid());
            if (world != null && world.isChunkLoaded(reference.chunkX(), reference.chunkZ())) {
                return world.getChunkAt(reference.chunkX(), reference.chunkZ());
            }
            // An unloaded or removed requested chunk cannot be proven empty.
            job.incomplete = true;
        }
        while (true) {
            // Chunks captured from a world's loaded list may have unloaded during an earlier
            // paused tick; they are skipped and the job is marked incomplete.
            if (job.nextWorldChunk < job.currentWorldChunks.length) {
                Chunk chunk = job.currentWorldChunks[job.nextWorldChunk++];
                if (chunk.isLoaded()) {
                    return chunk;
                }
                job.incomplete = true;
                continue;
            }
            // Returns null only after the explicit chunks and every captured world are exhausted.
            if (job.nextWorld >= job.scheduledWorlds.size()) {
                return null;
            }
            World world = Bukkit.getWorld(job.scheduledWorlds.get(job.nextWorld++));
            if (world == null) {
                // Unloading during the scan may remove unobserved storage.
                job.incomplete = true;
                continue;
            }
            // Refresh when advancing worlds so chunks loaded during an earlier yielded pause are included.
            job.currentWorldChunks = world.getLoadedChunks();
            job.nextWorldChunk = 0;
        }
    }

    /**
     * Uses the same descriptions and keys as addChunk, so background and synchronous scans
     * identify storage identically; players are excluded because their storage is read through the
     * player path.
     */
    private void enqueueChunkInventories(BackgroundScanJob job, Chunk chunk) {
        World world = chunk.getWorld();
        if (!WorldRuleService.scans(worldRules.policy(world))) {
            return;
        }
        for (BlockState state : chunk.getTileEntities()) {
            if (state instanceof Container container) {
                Inventory inventory = container.getInventory();
                enqueueInventory(job, inventoryRef(inventory, null,
                        world.getName() + " block container @ " + state.getX() + "," + state.getY() + ","
                                + state.getZ(),
                        InventoryStorageIdentity.blockKey(
                                world.getUID(), state.getX(), state.getY(), state.getZ())));
            }
        }
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Player) && entity instanceof InventoryHolder holder) {
                Inventory inventory = holder.getInventory();
                enqueueInventory(job, inventoryRef(inventory, null,
                        world.getName() + " entity inventory: " + entity.getType() + " " + entity.getUniqueId(),
                        "entity:" + entity.getUniqueId()));
            }
        }
    }

    /** Queues a player's storage with the same descriptions and keys as synchronous collection. */
    private void enqueueOnlinePlayerInventories(BackgroundScanJob job, Player player) {
        // Applies the same scope rules as addOnlineInventories: PLAYERS skips ender chests,
        // ENDER_CHESTS skips the main inventory, and only ALL and ONLINE_STORAGE add the open top
        // inventory.
        World world = player.getWorld();
        if (!WorldRuleService.scans(worldRules.policy(world))) {
            return;
        }
        if (job.scope != Scope.ENDER_CHESTS) {
            enqueueInventory(job, inventoryRef(player.getInventory(), player,
                    "player inventory: " + player.getName(),
                    "player:" + player.getUniqueId() + ":inventory"));
        }
        if (job.scope != Scope.PLAYERS && worldRules.scanEnderChest(world)) {
            enqueueInventory(job, inventoryRef(player.getEnderChest(), player,
                    "ender chest: " + player.getName(), "player:" + player.getUniqueId() + ":ender_chest"));
        }
        if (job.scope == Scope.ALL || job.scope == Scope.ONLINE_STORAGE) {
            Inventory top = player.getOpenInventory().getTopInventory();
            // Custom inventories the trust check exempts are never queued.
            if (!InventoryTrust.isExemptCustomInventory(plugin, top)) {
                enqueueInventory(job, inventoryRef(top, player,
                        "open inventory for " + player.getName() + ": " + top.getType(),
                        "open:" + player.getUniqueId() + ":" + top.getType()));
            }
        }
    }

    /**
     * Deduplicates across the whole job before inventories reach the accumulator. A null inventory
     * is ignored. An inventory object is recorded as discovered even when its storage key turns
     * out to be a repeat, so that object is not examined again.
     */
    private static void enqueueInventory(BackgroundScanJob job, InventoryRef ref) {
        if (ref.inventory() != null && job.discoveredInventories.add(ref.inventory())) {
            if (ref.locationKey() != null && !job.discoveredStorageKeys.add(ref.locationKey())) {
                return;
            }
            job.pendingInventories.addLast(ref);
        }
    }

    private boolean confirmationEnabled() {
        return plugin.getConfig().getBoolean("cross-inventory-protection.confirmation.enabled", true);
    }

    /**
     * Starts one confirmation chain per storage slot; a slot already pending keeps its original
     * first-seen time, match count and reason.
     */
    private void queueInvalidIdentity(InventoryRef ref, int slot, ItemStack item, String reason) {
        String key = ref.locationKey() + ":" + slot;
        if (pendingInvalidIdentities.containsKey(key)) {
            return;
        }
        // The first observation counts as one match; the fingerprint captured here is what later
        // re-reads must equal.
        PendingInvalidIdentity pending = new PendingInvalidIdentity(ref, slot,
                fingerprinter.fingerprint(item, uniqueItems.uniqueKey()), reason, 1, System.currentTimeMillis());
        pendingInvalidIdentities.put(key, pending);
        long delay = Math.max(1L, plugin.getConfig().getLong("two-stage-enforcement.confirmation-delay-ticks", 3L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> confirmInvalidIdentity(key), delay);
    }

    /**
     * Re-reads the slot each delay and drops the chain as soon as the world stops being scanned,
     * the entry expires, the slot empties, the identity becomes valid or the fingerprint changes.
     * Example: with 3 required matches and a 3-tick delay, the re-read at +3 ticks makes 2 matches
     * and reschedules; the one at +6 ticks makes 3 and hands the item to the audit service.
     */
    private void confirmInvalidIdentity(String key) {
        PendingInvalidIdentity pending = pendingInvalidIdentities.get(key);
        // A missing entry means stop or invalidatePendingConfirmations cleared it after this
        // callback was scheduled.
        if (pending == null) {
            return;
        }
        WorldRuleService.Policy policy = policyFor(pending.ref());
        if (!WorldRuleService.scans(policy)) {
            pendingInvalidIdentities.remove(key);
            return;
        }
        // Expiry is counted from the first observation; the default 30 seconds becomes 30_000 ms.
        long expiry = Math.max(1L, plugin.getConfig()
                .getLong("two-stage-enforcement.candidate-expiry-seconds", 30L)) * 1_000L;
        if (System.currentTimeMillis() - pending.firstSeenMillis() > expiry) {
            pendingInvalidIdentities.remove(key);
            return;
        }
        ItemStack current = pending.ref().inventory().getItem(pending.slot());
        UniqueItemService.IdentityStatus status = uniqueItems.identityStatus(current);
        if (current == null || (status != UniqueItemService.IdentityStatus.INVALID
                && status != UniqueItemService.IdentityStatus.LEGACY_UNSIGNED)) {
            pendingInvalidIdentities.remove(key);
            return;
        }
        String fingerprint = fingerprinter.fingerprint(current, uniqueItems.uniqueKey());
        if (!fingerprint.equals(pending.fingerprint())) {
            pendingInvalidIdentities.remove(key);
            return;
        }
        int matches = pending.matches() + 1;
        // At least two matches are always required, so the first sighting alone never triggers
        // enforcement.
        int required = Math.max(2, plugin.getConfig().getInt("two-stage-enforcement.required-matches", 2));
        if (matches < required) {
            pendingInvalidIdentities.put(key, new PendingInvalidIdentity(pending.ref(), pending.slot(),
                    pending.fingerprint(), pending.reason(), matches, pending.firstSeenMillis()));
            long delay = Math.max(1L, plugin.getConfig().getLong("two-stage-enforcement.confirmation-delay-ticks", 3L));
            Bukkit.getScheduler().runTaskLater(plugin, () -> confirmInvalidIdentity(key), delay);
            return;
        }
        // The entry is removed before handing off, so a later scan of the same slot can start a
        // fresh chain.
        pendingInvalidIdentities.remove(key);
        InventoryRef ref = pending.ref();
        audits.handleInvalidSignedIdentity(ref.ownerPlayer(), ref.ownerUuid(), ref.ownerName(), ref.inventory(),
                pending.slot(), current.clone(), pending.reason() + " [confirmed cross-inventory signature failure]",
                false, policyFor(ref));
    }

    /**
     * Starts one confirmation chain per UUID; while one is pending, later scans that see the same
     * UUID neither restart it nor change its slots.
     */
    private void queueConfirmation(String uuid, List<Occurrence> copies, String reason) {
        PendingDuplicate existing = pendingDuplicates.get(uuid);
        if (existing != null) {
            return;
        }
        long delay = Math.max(1L, plugin.getConfig().getLong("cross-inventory-protection.confirmation.delay-ticks", 3L));
        long stabilizationDelay = maxUnstableTicks(copies);
        // The first re-read waits until every involved player has finished stabilizing. Example: a
        // 3-tick configured delay and a player with 10 unstable ticks left give max(3, 11) = 11
        // ticks.
        long actualDelay = Math.max(delay, stabilizationDelay + 1L);
        List<OccurrenceReference> references = copies.stream()
                .map(copy -> new OccurrenceReference(copy.ref(), copy.slot())).toList();
        PendingDuplicate pending = new PendingDuplicate(reason, 1, System.currentTimeMillis(), references);
        pendingDuplicates.put(uuid, pending);
        plugin.consoleLog().high("Cross-inventory duplicate candidate " + uuid + " observed in " + copies.size()
                + " locations; confirmation in " + actualDelay + " ticks.");
        Bukkit.getScheduler().runTaskLater(plugin, () -> confirmDuplicate(uuid), actualDelay);
    }

    /**
     * Re-reads the remembered slots and enforces once enough consecutive re-reads still show at
     * least two copies. If fewer than two remain, the item has moved, so the chain ends and a full
     * scan is queued to find it. Waits for stabilizing players do not count as matches.
     */
    private void confirmDuplicate(String uuid) {
        PendingDuplicate pending = pendingDuplicates.get(uuid);
        if (pending == null) {
            return;
        }
        long expiryMs = Math.max(1L, plugin.getConfig()
                .getLong("cross-inventory-protection.confirmation.candidate-expiry-seconds", 30L)) * 1000L;
        // The expiry is measured from the first sighting and is never reset, so stabilization
        // retries cannot extend a chain past it.
        if (System.currentTimeMillis() - pending.firstSeenMillis() > expiryMs) {
            pendingDuplicates.remove(uuid);
            plugin.consoleLog().high("Expired cross-inventory duplicate candidate " + uuid);
            return;
        }
        List<Occurrence> copies = occurrencesForReferences(uuid, pending.references());
        if (copies.size() < 2) {
            // There is no remaining duplicate at the observed slots. Some other inventory may
            // still hold one; the follow-up keeps discovery bounded and lag-controlled.
            pendingDuplicates.remove(uuid);
            queueFollowUpFullScan(pending.reason() + " [relocated duplicate confirmation]");
            plugin.consoleLog().high("Duplicate candidate " + uuid
                    + " moved before slot confirmation; queued a lag-controlled relocation scan.");
            return;
        }
        long unstable = maxUnstableTicks(copies);
        // Retries without spending a match, waiting at least one tick past the longest remaining
        // stabilization.
        if (unstable > 0L) {
            long retry = Math.max(unstable + 1L,
                    Math.max(1L, plugin.getConfig().getLong("cross-inventory-protection.confirmation.delay-ticks", 3L)));
            Bukkit.getScheduler().runTaskLater(plugin, () -> confirmDuplicate(uuid), retry);
            plugin.consoleLog().high("Deferred cross-inventory confirmation " + uuid
                    + " because an involved player is still stabilizing.");
            return;
        }

        int matches = pending.matches() + 1;
        int required = Math.max(2, plugin.getConfig().getInt("cross-inventory-protection.confirmation.required-matches",
                2));
        if (matches < required) {
            // The stored references shrink to the slots that still held the UUID, so a copy that
            // vanished is not read again.
            pendingDuplicates.put(uuid, new PendingDuplicate(pending.reason(), matches, pending.firstSeenMillis(),
                    copies.stream().map(copy -> new OccurrenceReference(copy.ref(), copy.slot())).toList()));
            long delay = Math.max(1L, plugin.getConfig().getLong("cross-inventory-protection.confirmation.delay-ticks",
                    3L));
            Bukkit.getScheduler().runTaskLater(plugin, () -> confirmDuplicate(uuid), delay);
            return;
        }
        pendingDuplicates.remove(uuid);
        // enforceOccurrences reads each slot once more, so a copy that moved after this re-read is
        // not quarantined.
        int removed = enforceOccurrences(uuid, copies, pending.reason() + " [confirmed]");
        plugin.consoleLog().high("Confirmed cross-inventory duplicate " + uuid + " after " + matches
                + " matching scans; quarantined=" + removed);
    }

    /**
     * Builds occurrences for a UUID from remembered slots using their current contents; slots in
     * unscanned worlds, empty slots and slots now holding another UUID are dropped. Every rebuilt
     * occurrence shares one fresh revision.
     */
    private List<Occurrence> occurrencesForReferences(String targetUuid, List<OccurrenceReference> references) {
        List<Occurrence> copies = new ArrayList<>();
        long observationRevision = uniqueItems.nextCanonicalRevision();
        for (OccurrenceReference reference : references) {
            InventoryRef ref = reference.ref();
            if (!WorldRuleService.scans(policyFor(ref))) {
                continue;
            }
            ItemStack item = ref.inventory().getItem(reference.slot());
            if (item == null) {
                continue;
            }
            String uuid = uniqueItems.ensureTagged(item);
            if (!targetUuid.equals(uuid)) {
                continue;
            }
            String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
            copies.add(new Occurrence(ref, reference.slot(), item.clone(), fingerprint,
                    ref.locationKey() + ":" + reference.slot(), observationRevision));
        }
        return copies;
    }

    /**
     * Returns the longest remaining stabilization among copies owned by players; container copies
     * have no owner and add nothing, and 0 is returned when the service is absent or disabled.
     */
    private long maxUnstableTicks(List<Occurrence> copies) {
        if (stabilization == null || !stabilization.enabled()) {
            return 0L;
        }
        long max = 0L;
        for (Occurrence occurrence : copies) {
            Player player = occurrence.ref().ownerPlayer();
            if (player != null) {
                max = Math.max(max, stabilization.remainingTicks(player));
            }
        }
        return max;
    }

    /**
     * Needs at least two copies in scanned worlds, otherwise nothing happens. The kept original
     * becomes the canonical location before any other copy is handled. Each remaining copy is
     * re-read and passed to the audit service only if its slot still holds this UUID. Returns the
     * sum of the audit service's per-copy results.
     */
    private int enforceOccurrences(String uuid, List<Occurrence> copies, String reason) {
        List<Occurrence> activeCopies = copies.stream()
                .filter(copy -> WorldRuleService.scans(policyFor(copy.ref()))).toList();
        if (activeCopies.size() < 2) {
            return 0;
        }
        int quarantined = 0;
        Occurrence original = chooseOriginal(activeCopies, uniqueItems.canonicalLocation(uuid));
        uniqueItems.updateCanonical(uuid, original.fingerprint(), original.ref().ownerUuid(), original.locationKey(),
                original.revision());
        for (Occurrence copy : activeCopies) {
            if (copy == original) {
                continue;
            }
            InventoryRef ref = copy.ref();
            WorldRuleService.Policy policy = policyFor(ref);
            if (!WorldRuleService.scans(policy)) {
                continue;
            }
            ItemStack current = ref.inventory().getItem(copy.slot());
            if (current == null) {
                continue;
            }
            String currentUuid = uniqueItems.ensureTagged(current);
            if (!uuid.equals(currentUuid)) {
                continue;
            }
            // Only copies with an owner can be exempt; container and entity copies never are.
            boolean exempt = ref.ownerUuid() != null && whitelist.contains(ref.ownerUuid(), ref.ownerName());
            quarantined += audits.handleCrossInventoryDuplicate(ref.ownerPlayer(), ref.ownerUuid(), ref.ownerName(),
                    ref.inventory(), copy.slot(), current.clone(), uuid,
                    fingerprinter.fingerprint(current, uniqueItems.uniqueKey()), reason, exempt, policy,
                    original.ref().description() + " slot=" + original.slot(),
                    ref.description() + " slot=" + copy.slot());
        }
        return quarantined;
    }

    /**
     * Keeps the copy standing at the recorded canonical location, for example a stored
     * "player:...:inventory:4" matching the copy in slot 4 of that inventory; without a match the
     * first copy in list order wins.
     */
    private static Occurrence chooseOriginal(List<Occurrence> copies, String canonicalLocation) {
        if (canonicalLocation != null) {
            for (Occurrence copy : copies) {
                if (canonicalLocation.equals(copy.locationKey())) {
                    return copy;
                }
            }
        }
        return copies.getFirst();
    }

    /**
     * Collects player storage before chunk storage, so when a player's open inventory is also a
     * loaded container, putIfAbsent keeps the reference that carries the player as owner.
     * Deduplication here is by object identity only; repeated storage keys are dropped later in
     * accumulateInventory. The returned order follows the identity map, not insertion.
     */
    private List<InventoryRef> collectInventories(Scope scope, Chunk extraChunk) {
        IdentityHashMap<Inventory, InventoryRef> unique = new IdentityHashMap<>();
        addOnlineInventories(unique, scope);
        if (scope == Scope.ALL || scope == Scope.LOADED_CONTAINERS) {
            for (World world : Bukkit.getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    addChunk(unique, chunk);
                }
            }
        }
        if (extraChunk != null) {
            addChunk(unique, extraChunk);
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Same scope rules and keys as enqueueOnlinePlayerInventories; players in unscanned worlds
     * contribute nothing, open inventories included.
     */
    private void addOnlineInventories(IdentityHashMap<Inventory, InventoryRef> unique, Scope scope) {
        if (scope != Scope.ALL && scope != Scope.PLAYERS && scope != Scope.ENDER_CHESTS
                && scope != Scope.ONLINE_STORAGE) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            if (!WorldRuleService.scans(worldRules.policy(world))) {
                continue;
            }
            if (scope != Scope.ENDER_CHESTS) {
                add(unique, player.getInventory(), player, "player inventory: " + player.getName(),
                        "player:" + player.getUniqueId() + ":inventory");
            }
            if (scope != Scope.PLAYERS && worldRules.scanEnderChest(world)) {
                add(unique, player.getEnderChest(), player, "ender chest: " + player.getName(),
                        "player:" + player.getUniqueId() + ":ender_chest");
            }
            if (scope == Scope.ALL || scope == Scope.ONLINE_STORAGE) {
                Inventory top = player.getOpenInventory().getTopInventory();
                if (!InventoryTrust.isExemptCustomInventory(plugin, top)) {
                    add(unique, top, player, "open inventory for " + player.getName() + ": " + top.getType(),
                            "open:" + player.getUniqueId() + ":" + top.getType());
                }
            }
        }
    }

    /**
     * Skips the whole chunk when its world is not scanned; player entities are left out because
     * their storage comes from the online-player path.
     */
    private void addChunk(IdentityHashMap<Inventory, InventoryRef> unique, Chunk chunk) {
        World world = chunk.getWorld();
        if (!WorldRuleService.scans(worldRules.policy(world))) {
            return;
        }
        for (BlockState state : chunk.getTileEntities()) {
            if (state instanceof Container container) {
                add(unique, container.getInventory(), null,
                        world.getName() + " block container @ " + state.getX() + "," + state.getY() + "," + state.getZ(),
                        InventoryStorageIdentity.blockKey(world.getUID(), state.getX(), state.getY(), state.getZ()));
            }
        }
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            if (entity instanceof InventoryHolder holder) {
                Inventory inventory = holder.getInventory();
                add(unique, inventory, null,
                        world.getName() + " entity inventory: " + entity.getType() + " " + entity.getUniqueId(),
                        "entity:" + entity.getUniqueId());
            }
        }
    }

    /**
     * The first reference for an inventory object wins; a null inventory is ignored.
     */
    private static void add(IdentityHashMap<Inventory, InventoryRef> map, Inventory inventory, Player owner,
            String description, String locationKey) {
        if (inventory == null) {
            return;
        }
        map.putIfAbsent(inventory, inventoryRef(inventory, owner, description, locationKey));
    }

    /** Builds an inventory reference whose location key is the resolved storage identity or the given fallback. */
    private static InventoryRef inventoryRef(Inventory inventory, Player owner, String description,
            String fallbackLocationKey) {
        // Owner UUID, name and player are all null for container and entity storage; the world is
        // captured now for later policy lookups.
        return new InventoryRef(inventory, owner == null ? null : owner.getUniqueId(),
                owner == null ? null : owner.getName(), owner, inventoryWorld(inventory, owner), description,
                InventoryStorageIdentity.resolve(inventory, fallbackLocationKey));
    }

    /** Resolves the world policy from the owner's current world when online, otherwise from the recorded world. */
    private WorldRuleService.Policy policyFor(InventoryRef ref) {
        Player owner = ref.ownerPlayer();
        // An offline or absent owner falls back to the world recorded when the reference was
        // built, which may be null for an unknown holder.
        return worldRules.policy(owner != null && owner.isOnline() ? owner.getWorld() : ref.world());
    }

    /**
     * Uses the owner's world first, then the holder's world for block states, double chests and
     * entities; any other holder, or a holder lookup that throws, gives null.
     */
    private static World inventoryWorld(Inventory inventory, Player owner) {
        if (owner != null) {
            return owner.getWorld();
        }
        if (inventory == null) {
            return null;
        }
        try {
            InventoryHolder holder = inventory.getHolder();
            if (holder instanceof BlockState state) {
                return state.getWorld();
            }
            if (holder instanceof DoubleChest doubleChest) {
                return doubleChest.getWorld();
            }
            if (holder instanceof Entity entity) {
                return entity.getWorld();
            }
        } catch (RuntimeException ignored) {
            // The holder lookup failed; the world is treated as unknown.
        }
        return null;
    }

    /**
     * Where an inventory was found and who owns it; locationKey is the storage identity used for
     * deduplication and canonical locations.
     */
    private record InventoryRef(Inventory inventory, UUID ownerUuid, String ownerName, Player ownerPlayer,
            World world, String description, String locationKey) {
    }

    /**
     * One observed copy of a unique item; locationKey includes the slot, and revision is shared by
     * every occurrence read in the same pass.
     */
    private record Occurrence(InventoryRef ref, int slot, ItemStack item, String fingerprint, String locationKey,
            long revision) {
    }

    /**
     * A duplicate awaiting confirmation: matches counts consistent observations so far, and
     * firstSeenMillis bounds the total wait.
     */
    private record PendingDuplicate(String reason, int matches, long firstSeenMillis,
            List<OccurrenceReference> references) {
    }

    /**
     * Enough to re-read a slot later without keeping the stale item snapshot.
     */
    private record OccurrenceReference(InventoryRef ref, int slot) {
    }

    /**
     * Same shape as PendingDuplicate, but tied to one slot and the fingerprint that every re-read
     * must reproduce.
     */
    private record PendingInvalidIdentity(InventoryRef ref, int slot, String fingerprint, String reason,
            int matches, long firstSeenMillis) {
    }

    /** Summary of a completed scan. */
    public record ScanResult(int inventories, int uniqueItems, int duplicates, int quarantined,
            int stackableFingerprints) {
    }

    /** A deduplicated request for a scheduled background scan of one scope. */
    private record BackgroundScanRequest(Scope scope, String reason) {
    }

    /** Queued by world and chunk coordinates so repeated chunk loads coalesce into one entry. */
    private record PendingChunkScan(UUID worldUuid, int chunkX, int chunkZ, long readyAtNanos,
            String reason) {
    }

    /**
     * Mutable state shared by scheduled and manual scans. A scan accumulates every
     * observed valid occurrence for each unique item and decides afterward whether it is
     * a valid move or a duplicate; this handles duplicates in any traversal order.
     */
    private static final class ScanAccumulator {
        /**
         * Identity-based, so two distinct inventory objects are tracked separately even if they
         * compare equal.
         */
        private final Set<Inventory> seenInventories =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Catches distinct inventory objects that resolve to the same storage key.
         */
        private final Set<String> seenStorageKeys = new HashSet<>();
        /**
         * Insertion-ordered, so finalization follows the order in which each UUID was first
         * observed.
         */
        private final Map<String, List<Occurrence>> occurrences = new LinkedHashMap<>();
        /**
         * Amounts per stackable fingerprint, summed across every inventory in the scan and handed
         * to the ledger at completion.
         */
        private final Map<String, Integer> stackableTotals = new HashMap<>();
        private int inventories;
        private int uniqueItemsSeen;
    }

    /** Result of finalizing the occurrences of one unique item. */
    private record FinalizedOccurrence(int duplicates, int quarantined,
            UniqueItemService.CanonicalUpdate canonicalUpdate) {
    }

    /** Resumable background scan state. */
    private static final class BackgroundScanJob {
        private final Scope scope;
        private final String reason;
        /**
         * Whether the scope covers everything; the final report also requires that incomplete
         * stayed false.
         */
        private final boolean completeScope;
        /**
         * True for jobs from the request queue, including manual queueScan requests; false for
         * chunk batches, which skip spacing bookkeeping.
         */
        private final boolean scheduled;
        private final List<PendingChunkScan> chunks;
        private final List<UUID> scheduledWorlds;
        private final List<UUID> onlinePlayers;
        private final ScanAccumulator accumulator = new ScanAccumulator();
        /**
         * Identity-based record of every inventory object discovered so far in this job, queued or
         * not, so none is queued twice.
         */
        private final Set<Inventory> discoveredInventories =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<String> discoveredStorageKeys = new HashSet<>();
        /**
         * Inventories discovered but not yet accumulated; drained before any further discovery.
         */
        private final Deque<InventoryRef> pendingInventories = new ArrayDeque<>();
        private int nextExplicitChunk;
        private int nextPlayer;
        private int nextWorld;
        private int nextWorldChunk;
        /**
         * Loaded chunks of the world being walked, captured when the walk reached that world;
         * empty until then.
         */
        private Chunk[] currentWorldChunks = new Chunk[0];
        /**
         * Once true, runBackgroundStep stops calling nextBackgroundChunk.
         */
        private boolean chunkDiscoveryComplete;
        /**
         * Set whenever a snapshotted player, a requested chunk or a captured world could not be
         * read.
         */
        private boolean incomplete;
        private boolean collectionComplete;
        /**
         * Created only when collection finishes, and consumed across ticks by the finalization
         * step.
         */
        private Iterator<Map.Entry<String, List<Occurrence>>> finalizationIterator;
        private int duplicates;
        private int quarantined;

        private BackgroundScanJob(Scope scope, String reason, boolean completeScope, boolean scheduled,
                List<PendingChunkScan> chunks, List<UUID> scheduledWorlds,
                List<UUID> onlinePlayers) {
            this.scope = scope;
            this.reason = reason;
            this.completeScope = completeScope;
            this.scheduled = scheduled;
            this.chunks = chunks;
            this.scheduledWorlds = scheduledWorlds;
            this.onlinePlayers = onlinePlayers;
            // A job with no explicit chunks and no worlds, such as a PLAYERS or ENDER_CHESTS
            // request, starts with chunk discovery already complete.
            this.chunkDiscoveryComplete = chunks.isEmpty() && scheduledWorlds.isEmpty();
        }
    }
}
