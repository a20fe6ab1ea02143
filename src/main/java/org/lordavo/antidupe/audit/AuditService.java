/*
 * Detects item-count increases in player inventories that no legitimate action explains, and
 * quarantines the excess. A caller takes a snapshot before an action and then calls one of the
 * verify methods that run later; these schedule a delayed comparison against a fresh snapshot. The
 * expected count for each fingerprint is the earlier total plus boundary receipts (ground pickups
 * recorded after the snapshot) plus any authorized crafting, workstation or trade output.
 * Increases usually pass through the two-stage gate before removal, which backs the item up,
 * records it in the database and sends a Discord alert. A repeating timer also queues online
 * players, and a per-tick task works through them in small batches for unique-item audits. The
 * constructor calls reload, which sets mode, delay, gate and timers; stop cancels the timers and
 * clears the queue and receipts.
 */
package org.lordavo.antidupe.audit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.scheduler.BukkitTask;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.detection.TwoStageEnforcementGate;
import org.lordavo.antidupe.discord.DiscordWebhookService;
import org.lordavo.antidupe.exploit.ExploitFingerprintService;
import org.lordavo.antidupe.item.ItemFingerprinter;
import org.lordavo.antidupe.item.TrustedIdentityBaseline;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.ledger.GlobalQuantityLedgerService;
import org.lordavo.antidupe.locale.LocaleManager;
import org.lordavo.antidupe.performance.PerformanceGuard;
import org.lordavo.antidupe.recovery.RecoveryService;
import org.lordavo.antidupe.rollback.InventoryRollbackService;
import org.lordavo.antidupe.whitelist.AdminWhitelist;
import org.lordavo.antidupe.world.WorldRuleService;

/**
 * Holds mutable state (gate, queue, receipts, transfer history) without synchronization, so its
 * methods are called on the server thread and the scheduled tasks it creates also run there.
 */
public final class AuditService {
    private final AntiDupePlugin plugin;
    private final Database database;
    private final ItemFingerprinter fingerprinter;
    private final UniqueItemService uniqueItems;
    private final AdminWhitelist whitelist;
    private final DailyDupeLogger dailyLogger;
    private final RecoveryService recovery;
    private final LocaleManager locales;
    private final DiscordWebhookService discord;
    private final InventoryRollbackService rollbacks;
    private final GlobalQuantityLedgerService globalLedger;
    private final WorldRuleService worldRules;
    private final ExploitFingerprintService exploitFingerprints;
    /**
     * Per-player pickup receipts. Snapshots keep this ledger's cursor, so a later verification
     * credits only receipts recorded after that snapshot.
     */
    private final ItemBoundaryReceiptLedger boundaryReceipts = new ItemBoundaryReceiptLedger();
    /**
     * Read by the removal lambdas when they run rather than when they are built, so a reload
     * between detection and confirmation changes the outcome.
     */
    private AuditMode mode;
    /**
     * At least 1 after reload; used as the default delay by the verify methods that run later.
     */
    private int delayTicks;
    /**
     * Replaced on each reload. A confirmation scheduled before the reload calls observe on the new
     * instance with a key that instance has not seen.
     */
    private TwoStageEnforcementGate enforcementGate;
    private BukkitTask periodicTask;
    private BukkitTask periodicBatchTask;
    /**
     * Holds player UUIDs rather than Player objects, so each entry is looked up again when drained
     * and players who left in the meantime are skipped.
     */
    private final Deque<UUID> periodicAuditQueue = new ArrayDeque<>();
    /**
     * Keyed by "playerUuid:fingerprint". A deque is pruned of old entries only when the same key
     * is observed again.
     */
    private final Map<String, Deque<TransferDelta>> smallTransferHistory = new HashMap<>();

    public AuditService(
            AntiDupePlugin plugin,
            Database database,
            ItemFingerprinter fingerprinter,
            UniqueItemService uniqueItems,
            AdminWhitelist whitelist,
            RecoveryService recovery,
            LocaleManager locales,
            DiscordWebhookService discord,
            InventoryRollbackService rollbacks,
            GlobalQuantityLedgerService globalLedger) {
        this.plugin = plugin;
        this.database = database;
        this.fingerprinter = fingerprinter;
        this.uniqueItems = uniqueItems;
        this.whitelist = whitelist;
        this.recovery = recovery;
        this.locales = locales;
        this.discord = discord;
        this.rollbacks = rollbacks;
        this.globalLedger = globalLedger;
        // These three helpers are built here, not passed in. They must exist before reload runs,
        // because reload calls reload on the logger and the exploit classifier.
        this.worldRules = new WorldRuleService(plugin);
        this.exploitFingerprints = new ExploitFingerprintService(plugin, database);
        this.dailyLogger = new DailyDupeLogger(plugin);
        // Runs last, because it reads the config through the plugin and restarts the periodic
        // timers that use the fields assigned above.
        reload();
    }

    public void reload() {
        // The fingerprinter reloads first so that snapshots taken after this call use its current
        // settings.
        fingerprinter.reload();
        mode = AuditMode.parse(plugin.getConfig().getString("mode", "AUDIT"));
        // Never below 1 tick, so a verification always runs at least one tick after the action it
        // checks.
        delayTicks = Math.max(1, plugin.getConfig().getInt("verification-delay-ticks", 2));
        // Default expiry is 30 seconds, converted to 30000 ms. A configured value of 0 or less
        // becomes 1 second (1000 ms).
        enforcementGate = new TwoStageEnforcementGate(
                plugin.getConfig().getInt("two-stage-enforcement.required-matches", 2),
                Math.max(1, plugin.getConfig().getLong("two-stage-enforcement.candidate-expiry-seconds", 30)) * 1000L);
        dailyLogger.reload();
        exploitFingerprints.reload();
        // Restarting here also empties any half-drained periodic batch.
        startPeriodicAudits();
    }

    public AuditMode mode() {
        return mode;
    }

    /**
     * Reports whether the player's current world permits Anti-Dupe inventory
     * scans.
     */
    public boolean scansWorld(Player player) {
        // A null player yields false rather than throwing.
        return player != null && WorldRuleService.scans(worldRules.policy(player.getWorld()));
    }

    public ExploitFingerprintService exploitFingerprints() {
        return exploitFingerprints;
    }

    /**
     * Cancels any running timers first, so repeated reloads never leave two queueing or draining
     * tasks alive.
     */
    public void startPeriodicAudits() {
        if (periodicTask != null) {
            periodicTask.cancel();
        }
        if (periodicBatchTask != null) {
            periodicBatchTask.cancel();
        }
        periodicAuditQueue.clear();
        // Seconds become ticks at 20 per second, with a floor of 5 seconds. The default 30 gives
        // 600 ticks; a configured 2 is raised to 5 and gives 100 ticks.
        long period = Math.max(5, plugin.getConfig().getLong("periodic-player-audit-seconds", 30)) * 20L;
        periodicTask = Bukkit.getScheduler().runTaskTimer(plugin, this::queuePeriodicPlayerAudits, period, period);
        // The drain task runs every tick, starting one tick after the first queueing. On most
        // ticks the queue is empty and it returns at once.
        periodicBatchTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::drainPeriodicPlayerAudits,
                period + 1L,
                1L);
    }

    private void queuePeriodicPlayerAudits() {
        // If the previous batch is not finished, the whole cycle is skipped instead of appended. A
        // player is never queued twice, and the queue never holds more than one cycle of players.
        if (!periodicAuditQueue.isEmpty()) {
            plugin.consoleLog().high("Periodic player-audit cycle coalesced; "
                    + periodicAuditQueue.size() + " player(s) remain in the active batch.");
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            periodicAuditQueue.addLast(player.getUniqueId());
        }
    }

    private void drainPeriodicPlayerAudits() {
        // A deferred tick leaves the queue untouched, so the batch resumes on a later tick.
        if (periodicAuditQueue.isEmpty() || PerformanceGuard.shouldDeferBackgroundWork(plugin)) {
            return;
        }
        // At least one player per tick, default 4. With 20 queued players and no deadline hit, the
        // batch takes 5 ticks.
        int maximumPlayers = Math.max(
                1,
                plugin.getConfig().getInt("performance.periodic-player-audits.players-per-tick", 4));
        // The time budget defaults to 2.5 ms per tick. Both this budget and the player cap can end
        // the loop.
        long deadline = PerformanceGuard.deadlineFromNow(
                plugin,
                plugin.getConfig().getDouble(
                        "performance.periodic-player-audits.maximum-milliseconds-per-tick",
                        2.5D));
        // The deadline is also checked before the first player, so a slow tick may handle none and
        // leave the whole batch for the next tick.
        for (int handled = 0;
                !periodicAuditQueue.isEmpty()
                        && handled < maximumPlayers
                        && !PerformanceGuard.deadlineReached(deadline);
                handled++) {
            UUID playerId = periodicAuditQueue.removeFirst();
            Player player = Bukkit.getPlayer(playerId);
            // Re-check online state at execution time; the player may have left
            // after the queued cycle was created.
            if (player != null && player.isOnline()) {
                // Only the player's own inventory and ender chest are audited, and only for unique
                // items; no quantity comparison happens here.
                auditUniqueItems(
                        player,
                        List.of(player.getInventory(), player.getEnderChest()),
                        "periodic audit");
            }
        }
    }

    public InventorySnapshot snapshot(Collection<Inventory> inventories, ItemStack... transientStacks) {
        // The cursor marks the receipt position at capture time. expectedWithBoundaryReceipts
        // later counts only receipts recorded after it.
        return InventorySnapshot.capture(inventories, fingerprinter, uniqueItems, transientStacks)
                .withBoundaryReceiptCursor(boundaryReceipts.cursor());
    }

    /**
     * Captures the view's top and bottom inventories. Result slots of
     * workstations whose output is calculated per click are excluded, so a
     * previewed result is not counted as a real item.
     */
    public InventorySnapshot snapshotView(InventoryView view, ItemStack... transientStacks) {
        // The LinkedHashSet drops a bottom inventory equal to the top one, so its items are not
        // counted twice, and keeps top-then-bottom order.
        List<Inventory> inventories = new ArrayList<>(new LinkedHashSet<>(
                List.of(view.getTopInventory(), view.getBottomInventory())));
        // Keyed by object identity, so exclusions apply to this exact inventory instance and not
        // to an inventory that merely compares equal.
        IdentityHashMap<Inventory, Set<Integer>> excluded = new IdentityHashMap<>();
        Inventory top = view.getTopInventory();
        Set<Integer> topExcluded = new HashSet<>();
        if (isVirtualResultInventory(top.getType())) {
            // Raw view slots 0 to top size minus one are the top inventory's slots, so a raw index
            // is also the top inventory's slot index here.
            for (int raw = 0; raw < top.getSize(); raw++) {
                if (view.getSlotType(raw) == InventoryType.SlotType.RESULT) {
                    topExcluded.add(raw);
                }
            }
        }
        // An empty set is not stored, so non-workstation views pass an empty exclusion map.
        if (!topExcluded.isEmpty()) {
            excluded.put(top, topExcluded);
        }
        return InventorySnapshot.capture(
                        inventories, fingerprinter, uniqueItems, excluded, transientStacks)
                .withBoundaryReceiptCursor(boundaryReceipts.cursor());
    }

    /**
     * Records a ground-to-inventory pickup as a boundary receipt; later
     * verifications add it to the expected quantity.
     */
    public void recordGroundPickup(Player player, ItemStack groundStack, int pickedUp) {
        // Returns without recording when the feature or the ground-pickup switch is off, the world
        // is not scanned, the stack is not a tracked stackable, or nothing was picked up (zero or
        // negative).
        if (!plugin.getConfig().getBoolean("item-boundary-events.enabled", true)
                || !plugin.getConfig().getBoolean("item-boundary-events.ground-pickups", true)
                || !scansWorld(player)
                || !fingerprinter.isTrackedStackable(groundStack)
                || pickedUp <= 0) {
            return;
        }
        String fingerprint = fingerprinter.fingerprint(groundStack, uniqueItems.uniqueKey());
        // The per-player receipt cap is floored at 16, default 256. A configured 5 still allows 16
        // receipts.
        int maximum = Math.max(16, plugin.getConfig()
                .getInt("item-boundary-events.maximum-receipts-per-player", 256));
        boundaryReceipts.record(player.getUniqueId(), fingerprint, pickedUp, System.currentTimeMillis(), maximum);
    }

    /**
     * Records legitimate mined-block loot in the global quantity ledger.
     */
    public void authorizeMinedBlockDrops(Player player, Collection<ItemStack> drops, String blockMaterial) {
        if (!plugin.getConfig().getBoolean("item-boundary-events.enabled", true)
                || !plugin.getConfig().getBoolean("item-boundary-events.mined-block-drops", true)
                || drops == null || drops.isEmpty()) {
            return;
        }
        // One random root per call. Each tracked drop gets "root:index", so ledger transaction ids
        // within a call are distinct.
        String transactionRoot = "block-drop:" + UUID.randomUUID();
        int index = 0;
        // The index advances only for tracked drops. Drops [tracked, untracked, tracked] produce
        // suffixes 0 and 1.
        for (ItemStack drop : drops) {
            if (!fingerprinter.isTrackedStackable(drop)) {
                continue;
            }
            // A null player is allowed; the ledger entry then has no player id or name.
            globalLedger.authorize(
                    transactionRoot + ":" + index++,
                    player == null ? null : player.getUniqueId(),
                    player == null ? null : player.getName(),
                    "mined block drop: " + blockMaterial,
                    fingerprinter.fingerprint(drop, uniqueItems.uniqueKey()),
                    drop.getAmount(),
                    "BLOCK_DROP");
        }
    }

    private int expectedWithBoundaryReceipts(
            Player player, InventorySnapshot before, String fingerprint, int expected) {
        // With no player, snapshot or fingerprint, no receipt can be matched, so the expectation
        // is returned unchanged.
        if (player == null || before == null || fingerprint == null) {
            return expected;
        }
        // Retention is floored at 1 second, default 30 s = 30000 ms. Receipts older than this no
        // longer raise the expectation.
        long retentionMillis = Math.max(1L, plugin.getConfig()
                .getLong("item-boundary-events.receipt-retention-seconds", 30L)) * 1000L;
        // Counts this player's receipts for the fingerprint recorded after the snapshot's cursor
        // and within retention.
        int allowance = boundaryReceipts.allowance(
                player.getUniqueId(),
                fingerprint,
                before.boundaryReceiptCursor(),
                System.currentTimeMillis(),
                retentionMillis);
        // Before 60 plus a receipt allowance of 4 gives 64; a sum past Integer.MAX_VALUE is
        // clamped instead of wrapping negative.
        return safeAdd(expected, allowance);
    }

    private int expectedWithBoundaryReceipts(
            Collection<OwnedInventory> ownedInventories,
            InventorySnapshot before,
            String fingerprint,
            int expected) {
        // Each distinct owner adds their allowance once. Two inventories belonging to the same
        // player do not double-count that player's pickups.
        Set<UUID> seenPlayers = new HashSet<>();
        int adjusted = expected;
        for (OwnedInventory owned : ownedInventories) {
            // Null entries and inventories with no owner add nothing.
            Player owner = owned == null ? null : owned.owner();
            if (owner != null && seenPlayers.add(owner.getUniqueId())) {
                adjusted = expectedWithBoundaryReceipts(owner, before, fingerprint, adjusted);
            }
        }
        return adjusted;
    }

    private static int safeAdd(int left, int right) {
        // The sum is taken in long so it cannot overflow. MAX_VALUE + 5 returns MAX_VALUE, and
        // MIN_VALUE + (-1) returns MIN_VALUE.
        long result = (long) left + right;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, result));
    }

    public void verifyViewLater(Player player, InventoryView view,
                                InventorySnapshot before, String reason) {
        // The delay is floored again here, even though reload already keeps delayTicks at 1 or
        // more.
        int delay = Math.max(1, delayTicks);
        Bukkit.getScheduler().runTaskLater(
                plugin, () -> verifyView(player, view, before, reason), delay);
    }

    public void verifyBundleViewLater(Player player, InventoryView view,
                                      InventorySnapshot before, String reason) {
        // The bundle delay has its own key and falls back to the general verification delay. It is
        // floored at 1 tick.
        int delay = Math.max(1, plugin.getConfig().getInt(
                "transaction-handlers.bundles.delay-ticks", delayTicks));
        Bukkit.getScheduler().runTaskLater(
                plugin, () -> verifyView(player, view, before, reason), delay);
    }

    /**
     * Accepts only the individually validated output count of a vanilla crafting
     * operation. The actual decrease of every craft-matrix slot gives the
     * operation count, so a shift-click craft may authorize many operations.
     */
    public void verifyCraftingLater(
            Player player,
            InventoryView view,
            InventorySnapshot before,
            ItemStack[] matrixBefore,
            ItemStack recipeResult,
            String reason) {
        // The crafting delay is configured separately and defaults to delayTicks, with a floor of
        // 1.
        int configuredDelay = Math.max(1, plugin.getConfig().getInt(
                "transaction-handlers.crafting.delay-ticks", delayTicks));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The view is read again when the task runs, because the player may have closed or
            // changed it during the delay.
            Inventory topInventory = view.getTopInventory();
            if (!(topInventory instanceof CraftingInventory crafting)) {
                // Without a crafting inventory the operations cannot be counted, so the view is
                // verified with no authorized output.
                verifyView(player, view, before, reason + " [craft inventory unavailable]");
                return;
            }
            // The matrix is compared after the click settled. For example, each slot dropping from
            // 5 to 2 gives 3 operations.
            int operations = inferCraftOperations(matrixBefore, crafting.getMatrix());
            Map<String, Integer> authorized = new HashMap<>();
            // Output is authorized only when at least one operation happened and the result is a
            // tracked stackable.
            if (operations > 0 && recipeResult != null
                    && fingerprinter.isTrackedStackable(recipeResult)) {
                String resultFp = fingerprinter.fingerprint(recipeResult, uniqueItems.uniqueKey());
                // The grant is operations times result size, at least 1 per operation. For
                // example, 3 operations of a 4-item result authorize 12.
                authorized.merge(resultFp, operations * Math.max(1, recipeResult.getAmount()), Integer::sum);
            }
            // Ordinary crafting consumes the input and materializes a
            // vanilla remainder item (for example a bucket from a milk
            // bucket). Grant the known recipe remainder once per operation.
            if (operations > 0 && matrixBefore != null) {
                for (ItemStack ingredient : matrixBefore) {
                    if (ingredient == null || ingredient.getType().isAir()) {
                        continue;
                    }
                    // Checked once for each occupied matrix slot, so two slots with the same
                    // remainder each add the operation count and merge sums them.
                    Material remainder = ingredient.getType().getCraftingRemainingItem();
                    if (remainder == null || remainder.isAir()) {
                        continue;
                    }
                    ItemStack remainderStack = new ItemStack(remainder, 1);
                    if (fingerprinter.isTrackedStackable(remainderStack)) {
                        String remainderFp = fingerprinter.fingerprint(
                                remainderStack, uniqueItems.uniqueKey());
                        authorized.merge(remainderFp, operations, Integer::sum);
                    }
                }
            }
            // The appended operation count shows up in logs and ledger reasons for later
            // inspection.
            verifyViewWithAuthorized(
                    player,
                    view,
                    before,
                    authorized,
                    reason + " [craft operations=" + operations + "]");
        }, configuredDelay);
    }

    /**
     * Verifies validated single-result workstations whose server-calculated
     * output slot is excluded from the view snapshot.
     */
    public void verifyWorkstationResultLater(
            Player player,
            InventoryView view,
            InventorySnapshot before,
            ItemStack[] topBefore,
            ItemStack result,
            String reason) {
        // The handler key selects a per-workstation config section; types without their own
        // section use "workstation-results".
        String handlerKey = workstationHandlerKey(view.getTopInventory().getType());
        // Lookup order: the specific handler delay, then the shared workstation delay, then
        // delayTicks, with a floor of 1 tick.
        int configuredDelay = Math.max(1, plugin.getConfig().getInt(
                "transaction-handlers." + handlerKey + ".delay-ticks",
                plugin.getConfig().getInt(
                        "transaction-handlers.workstation-results.delay-ticks", delayTicks)));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Inventory top = view.getTopInventory();
            // The total decrease across all non-result top slots.
            int consumed = inferTopInputDecrease(topBefore, top, view);
            // Any consumption counts as exactly one operation, because these stations give one
            // result per click.
            int operations = consumed > 0 ? 1 : 0;
            // A stonecutter consumes one input per output. For example, 5 consumed inputs give 5
            // operations, and a 2-item result then allows 10.
            if (top.getType() == InventoryType.STONECUTTER && consumed > 0) {
                operations = consumed;
            }
            // A null result authorizes nothing, even when inputs were consumed.
            int allowed = result == null ? 0 : operations * Math.max(1, result.getAmount());
            verifyViewWithAuthorizedResult(
                    player,
                    view,
                    before,
                    result,
                    allowed,
                    reason + " [validated workstation operations=" + operations + "]");
        }, configuredDelay);
    }

    /**
     * Uses Bukkit's selected-recipe use counter to authorize villager trades,
     * including ordinary shift-click repetition. Inventory inputs and the trade
     * output are independently verified after the vanilla transaction settles.
     */
    public void verifyMerchantResultLater(
            Player player,
            InventoryView view,
            InventorySnapshot before,
            ItemStack[] topBefore,
            ItemStack result,
            int recipeUsesBefore,
            String reason) {
        int configuredDelay = Math.max(1, plugin.getConfig().getInt(
                "transaction-handlers.villager-trades.delay-ticks", delayTicks));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int operations = 0;
            Inventory topInventory = view.getTopInventory();
            // The selected recipe's use counter rises once per completed trade. Uses going from 3
            // to 7 give 4 operations, including shift-click repeats.
            if (topInventory instanceof MerchantInventory merchant) {
                MerchantRecipe selected = merchant.getSelectedRecipe();
                if (selected != null) {
                    // Clamped at 0, so a counter that dropped or reset cannot produce a negative
                    // grant.
                    operations = Math.max(0, selected.getUses() - recipeUsesBefore);
                }
            }
            // When the counter shows no change, any consumed input stands for at most one trade.
            if (operations <= 0) {
                int consumed = inferTopInputDecrease(topBefore, view.getTopInventory(), view);
                operations = consumed > 0 ? 1 : 0;
            }
            // A null result authorizes nothing. Otherwise the allowance is operations times result
            // size, for example 4 trades of 2 emeralds allow 8.
            int allowed = result == null ? 0 : operations * Math.max(1, result.getAmount());
            verifyViewWithAuthorizedResult(
                    player,
                    view,
                    before,
                    result,
                    allowed,
                    reason + " [villager trade operations=" + operations + "]");
        }, configuredDelay);
    }

    /**
     * Types whose RESULT slot shows an output computed from the inputs. snapshotView excludes
     * those slots, so a preview is not counted as a real item.
     */
    public static boolean isVirtualResultInventory(InventoryType type) {
        return type == InventoryType.CRAFTING
                || type == InventoryType.WORKBENCH
                || type == InventoryType.ANVIL
                || type == InventoryType.GRINDSTONE
                || type == InventoryType.SMITHING
                || type == InventoryType.STONECUTTER
                || type == InventoryType.CARTOGRAPHY
                || type == InventoryType.LOOM
                || type == InventoryType.MERCHANT;
    }

    /**
     * Maps an inventory type to its config section name. CRAFTING and WORKBENCH fall to the
     * default, though crafting uses its own handler key elsewhere.
     */
    private static String workstationHandlerKey(InventoryType type) {
        return switch (type) {
            case ANVIL -> "anvil";
            case GRINDSTONE -> "grindstone";
            case SMITHING -> "smithing";
            case STONECUTTER -> "stonecutter";
            case CARTOGRAPHY -> "cartography";
            case LOOM -> "loom";
            case MERCHANT -> "villager-trades";
            default -> "workstation-results";
        };
    }

    private void verifyView(Player player, InventoryView view,
                            InventorySnapshot before, String reason) {
        // A plain verification is the authorized path with an empty grant map. Without grants, a
        // rise is enforced only when the material quantity also rose.
        verifyViewWithAuthorized(player, view, before, Map.of(), reason);
    }

    private void verifyViewWithAuthorizedResult(
            Player player,
            InventoryView view,
            InventorySnapshot before,
            ItemStack authorizedResult,
            int authorizedAmount,
            String reason) {
        Map<String, Integer> authorized = new HashMap<>();
        // An untracked or non-positive result leaves the map empty, so the verification still runs
        // but nothing is granted.
        if (authorizedResult != null && authorizedAmount > 0
                && fingerprinter.isTrackedStackable(authorizedResult)) {
            authorized.put(fingerprinter.fingerprint(
                    authorizedResult, uniqueItems.uniqueKey()), authorizedAmount);
        }
        verifyViewWithAuthorized(player, view, before, authorized, reason);
    }

    private void verifyViewWithAuthorized(
            Player player,
            InventoryView view,
            InventorySnapshot before,
            Map<String, Integer> authorized,
            String reason) {
        // The world is checked when the task runs, because the player may have changed worlds
        // since the snapshot.
        WorldRuleService.Policy worldPolicy = worldRules.policy(player.getWorld());
        if (!WorldRuleService.scans(worldPolicy)) {
            return;
        }
        // Inventories are deduplicated the same way snapshotView does it, so removal does not scan
        // one inventory twice.
        List<Inventory> inventories = new ArrayList<>(new LinkedHashSet<>(
                List.of(view.getTopInventory(), view.getBottomInventory())));
        // A mutable copy of the totals, so grants can raise the expectation without changing the
        // earlier snapshot.
        Map<String, Integer> totals = new HashMap<>(before.totals());
        if (authorized != null) {
            for (Map.Entry<String, Integer> grant : authorized.entrySet()) {
                // Grants with a null key or value, or a value of zero or less, are ignored.
                if (grant.getKey() == null || grant.getValue() == null || grant.getValue() <= 0) {
                    continue;
                }
                totals.merge(grant.getKey(), grant.getValue(), Integer::sum);
                // Each grant is written to the ledger before the after-state is read. Expected is
                // the earlier count; observed and accepted are both the earlier count plus the
                // grant.
                database.recordLedgerTransaction(
                        player.getUniqueId(),
                        player.getName(),
                        reason,
                        grant.getKey(),
                        before.totals().getOrDefault(grant.getKey(), 0),
                        before.totals().getOrDefault(grant.getKey(), 0) + grant.getValue(),
                        before.totals().getOrDefault(grant.getKey(), 0) + grant.getValue(),
                        0,
                        false,
                        "Authorized vanilla transaction output");
            }
            if (!authorized.isEmpty()) {
                plugin.consoleLog().high("Authorized vanilla transaction output for "
                        + player.getName() + ": " + authorized + " reason=" + reason);
            }
        }
        // The adjusted snapshot keeps the earlier slots and receipt cursor, so removal and receipt
        // lookups still use the pre-action state. Only the totals include the grants.
        InventorySnapshot adjusted = new InventorySnapshot(
                Map.copyOf(totals),
                before.materialTotals(),
                before.fingerprintMaterials(),
                before.slots(),
                before.boundaryReceiptCursor());
        // Capture the post-transaction state to compare against the
        // authorization-adjusted expectation.
        InventorySnapshot after = snapshotView(view, player.getItemOnCursor());
        // The global ledger is credited only with output that actually arrived. Earlier count 10
        // plus receipts 2 gives 12; after 20 the increase is 8, so a grant of 12 mints only 8.
        if (authorized != null && !authorized.isEmpty()) {
            String transactionRoot = UUID.randomUUID().toString();
            // The index advances only when something is minted, so transaction ids stay
            // consecutive under the shared random root.
            int grantIndex = 0;
            for (Map.Entry<String, Integer> grant : authorized.entrySet()) {
                int receivedAtBoundary = expectedWithBoundaryReceipts(
                        player,
                        before,
                        grant.getKey(),
                        before.totals().getOrDefault(grant.getKey(), 0));
                int actualIncrease = Math.max(
                        0,
                        after.totals().getOrDefault(grant.getKey(), 0) - receivedAtBoundary);
                int minted = Math.min(Math.max(0, grant.getValue()), actualIncrease);
                if (minted > 0) {
                    globalLedger.authorize(
                            transactionRoot + ":" + grantIndex++,
                            player.getUniqueId(),
                            player.getName(),
                            reason,
                            grant.getKey(),
                            minted,
                            "VANILLA_OUTPUT");
                }
            }
        }
        for (Map.Entry<String, Integer> entry : after.totals().entrySet()) {
            // The final expectation stacks grants and pickup receipts on the earlier total.
            // Anything observed above that is a candidate for enforcement.
            int expected = expectedWithBoundaryReceipts(
                    player,
                    before,
                    entry.getKey(),
                    adjusted.totals().getOrDefault(entry.getKey(), 0));
            int observed = entry.getValue();
            if (observed <= expected) {
                continue;
            }
            // When any grant exists, every rise is staged for enforcement. Otherwise a fingerprint
            // rise is enforced only if the material quantity itself grew, so a change of item
            // state with the same material count is accepted.
            if (authorized != null && !authorized.isEmpty()
                    || after.materialQuantityIncreasedComparedTo(before, entry.getKey())) {
                String fingerprint = entry.getKey();
                // The remover runs only when the gate confirms. It then checks the world policy,
                // mode and whitelist again, so changes made during the delay apply.
                stageQuantityIncrease(
                        player,
                        expected,
                        observed,
                        fingerprint,
                        reason,
                        false,
                        () -> snapshotView(view, player.getItemOnCursor()),
                        excess -> worldRules.policy(player.getWorld()) == WorldRuleService.Policy.QUARANTINE
                                && mode == AuditMode.QUARANTINE
                                && !isWhitelisted(player)
                                ? removeExcess(player, inventories, before,
                                fingerprint, excess, reason)
                                : 0,
                        "Unexpected positive delta after validated vanilla transaction");
            } else {
                plugin.consoleLog().high("Accepted conserved item-state transition for "
                        + player.getName() + ": expectedFingerprint=" + expected
                        + " observedFingerprint=" + observed + " reason=" + reason);
            }
        }
        // Unique-item identity checks run after the quantity checks, on the same deduplicated
        // inventories.
        auditUniqueItems(player, inventories, reason);
    }

    private void stageQuantityIncrease(
            Player player,
            int expected,
            int observed,
            String fingerprint,
            String reason,
            boolean forceEnforcement,
            Supplier<InventorySnapshot> freshSnapshot,
            IntUnaryOperator remover,
            String details) {
        // Unless enforcement is forced or two-stage confirmation is disabled,
        // the increase must be confirmed by a later snapshot before enforcing.
        boolean enabled = plugin.getConfig().getBoolean("two-stage-enforcement.enabled", true);
        // Forced enforcement or a disabled gate completes at once. The details note which one
        // applied.
        if (forceEnforcement || !enabled) {
            completeQuantityIncrease(
                    player,
                    expected,
                    observed,
                    fingerprint,
                    reason,
                    forceEnforcement,
                    remover,
                    details + (forceEnforcement ? " [forced test enforcement]" : " [single-stage configured]"));
            return;
        }
        // A random suffix gives each detected increase its own gate entry, so concurrent increases
        // for the same player never share confirmation state.
        String candidateKey = player.getUniqueId() + ":" + UUID.randomUUID();
        // The first observation opens the candidate. The scheduled check supplies the second,
        // independent reading.
        enforcementGate.observe(candidateKey, expected, observed, System.currentTimeMillis());
        plugin.consoleLog().high("Pending two-stage confirmation for " + player.getName()
                + ": expected=" + expected + " observed=" + observed + " reason=" + reason);
        scheduleQuantityConfirmation(
                candidateKey, player, expected, fingerprint, reason,
                freshSnapshot, remover, details);
    }

    private void scheduleQuantityConfirmation(
            String candidateKey,
            Player player,
            int expected,
            String fingerprint,
            String reason,
            Supplier<InventorySnapshot> freshSnapshot,
            IntUnaryOperator remover,
            String details) {
        // Confirmation delay is floored at 1 tick, default 3. Each PENDING decision waits this
        // long again.
        int delay = Math.max(1, plugin.getConfig()
                .getInt("two-stage-enforcement.confirmation-delay-ticks", 3));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            final InventorySnapshot fresh;
            try {
                // A failing snapshot supplier, such as for a closed view, clears the candidate so
                // no stale entry stays in the gate.
                fresh = freshSnapshot.get();
            } catch (Exception exception) {
                enforcementGate.clear(candidateKey);
                plugin.getLogger().warning("Could not refresh two-stage inventory evidence: "
                        + exception.getMessage());
                return;
            }
            // The fingerprint's count is read from the fresh snapshot; an absent fingerprint
            // counts as 0. The expectation stays the one from detection.
            int observed = fresh.totals().getOrDefault(fingerprint, 0);
            TwoStageEnforcementGate.Decision decision = enforcementGate.observe(
                    candidateKey, expected, observed, System.currentTimeMillis());
            // A CLEARED decision means the increase did not persist, so it is logged and dropped
            // without enforcement.
            if (decision == TwoStageEnforcementGate.Decision.CLEARED) {
                plugin.consoleLog().high("Discarded transient inventory increase for "
                        + player.getName() + ": reason=" + reason);
                return;
            }
            // A PENDING decision keeps the same candidate key, so the gate accumulates matches
            // across rounds.
            if (decision == TwoStageEnforcementGate.Decision.PENDING) {
                scheduleQuantityConfirmation(candidateKey, player, expected,
                        fingerprint, reason, freshSnapshot, remover, details);
                return;
            }
            // Any decision other than CLEARED or PENDING completes, using the freshly observed
            // count rather than the first one.
            completeQuantityIncrease(
                    player, expected, observed, fingerprint, reason, false,
                    remover, details + " [confirmed by independent post-state]");
        }, delay);
    }

    private void completeQuantityIncrease(
            Player player,
            int expected,
            int observed,
            String fingerprint,
            String reason,
            boolean forceEnforcement,
            IntUnaryOperator remover,
            String details) {
        // The world is checked again when enforcement completes. Forced test enforcement ignores
        // world rules.
        if (!forceEnforcement && !scansWorld(player)) {
            return;
        }
        // A count at or below the expectation needs no action, whichever path called this method.
        if (observed <= expected) {
            return;
        }
        int excess = observed - expected;
        // The remover's answer is clamped to 0 through excess. With excess 5, a reported 7 counts
        // as 5 and a reported -1 counts as 0.
        int removed = Math.max(0, Math.min(excess, remover.applyAsInt(excess)));
        // The accepted count never drops below the expectation. Expected 10, observed 15 and
        // removed 3 gives accepted 12.
        int accepted = Math.max(expected, observed - removed);
        database.recordLedgerTransaction(
                player.getUniqueId(), player.getName(), reason,
                fingerprint, expected, observed, accepted, removed, forceEnforcement, details);
        // The incident is recorded even when nothing was removed, for example in audit mode or for
        // a whitelisted player.
        incident(player, reason, fingerprint, expected, observed, removed, details);
    }

    /**
     * The operation count is the smallest consumption across occupied matrix slots. Slots
     * consuming 3 and 2 give 2, because the second slot could supply only two crafts.
     */
    private int inferCraftOperations(ItemStack[] before, ItemStack[] after) {
        if (before == null || before.length == 0) {
            return 0;
        }
        // Integer.MAX_VALUE serves as a sentinel. If it survives the loop, no ingredient was seen.
        int operations = Integer.MAX_VALUE;
        boolean foundIngredient = false;
        for (int i = 0; i < before.length; i++) {
            ItemStack old = before[i];
            // Empty and air slots are skipped, so shaped recipes with gaps are not limited by
            // those gaps.
            if (old == null || old.getType().isAir() || old.getAmount() <= 0) {
                continue;
            }
            foundIngredient = true;
            ItemStack now = after != null && i < after.length ? after[i] : null;
            // A completely removed ingredient may be represented as either
            // null or Material.AIR after click processing. For the same item,
            // amount decrease gives the operation count. A removed or replaced
            // ingredient counts its whole previous amount as consumed.
            final int consumed;
            if (now == null || now.getType().isAir() || !old.isSimilar(now)) {
                consumed = old.getAmount();
            } else {
                consumed = Math.max(0, old.getAmount() - now.getAmount());
            }
            operations = Math.min(operations, consumed);
        }
        // An empty or all-air matrix gives 0 operations, so no output is authorized.
        return foundIngredient && operations != Integer.MAX_VALUE
                ? Math.max(0, operations)
                : 0;
    }

    /**
     * Unlike the crafting count, this sums the consumption of every input slot. Slots consuming 1
     * and 1 give 2.
     */
    private int inferTopInputDecrease(
            ItemStack[] before, Inventory top, InventoryView view) {
        if (before == null) {
            return 0;
        }
        int decrease = 0;
        // The loop stops at the shorter of the saved array and the live inventory, so a resized
        // inventory cannot index out of range.
        int limit = Math.min(before.length, top.getSize());
        for (int slot = 0; slot < limit; slot++) {
            // Raw view slot numbers match top slot numbers here, which lets result slots be
            // skipped by raw index.
            if (view.getSlotType(slot) == InventoryType.SlotType.RESULT) {
                continue;
            }
            ItemStack old = before[slot];
            if (old == null || old.getType().isAir()) {
                continue;
            }
            ItemStack now = top.getItem(slot);
            // A slot that emptied or now holds a different item counts its whole earlier amount as
            // consumed.
            if (now == null || now.getType().isAir() || !old.isSimilar(now)) {
                decrease += old.getAmount();
            } else {
                decrease += Math.max(0, old.getAmount() - now.getAmount());
            }
        }
        return decrease;
    }

    public void verifyLater(Player player, Collection<Inventory> inventories,
                            InventorySnapshot before, String reason) {
        // The overload without a flag uses normal world, mode and whitelist rules.
        verifyLater(player, inventories, before, reason, false);
    }

    /**
     * Accepts a trusted plugin's inventory grant after a grace delay: positive
     * deltas are authorized in the global ledger and recorded, and unique items
     * received from the plugin get fresh identities.
     */
    public void acceptExternalGrantLater(
            Player player,
            Collection<Inventory> inventories,
            InventorySnapshot before,
            TrustedIdentityBaseline identityBaseline,
            String reason) {
        // The inventories are deduplicated in a new list, so later changes to the caller's
        // collection do not affect the delayed check.
        List<Inventory> stable = new ArrayList<>(new LinkedHashSet<>(inventories));
        // Grace is the larger of delayTicks and the configured value (default 4), so it is never
        // shorter than an ordinary verification.
        int grace = Math.max(delayTicks, plugin.getConfig()
                .getInt("compatibility.external-plugin-inventories.grace-delay-ticks", 4));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!scansWorld(player)) {
                return;
            }
            // The cursor item is included, so a grant still held on the cursor counts as received.
            InventorySnapshot after = snapshot(stable, player.getItemOnCursor());
            Map<String, Integer> receiptAdjustedBefore = new HashMap<>(before.totals());
            // Receipt allowances are folded into the baseline only for fingerprints present
            // afterwards, so pickups are not credited as plugin grants.
            for (String fingerprint : after.totals().keySet()) {
                int expected = expectedWithBoundaryReceipts(
                        player,
                        before,
                        fingerprint,
                        before.totals().getOrDefault(fingerprint, 0));
                // Only a positive expectation is stored. A fingerprint absent before and without
                // receipts keeps no entry and defaults to 0 below.
                if (expected > 0) {
                    receiptAdjustedBefore.put(fingerprint, expected);
                }
            }
            // The global ledger authorizes only the amount above the receipt-adjusted baseline.
            // Baseline 5 and after 9 authorizes 4.
            globalLedger.authorizePositiveDeltas(
                    UUID.randomUUID().toString(),
                    player.getUniqueId(),
                    player.getName(),
                    reason,
                    receiptAdjustedBefore,
                    after.totals(),
                    "TRUSTED_PLUGIN_GRANT");
            for (Map.Entry<String, Integer> entry : after.totals().entrySet()) {
                int expected = receiptAdjustedBefore.getOrDefault(entry.getKey(), 0);
                int observed = entry.getValue();
                if (observed <= expected) {
                    continue;
                }
                // The increase is recorded as fully accepted with zero removed. This path never
                // quarantines.
                database.recordLedgerTransaction(
                        player.getUniqueId(), player.getName(), reason,
                        entry.getKey(), expected, observed, observed, 0, false,
                        "Accepted trusted external-plugin item grant");
                plugin.consoleLog().high("Accepted external plugin grant for "
                        + player.getName() + ": expected=" + expected
                        + " observed=" + observed + " reason=" + reason);
            }
            // The identity baseline comes from the caller and is handed on unchanged to the
            // unique-item service.
            int refreshedIdentities = uniqueItems.acceptTrustedGrant(player, identityBaseline);
            if (refreshedIdentities > 0) {
                plugin.consoleLog().high("Assigned fresh identities to " + refreshedIdentities
                        + " unique item(s) received by " + player.getName()
                        + " from a trusted external plugin.");
            }
        }, grace);
    }

    public void verifyLater(Player player, Collection<Inventory> inventories,
                            InventorySnapshot before, String reason,
                            boolean forceEnforcement) {
        // The inventories are deduplicated in a new list before scheduling, for the same reason as
        // the grant path.
        List<Inventory> stable = new ArrayList<>(new LinkedHashSet<>(inventories));
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> verify(player, stable, before, reason, forceEnforcement),
                delayTicks);
    }

    /**
     * Pairs an inventory with the player whose pickup receipts, whitelist status and world policy
     * apply to it. A null owner falls back to the actor's world when removing.
     */
    public record OwnedInventory(Inventory inventory, Player owner, String description) {}

    public void verifyGlobalTransferLater(
            Player actor,
            Collection<OwnedInventory> ownedInventories,
            InventorySnapshot before,
            String reason,
            int graceTicks) {
        // Deduplicated by inventory identity, keeping the first entry. A null entry or an entry
        // with no inventory is dropped.
        List<OwnedInventory> stable = new ArrayList<>();
        Set<Inventory> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (OwnedInventory owned : ownedInventories) {
            if (owned == null || owned.inventory() == null || !seen.add(owned.inventory())) {
                continue;
            }
            stable.add(owned);
        }
        // Waits at least the verification delay. A caller grace of 0 or less counts as 1 tick.
        int delay = Math.max(delayTicks, Math.max(1, graceTicks));
        Bukkit.getScheduler().runTaskLater(plugin, () ->
                verifyGlobalTransfer(actor, stable, before, reason), delay);
    }

    private void verifyGlobalTransfer(
            Player actor,
            List<OwnedInventory> ownedInventories,
            InventorySnapshot before,
            String reason) {
        // Only a DISABLED actor world stops the check. A world that scans but does not quarantine
        // still records incidents.
        WorldRuleService.Policy actorPolicy = worldRules.policy(actor.getWorld());
        if (actorPolicy == WorldRuleService.Policy.DISABLED) {
            return;
        }
        List<Inventory> inventories = ownedInventories.stream()
                .map(OwnedInventory::inventory)
                .toList();
        // No cursor item is included, because several players' inventories take part and no single
        // cursor belongs to the transfer.
        InventorySnapshot after = snapshot(inventories);
        for (Map.Entry<String, Integer> entry : after.totals().entrySet()) {
            // Pickup receipts of every distinct owner among the inventories raise the expectation.
            int expected = expectedWithBoundaryReceipts(
                    ownedInventories,
                    before,
                    entry.getKey(),
                    before.totals().getOrDefault(entry.getKey(), 0));
            int observed = entry.getValue();
            if (observed <= expected) {
                continue;
            }
            // A fingerprint rise without a material rise is treated as an item-state change and
            // only logged.
            if (!after.materialQuantityIncreasedComparedTo(before, entry.getKey())) {
                plugin.consoleLog().high("Accepted conserved global item-state transition for "
                        + actor.getName() + ": expectedFingerprint=" + expected
                        + " observedFingerprint=" + observed + " reason=" + reason);
                continue;
            }
            int excess = observed - expected;
            // The pattern note is worked out at detection time and goes into the details, so it is
            // recorded whether or not enforcement later confirms.
            String rolling = repeatedSmallTransferDetails(actor, entry.getKey(), excess);
            String fingerprint = entry.getKey();
            stageQuantityIncrease(
                    actor,
                    expected,
                    observed,
                    fingerprint,
                    reason,
                    false,
                    () -> snapshot(inventories),
                    amount -> mode == AuditMode.QUARANTINE
                            && WorldRuleService.quarantines(worldRules.policy(actor.getWorld()))
                            ? removeExcessOwned(
                            actor, ownedInventories, before, fingerprint, amount, reason)
                            : 0,
                    "Global custom-transfer conservation check" + rolling);
        }
    }

    private int removeExcessOwned(
            Player actor,
            List<OwnedInventory> ownedInventories,
            InventorySnapshot before,
            String fingerprint,
            int requested,
            String reason) {
        int remaining = requested;
        // One incident groups every removal across the owners' inventories. A negative incident id
        // means none could be opened, and nothing is removed.
        long incidentId = recovery.beginIncident(
                actor, reason + " [global command-transfer check]");
        if (incidentId < 0L) {
            return 0;
        }
        for (OwnedInventory owned : ownedInventories) {
            Player owner = owned.owner();
            // Whitelisted owners are skipped, as are owners whose world (the actor's world when
            // there is no owner) does not quarantine. The excess then comes from the others.
            if ((owner != null && isWhitelisted(owner))
                    || !WorldRuleService.quarantines(
                    worldRules.policy(owner == null ? actor.getWorld() : owner.getWorld()))) {
                continue;
            }
            Inventory inventory = owned.inventory();
            for (int slot = 0; slot < inventory.getSize() && remaining > 0; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (!fingerprinter.isTrackedStackable(item)
                        || !fingerprinter.fingerprint(item, uniqueItems.uniqueKey()).equals(fingerprint)) {
                    continue;
                }
                InventorySnapshot.SlotState old = before.slotState(inventory, slot);
                // A slot that held a different fingerprint before counts as 0 before. Before 10 of
                // this fingerprint and now 14 gives 4 newly added.
                int oldAmount = fingerprint.equals(old.fingerprint()) ? old.amount() : 0;
                int newlyAdded = Math.max(0, item.getAmount() - oldAmount);
                if (newlyAdded <= 0) {
                    continue;
                }
                int take = Math.min(remaining, newlyAdded);
                // Removed items are credited to the slot's owner, or to the actor for unowned
                // inventories.
                int removed = quarantinePart(
                        owner == null ? actor : owner, inventory, slot, item, take,
                        reason + " [global command-transfer check]", incidentId);
                remaining -= removed;
            }
        }
        // The fallback walks inventories in reverse and slots from the end, taking from any
        // matching stack, including amounts that were already there before.
        if (remaining > 0) {
            for (int i = ownedInventories.size() - 1; i >= 0 && remaining > 0; i--) {
                OwnedInventory owned = ownedInventories.get(i);
                Player owner = owned.owner();
                if ((owner != null && isWhitelisted(owner))
                        || !WorldRuleService.quarantines(
                        worldRules.policy(owner == null ? actor.getWorld() : owner.getWorld()))) {
                    continue;
                }
                Inventory inventory = owned.inventory();
                for (int slot = inventory.getSize() - 1; slot >= 0 && remaining > 0; slot--) {
                    ItemStack item = inventory.getItem(slot);
                    if (!fingerprinter.isTrackedStackable(item)
                            || !fingerprinter.fingerprint(item, uniqueItems.uniqueKey()).equals(fingerprint)) {
                        continue;
                    }
                    int take = Math.min(remaining, item.getAmount());
                    int removed = quarantinePart(
                            owner == null ? actor : owner,
                            inventory,
                            slot,
                            item,
                            take,
                            reason + " [global command-transfer fallback]",
                            incidentId);
                    remaining -= removed;
                }
            }
        }
        // The amount actually quarantined, which can be less than requested when backups fail or
        // matching stacks run out.
        return requested - remaining;
    }

    private String repeatedSmallTransferDetails(Player actor, String fingerprint, int delta) {
        if (!plugin.getConfig().getBoolean(
                "advanced-transfer-protection.repeated-small-transfers.enabled", true)) {
            return "";
        }
        int maxSingle = Math.max(1, plugin.getConfig().getInt(
                "advanced-transfer-protection.repeated-small-transfers.maximum-single-delta", 16));
        // Deltas above the single-delta limit (default 16, floor 1) are neither added to the
        // history nor flagged.
        if (delta > maxSingle) {
            return "";
        }
        long now = System.currentTimeMillis();
        long windowMs = Math.max(1L, plugin.getConfig().getLong(
                "advanced-transfer-protection.repeated-small-transfers.window-seconds", 30L)) * 1000L;
        // At least 2 events are needed, so one delta alone never counts as a pattern through the
        // event rule.
        int eventThreshold = Math.max(2, plugin.getConfig().getInt(
                "advanced-transfer-protection.repeated-small-transfers.event-threshold", 3));
        int quantityThreshold = Math.max(1, plugin.getConfig().getInt(
                "advanced-transfer-protection.repeated-small-transfers.quantity-threshold", 8));
        String key = actor.getUniqueId() + ":" + fingerprint;
        Deque<TransferDelta> history = smallTransferHistory.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        // Entries older than the window (default 30 s) are dropped from the front. Entries are
        // added in time order, so the front is always the oldest.
        while (!history.isEmpty() && now - history.peekFirst().timeMillis() > windowMs) {
            history.removeFirst();
        }
        // The current delta is added before the totals are counted, so it counts toward both
        // thresholds.
        history.addLast(new TransferDelta(now, delta));
        int total = history.stream().mapToInt(TransferDelta::amount).sum();
        // Either threshold flags the pattern. With defaults 3 and 8, deltas 2 and 3 (2 events, 5
        // items) pass, a third delta of 1 reaches 3 events, and deltas 4 and 5 reach 9 items on
        // the second event.
        if (history.size() < eventThreshold && total < quantityThreshold) {
            return "";
        }
        return " | repeated small-transfer pattern: events=" + history.size()
                + " quantity=" + total + " windowSeconds=" + (windowMs / 1000L);
    }

    public void reportVirtualStorageIncrease(
            Player player,
            Inventory inventory,
            Map<String, Integer> previousTotals,
            String reason,
            boolean enforce) {
        if (!scansWorld(player)) {
            return;
        }
        // Only the given inventory is captured, with no cursor item, and compared against totals
        // the caller stored earlier.
        InventorySnapshot after = snapshot(List.of(inventory));
        // The baseline holds only the stored totals and an empty slot map, so no per-slot earlier
        // amounts come from it.
        InventorySnapshot baseline = new InventorySnapshot(
                Map.copyOf(previousTotals),
                new IdentityHashMap<Inventory, List<InventorySnapshot.SlotState>>());
        for (Map.Entry<String, Integer> entry : after.totals().entrySet()) {
            // No receipts and no two-stage gate apply here. The stored totals alone set the
            // expectation, and enforcement happens at once.
            int expected = previousTotals.getOrDefault(entry.getKey(), 0);
            int observed = entry.getValue();
            if (observed <= expected) {
                continue;
            }
            int excess = observed - expected;
            int removed = 0;
            // Removal also needs the caller's enforce flag, besides quarantine mode, a
            // non-whitelisted player and a quarantining world.
            if (enforce && mode == AuditMode.QUARANTINE && !isWhitelisted(player)
                    && WorldRuleService.quarantines(worldRules.policy(player.getWorld()))) {
                removed = removeExcess(
                        player, List.of(inventory), baseline, entry.getKey(),
                        excess, reason + " [stored virtual-storage baseline]");
            }
            // Accepted is the larger of the expectation and what remains. Expected 3, observed 8
            // and removed 5 gives accepted 3.
            database.recordLedgerTransaction(
                    player.getUniqueId(), player.getName(), reason, entry.getKey(),
                    expected, observed, Math.max(expected, observed - removed), removed,
                    false, "Plugin-managed storage changed while not actively tracked");
            incident(player, reason, entry.getKey(), expected, observed, removed,
                    "Untracked vault/storage increase between observations");
        }
    }

    private void auditOverstackedUniqueItems(
            Player player,
            Collection<Inventory> inventories,
            String reason,
            boolean forceEnforcement) {
        // The whole identity-integrity audit can be switched off in config.
        if (!plugin.getConfig().getBoolean("advanced-transfer-protection.identity-integrity.enabled", true)) {
            return;
        }
        // Identity-based deduplication, so an inventory passed twice is scanned once.
        Set<Inventory> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Inventory inventory : inventories) {
            if (inventory == null || !visited.add(inventory)) {
                continue;
            }
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                // Only tracked unique items with more than one in a slot qualify; a single unique
                // item is left alone.
                if (!fingerprinter.isTrackedUnique(item) || item == null || item.getAmount() <= 1) {
                    continue;
                }
                int observed = item.getAmount();
                int removed = 0;
                WorldRuleService.Policy policy = worldRules.policy(player.getWorld());
                // Forced enforcement ignores world policy and whitelist, but still needs
                // quarantine mode.
                if ((forceEnforcement || policy == WorldRuleService.Policy.QUARANTINE)
                        && mode == AuditMode.QUARANTINE && (forceEnforcement || !isWhitelisted(player))) {
                    // The evidence is a copy holding every item above the first. A stack of 4
                    // quarantines 3 and keeps 1.
                    ItemStack excess = item.clone();
                    excess.setAmount(observed - 1);
                    long incidentId = recovery.beginIncident(
                            player, reason + ": stacked unique identity bypass");
                    long recoveryId = recovery.backup(
                            incidentId, player.getUniqueId(), player.getName(),
                            reason + ": stacked unique identity bypass", excess);
                    // The live slot is changed only after the recovery backup succeeded, so a
                    // failed backup leaves the stack as it was.
                    if (recoveryId >= 0L) {
                        database.quarantine(
                                player.getUniqueId(), player.getName(),
                                reason + ": stacked unique identity bypass", excess);
                        item.setAmount(1);
                        inventory.setItem(slot, item);
                        // The single remaining item is tagged after being cut down to one, so it
                        // keeps its own identity.
                        uniqueItems.ensureTagged(item);
                        removed = observed - 1;
                        discord.alertRemoval(player.getUniqueId(), player.getName(), player.getLocation(),
                                reason + ": stacked unique identity bypass", excess, recoveryId);
                    } else {
                        plugin.getLogger().severe(
                                "Overstacked unique item was NOT changed because recovery.yml could not be saved.");
                    }
                }
                // The fingerprint is taken from the item after any change, and the incident is
                // logged as expected 1 against the observed stack size.
                String fingerprint = fingerprinter.fingerprint(item, uniqueItems.uniqueKey());
                incident(player, reason + ": stacked unique identity bypass", fingerprint, 1, observed, removed,
                        "Identity-required item appeared as a stack; this can bypass per-item UUID assignment");
            }
        }
    }

    /**
     * One entry in the small-transfer history: the time it was observed and its positive delta.
     */
    private record TransferDelta(long timeMillis, int amount) {}

    public void verify(Player player, Collection<Inventory> inventories,
                       InventorySnapshot before, String reason) {
        // The overload without a flag applies normal world, mode and whitelist rules.
        verify(player, inventories, before, reason, false);
    }

    public void verify(Player player, Collection<Inventory> inventories,
                       InventorySnapshot before, String reason, boolean forceEnforcement) {
        WorldRuleService.Policy worldPolicy = worldRules.policy(player.getWorld());
        // Only DISABLED stops the check here. Other non-quarantine policies still record incidents
        // without removing anything.
        if (worldPolicy == WorldRuleService.Policy.DISABLED) {
            return;
        }
        // Includes the cursor item, so items held on the cursor are counted rather than appearing
        // to vanish or reappear.
        InventorySnapshot after = snapshot(inventories, player.getItemOnCursor());
        for (Map.Entry<String, Integer> entry : after.totals().entrySet()) {
            int expected = expectedWithBoundaryReceipts(
                    player,
                    before,
                    entry.getKey(),
                    before.totals().getOrDefault(entry.getKey(), 0));
            int observed = entry.getValue();
            if (observed <= expected) {
                continue;
            }
            // Without a material rise, a fingerprint increase is a conserved state change and is
            // not enforced.
            if (!after.materialQuantityIncreasedComparedTo(before, entry.getKey())) {
                plugin.consoleLog().high("Accepted conserved item-state transition for "
                        + player.getName() + ": expectedFingerprint=" + expected
                        + " observedFingerprint=" + observed + " reason=" + reason);
                continue;
            }
            String fingerprint = entry.getKey();
            stageQuantityIncrease(
                    player,
                    expected,
                    observed,
                    fingerprint,
                    reason,
                    forceEnforcement,
                    () -> snapshot(inventories, player.getItemOnCursor()),
                    excess -> !forceEnforcement
                            && worldRules.policy(player.getWorld()) != WorldRuleService.Policy.QUARANTINE
                            || mode != AuditMode.QUARANTINE
                            || !forceEnforcement && isWhitelisted(player)
                            ? 0
                            : removeExcess(
                            player, inventories, before, fingerprint, excess, reason),
                    "Unexpected positive delta; ledger never accepts the removed excess");
        }
        // The unique-item audit gets the same force flag, so forced test runs also force identity
        // enforcement.
        auditUniqueItems(player, inventories, reason, forceEnforcement);
    }

    public void auditUniqueItems(Player player, Collection<Inventory> inventories, String reason) {
        // The overload without a flag applies normal world, mode and whitelist rules.
        auditUniqueItems(player, inventories, reason, false);
    }

    public void auditUniqueItems(Player player, Collection<Inventory> inventories, String reason,
                                 boolean forceEnforcement) {
        WorldRuleService.Policy worldPolicy = worldRules.policy(player.getWorld());
        // Only a DISABLED world skips the unique audit; audit-only worlds still log duplicates.
        if (worldPolicy == WorldRuleService.Policy.DISABLED) {
            return;
        }
        // Oversized unique stacks are cut to one before duplicate detection runs on the same
        // inventories.
        auditOverstackedUniqueItems(player, inventories, reason, forceEnforcement);
        // Tagging covers only the player's own inventory, not the other inventories passed in.
        uniqueItems.tagTrackedItems(player.getInventory());
        for (UniqueItemService.InvalidIdentity invalid
                : uniqueItems.findInvalidIdentities(player, inventories)) {
            // Each invalid identity gets its own gate candidate and is confirmed separately.
            stageInvalidIdentity(player, invalid, reason, forceEnforcement);
        }
        for (UniqueItemService.DuplicateUnique duplicate
                : uniqueItems.findDuplicates(player, inventories)) {
            int removed = 0;
            // The same enforcement rule as the overstack check: quarantine mode plus forced
            // enforcement, or a quarantining world with a non-whitelisted player.
            if ((forceEnforcement || worldPolicy == WorldRuleService.Policy.QUARANTINE)
                    && mode == AuditMode.QUARANTINE
                    && (forceEnforcement || !isWhitelisted(player))) {
                // The slot is read again here, because an earlier removal in this loop or the
                // overstack pass may have changed it.
                ItemStack current = duplicate.inventory().getItem(duplicate.slot());
                if (current != null) {
                    long incidentId = recovery.beginIncident(
                            player, "Duplicate unique UUID " + duplicate.uuid());
                    long recoveryId = recovery.backup(
                            incidentId, player.getUniqueId(), player.getName(),
                            "Duplicate unique UUID " + duplicate.uuid(), current);
                    // The duplicate is cleared from the slot only after its backup succeeded.
                    if (recoveryId >= 0L) {
                        duplicate.inventory().setItem(duplicate.slot(), null);
                        database.quarantine(
                                player.getUniqueId(), player.getName(),
                                "Duplicate unique UUID " + duplicate.uuid(), current);
                        removed = current.getAmount();
                        discord.alertRemoval(
                                player.getUniqueId(),
                                player.getName(),
                                player.getLocation(),
                                "Duplicate unique UUID " + duplicate.uuid(),
                                current,
                                recoveryId);
                    } else {
                        plugin.getLogger().severe(
                                "Duplicate was NOT removed because recovery.yml could not be saved.");
                    }
                }
            }
            // Logged as expected 1, observed 2. Accepted is at least 1: removed 0 gives 2, removed
            // 1 gives 1, removed 3 still gives 1.
            database.recordLedgerTransaction(
                    player.getUniqueId(), player.getName(),
                    reason + ": duplicate unique UUID",
                    duplicate.fingerprint(), 1, 2, Math.max(1, 2 - removed),
                    removed, forceEnforcement, duplicate.uuid());
            incident(player, reason + ": duplicate unique UUID", duplicate.fingerprint(), 1, 2, removed,
                    duplicate.uuid() + (forceEnforcement ? " [forced test enforcement]" : ""));
        }
    }

    private void stageInvalidIdentity(
            Player player,
            UniqueItemService.InvalidIdentity invalid,
            String reason,
            boolean forceEnforcement) {
        // Without an item there is nothing to confirm or quarantine.
        if (invalid.item() == null) {
            return;
        }
        // The "identity" segment and a random suffix keep these candidates apart from quantity
        // candidates in the shared gate.
        String candidateKey = player.getUniqueId() + ":identity:" + UUID.randomUUID();
        // Forced enforcement bypasses confirmation, just like disabling the gate.
        boolean twoStage = plugin.getConfig()
                .getBoolean("two-stage-enforcement.enabled", true) && !forceEnforcement;
        if (!twoStage) {
            completeInvalidIdentity(
                    player, invalid.inventory(), invalid.slot(), invalid.item(), reason, forceEnforcement);
            return;
        }
        // Expected 0 and observed 1 tells the gate that one invalid item is present.
        enforcementGate.observe(candidateKey, 0L, 1L, System.currentTimeMillis());
        scheduleInvalidIdentityConfirmation(candidateKey, player, invalid, reason);
    }

    private void scheduleInvalidIdentityConfirmation(
            String candidateKey,
            Player player,
            UniqueItemService.InvalidIdentity invalid,
            String reason) {
        // Uses the same confirmation delay key as quantity checks, floored at 1 tick, default 3.
        int delay = Math.max(1, plugin.getConfig()
                .getInt("two-stage-enforcement.confirmation-delay-ticks", 3));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The slot is read again, so a replaced or removed item is judged by what is there
            // now.
            ItemStack current = invalid.inventory().getItem(invalid.slot());
            boolean stillInvalid = current != null
                    && isRejectedIdentity(uniqueItems.identityStatus(current));
            // A fixed or vanished item reports 0, which lets the gate clear the candidate.
            TwoStageEnforcementGate.Decision decision = enforcementGate.observe(
                    candidateKey, 0L, stillInvalid ? 1L : 0L, System.currentTimeMillis());
            if (decision == TwoStageEnforcementGate.Decision.CONFIRMED) {
                // The current item, not the first one seen, becomes the evidence, and this path
                // does not force enforcement.
                completeInvalidIdentity(
                        player,
                        invalid.inventory(),
                        invalid.slot(),
                        current,
                        reason + " [confirmed signed-identity failure]",
                        false);
            } else if (decision == TwoStageEnforcementGate.Decision.PENDING) {
                // Decisions other than CONFIRMED and PENDING end the candidate with no action.
                scheduleInvalidIdentityConfirmation(candidateKey, player, invalid, reason);
            }
        }, delay);
    }

    private void completeInvalidIdentity(
            Player player,
            Inventory inventory,
            int slot,
            ItemStack evidence,
            String reason,
            boolean forceEnforcement) {
        // The status is checked once more just before acting, so an item re-signed in the meantime
        // is left alone.
        if (evidence == null
                || !isRejectedIdentity(uniqueItems.identityStatus(evidence))) {
            return;
        }
        handleInvalidSignedIdentity(
                player, player.getUniqueId(), player.getName(),
                inventory, slot, evidence, reason, forceEnforcement);
    }

    private static boolean isRejectedIdentity(UniqueItemService.IdentityStatus status) {
        // Unsigned legacy items are rejected like items with a bad signature.
        return status == UniqueItemService.IdentityStatus.INVALID
                || status == UniqueItemService.IdentityStatus.LEGACY_UNSIGNED;
    }

    public int handleInvalidSignedIdentity(
            Player player,
            UUID ownerUuid,
            String ownerName,
            Inventory inventory,
            int slot,
            ItemStack evidence,
            String reason,
            boolean forceEnforcement) {
        // With no player, the policy comes from worldRules.policy(null) and not from any world.
        return handleInvalidSignedIdentity(
                player, ownerUuid, ownerName, inventory, slot, evidence, reason, forceEnforcement,
                player == null ? worldRules.policy(null) : worldRules.policy(player.getWorld()));
    }

    public int handleInvalidSignedIdentity(
            Player player,
            UUID ownerUuid,
            String ownerName,
            Inventory inventory,
            int slot,
            ItemStack evidence,
            String reason,
            boolean forceEnforcement,
            WorldRuleService.Policy worldPolicy) {
        if (evidence == null || !isRejectedIdentity(uniqueItems.identityStatus(evidence))) {
            return 0;
        }
        // Forced enforcement skips the world scan check; otherwise a non-scanning world makes no
        // record at all.
        if (!forceEnforcement && !WorldRuleService.scans(worldPolicy)) {
            return 0;
        }
        boolean exempt = player != null && isWhitelisted(player);
        boolean quarantinePolicy = WorldRuleService.quarantines(worldPolicy);
        // Enforcement needs quarantine mode. Without force it also needs a quarantining world, no
        // whitelist entry and no bypass permission. With no player, the bypass checks pass.
        boolean enforce = (forceEnforcement || quarantinePolicy)
                && mode == AuditMode.QUARANTINE
                && (forceEnforcement || !exempt)
                && (player == null || forceEnforcement || !player.hasPermission("antidupe.bypass"));
        int removed = 0;
        if (enforce) {
            // Without a player, the incident is opened from the owner's id and name, for example
            // for a container.
            long incidentId = player == null
                    ? recovery.beginIncident(ownerUuid, ownerName, "Invalid signed item identity")
                    : recovery.beginIncident(player, "Invalid signed item identity");
            long recoveryId = recovery.backup(
                    incidentId, ownerUuid, ownerName, "Invalid signed item identity", evidence);
            // The slot is cleared only after the backup is stored; a failed backup leaves the item
            // in place.
            if (recoveryId >= 0L) {
                inventory.setItem(slot, null);
                database.quarantine(ownerUuid, ownerName,
                        "Invalid signed item identity", evidence);
                removed = evidence.getAmount();
                discord.alertRemoval(ownerUuid, ownerName,
                        player == null ? null : player.getLocation(),
                        "Invalid signed item identity", evidence, recoveryId);
            }
        }
        String fingerprint = fingerprinter.fingerprint(evidence, uniqueItems.uniqueKey());
        // Logged as expected 0, observed 1. Accepted drops to 0 only when something was actually
        // removed.
        database.recordLedgerTransaction(
                ownerUuid, ownerName, reason + ": invalid signed identity",
                fingerprint, 0, 1, removed > 0 ? 0 : 1, removed,
                forceEnforcement, "HMAC signature missing or invalid");
        database.recordIncident(
                ownerUuid, ownerName, reason + ": invalid signed identity", fingerprint,
                0, 1, removed, "HMAC signature missing or invalid");
        // A rollback snapshot needs both a live player and a successful removal, and can be
        // disabled in config.
        if (player != null && removed > 0
                && plugin.getConfig().getBoolean(
                "inventory-rollbacks.capture-on-confirmed-detection", true)) {
            rollbacks.capture(player, "confirmed invalid signed identity", true);
        }
        // A missing owner name shows as a placeholder in the warning.
        String shownName = ownerName == null ? "unknown/container" : ownerName;
        publishWarning(ChatColor.RED + "[Anti-Dupe] " + shownName
                + " invalid signed item identity quarantined=" + removed);
        return removed;
    }

    private int removeExcess(Player player, Collection<Inventory> inventories, InventorySnapshot before,
                             String fingerprint, int requested, String reason) {
        int remaining = requested;
        // One incident covers every partial removal. A negative id means it could not be opened,
        // so nothing is removed.
        long incidentId = recovery.beginIncident(player, reason);
        if (incidentId < 0L) {
            return 0;
        }
        // Identity-based visited set, so an inventory appearing twice in the collection is not
        // drained twice.
        Set<Inventory> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // First take from the amounts that were added to each slot since the snapshot.
        for (Inventory inventory : inventories) {
            if (inventory == null || !visited.add(inventory)) {
                continue;
            }
            for (int slot = 0; slot < inventory.getSize() && remaining > 0; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (!fingerprinter.isTrackedStackable(item)
                        || !fingerprinter.fingerprint(item, uniqueItems.uniqueKey()).equals(fingerprint)) {
                    continue;
                }
                InventorySnapshot.SlotState old = before.slotState(inventory, slot);
                // Amounts the slot held before count as legitimate. Before 8 and now 12 with the
                // same fingerprint makes 4 eligible in this pass.
                int oldAmount = fingerprint.equals(old.fingerprint()) ? old.amount() : 0;
                int newlyAdded = Math.max(0, item.getAmount() - oldAmount);
                if (newlyAdded <= 0) {
                    continue;
                }
                // Takes no more than the remaining excess and no more than the slot gained.
                int take = Math.min(remaining, newlyAdded);
                int actuallyRemoved = quarantinePart(player, inventory, slot, item, take, reason, incidentId);
                remaining -= actuallyRemoved;
            }
        }
        // Fall back to any matching slot, scanning from the end.
        if (remaining > 0) {
            // Reset so the fallback pass can visit every inventory again.
            visited.clear();
            for (Inventory inventory : inventories) {
                if (inventory == null || !visited.add(inventory)) {
                    continue;
                }
                for (int slot = inventory.getSize() - 1; slot >= 0 && remaining > 0; slot--) {
                    ItemStack item = inventory.getItem(slot);
                    if (!fingerprinter.isTrackedStackable(item)
                            || !fingerprinter.fingerprint(item, uniqueItems.uniqueKey()).equals(fingerprint)) {
                        continue;
                    }
                    // In the fallback, whole stacks are eligible, starting from the last slot of
                    // each inventory.
                    int take = Math.min(remaining, item.getAmount());
                    int actuallyRemoved = quarantinePart(
                            player, inventory, slot, item, take, reason + " [fallback]", incidentId);
                    remaining -= actuallyRemoved;
                }
            }
        }
        // Requested minus remaining is the amount actually quarantined. It is below the request
        // when backups fail or too few matching items exist.
        return requested - remaining;
    }

    /**
     * Opens its own incident before delegating; a negative incident id returns 0 and changes
     * nothing.
     */
    private int quarantinePart(Player player, Inventory inventory, int slot, ItemStack item, int take, String reason) {
        long incidentId = recovery.beginIncident(player, reason);
        if (incidentId < 0L) {
            return 0;
        }
        return quarantinePart(player, inventory, slot, item, take, reason, incidentId);
    }

    private int quarantinePart(
            Player player,
            Inventory inventory,
            int slot,
            ItemStack item,
            int take,
            String reason,
            long incidentId) {
        // The evidence is a copy with the taken amount, so the record reflects exactly what was
        // removed.
        ItemStack evidence = item.clone();
        evidence.setAmount(take);
        long recoveryId = recovery.backup(incidentId, player.getUniqueId(), player.getName(), reason, evidence);
        // A failed backup leaves the inventory untouched and reports 0 removed, so callers keep
        // looking elsewhere.
        if (recoveryId < 0L) {
            plugin.getLogger().severe("Duplicate was NOT removed because recovery.yml could not be saved.");
            return 0;
        }
        // The quarantine record is written before the slot is changed.
        database.quarantine(player.getUniqueId(), player.getName(), reason, evidence);
        // Taking the whole stack clears the slot. Otherwise the amount is lowered on the stack
        // object passed in: take 3 from 10 leaves 7.
        if (take >= item.getAmount()) {
            inventory.setItem(slot, null);
        } else {
            item.setAmount(item.getAmount() - take);
        }
        discord.alertRemoval(
                player.getUniqueId(),
                player.getName(),
                player.getLocation(),
                reason,
                evidence,
                recoveryId);
        // Reports the full amount taken once the backup succeeded.
        return take;
    }

    public int handleCrossInventoryDuplicate(Player player,
                                             UUID ownerUuid,
                                             String ownerName,
                                             Inventory inventory,
                                             int slot,
                                             ItemStack item,
                                             String itemUuid,
                                             String fingerprint,
                                             String reason,
                                             boolean exempt,
                                             WorldRuleService.Policy worldPolicy,
                                             String firstLocation,
                                             String duplicateLocation) {
        // A world that is not scanned returns 0 without recording anything.
        if (!WorldRuleService.scans(worldPolicy)) {
            return 0;
        }
        int removed = 0;
        // The exempt flag comes from the caller; the bypass permission is checked here only when a
        // player is present.
        if (mode == AuditMode.QUARANTINE && WorldRuleService.quarantines(worldPolicy)
                && !exempt && (player == null || !player.hasPermission("antidupe.bypass"))) {
            ItemStack current = inventory.getItem(slot);
            // An already empty slot means nothing is removed, but the incident below is still
            // recorded.
            if (current != null) {
                long incidentId = player == null
                        ? recovery.beginIncident(
                        ownerUuid, ownerName, "Cross-inventory duplicate UUID " + itemUuid)
                        : recovery.beginIncident(player, "Cross-inventory duplicate UUID " + itemUuid);
                long recoveryId = recovery.backup(
                        incidentId, ownerUuid, ownerName,
                        "Cross-inventory duplicate UUID " + itemUuid, current);
                // The slot is cleared only after its backup succeeded.
                if (recoveryId >= 0L) {
                    inventory.setItem(slot, null);
                    database.quarantine(ownerUuid, ownerName,
                            "Cross-inventory duplicate UUID " + itemUuid, current);
                    removed = current.getAmount();
                    discord.alertRemoval(ownerUuid, ownerName,
                            player == null ? null : player.getLocation(),
                            "Cross-inventory duplicate UUID " + itemUuid,
                            current, recoveryId);
                } else {
                    plugin.getLogger().severe("Duplicate was NOT removed because recovery.yml could not be saved.");
                }
            }
        }
        // The incident is recorded whether or not anything was removed, with both item locations
        // and the world policy for inspection. No ledger entry is written on this path.
        database.recordIncident(ownerUuid, ownerName,
                reason + ": cross-inventory duplicate UUID", fingerprint, 1, 2, removed,
                itemUuid + " first=" + firstLocation + " duplicate=" + duplicateLocation
                        + " worldPolicy=" + worldPolicy + (exempt ? " [whitelisted]" : ""));
        String shownName = ownerName == null ? "unknown/container" : ownerName;
        String message = ChatColor.RED + "[Anti-Dupe] " + shownName
                + " cross-inventory duplicate UUID=" + itemUuid
                + " quarantined=" + removed + " worldPolicy=" + worldPolicy
                + (exempt ? " [whitelisted]" : "");
        publishWarning(message);
        return removed;
    }

    private boolean isWhitelisted(Player player) {
        // Either the bypass permission or a whitelist entry matched by id or name exempts the
        // player.
        return player.hasPermission("antidupe.bypass")
                || whitelist.contains(player.getUniqueId(), player.getName());
    }

    private void notifyAdmins(String message) {
        // Admin chat notifications can be switched off, while console and daily logging go on.
        if (!plugin.getConfig().getBoolean("warnings.notify-admins", true)) {
            return;
        }
        String permission = plugin.getConfig().getString("warnings.notify-permission", "antidupe.notify");
        // A null or blank permission falls back to the default node.
        if (permission == null || permission.isBlank()) {
            permission = "antidupe.notify";
        }
        // Colors are stripped because the localized template supplies its own formatting around
        // the details.
        String plain = ChatColor.stripColor(message);
        if (plain == null) {
            plain = message;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(permission)) {
                // Each recipient gets the message in their own locale.
                online.sendMessage(locales.message(online, "warnings.dupe", "details", plain));
            }
        }
    }

    private void publishWarning(String coloredMessage) {
        // A null result from color stripping falls back to the raw message.
        String plain = ChatColor.stripColor(coloredMessage);
        if (plain == null) {
            plain = coloredMessage;
        }
        // The same plain text goes to the console at low level and to the daily log; admins
        // receive the colored version.
        plugin.consoleLog().low(plain);
        notifyAdmins(coloredMessage);
        dailyLogger.incident(plain);
    }

    private void incident(Player player, String reason, String fingerprint,
                          int expected, int observed, int removed, String details) {
        // The classifier gets the increase clamped at 0, so a non-positive difference counts as 0.
        ExploitFingerprintService.Match match = exploitFingerprints.classify(
                player.getUniqueId(), player.getName(), reason, details, Math.max(0, observed - expected));
        // A likely exploit name is appended only when the classifier reports some confidence.
        String enriched = details + (match.confidence() > 0
                ? " | likely=" + match.displayName() + " confidence=" + match.confidence() + "%"
                : "");
        database.recordIncident(player.getUniqueId(), player.getName(), reason, fingerprint,
                expected, observed, removed, enriched);
        // A rollback snapshot is taken only after an actual removal, and can be disabled in
        // config.
        if (removed > 0 && plugin.getConfig().getBoolean(
                "inventory-rollbacks.capture-on-confirmed-detection", true)) {
            rollbacks.capture(player, "confirmed detection: " + reason, true);
        }
        String message = ChatColor.RED + "[Anti-Dupe] " + player.getName() + " " + reason
                + " expected=" + expected + " observed=" + observed + " quarantined=" + removed;
        publishWarning(message);
    }

    public void logHigh(String message) {
        plugin.consoleLog().high(message);
    }

    public void stop() {
        // Cancels both timers and clears the queue and receipts. smallTransferHistory is not
        // cleared here.
        if (periodicTask != null) {
            periodicTask.cancel();
        }
        if (periodicBatchTask != null) {
            periodicBatchTask.cancel();
        }
        // Nulling the fields lets a later startPeriodicAudits skip cancelling tasks that are
        // already stopped.
        periodicTask = null;
        periodicBatchTask = null;
        periodicAuditQueue.clear();
        boundaryReceipts.clear();
    }
}
