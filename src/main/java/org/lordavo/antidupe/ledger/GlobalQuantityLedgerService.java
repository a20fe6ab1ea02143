/*
 * Keeps a database-backed ledger of how much of each stackable item fingerprint has been
 * authorized, and compares observed totals against it to detect excess. Authorizations record
 * positive quantity changes per transaction. Reconciliation first seeds the baseline from a
 * complete scan, keeps refreshing it during a learning period, and afterwards reports fingerprints
 * the database marks as confirmed excess. Work runs either synchronously or through a coalescing
 * queue drained by at most one async scheduler task, and every reconciliation runs under the
 * instance lock. After stop, queued work is dropped and new work is refused.
 */
package org.lordavo.antidupe.ledger;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.data.Database;

public final class GlobalQuantityLedgerService {
    private final AntiDupePlugin plugin;
    private final Database database;

    /** Queued reconciliation requests coalesce here so that at most one async worker runs. */
    private final AtomicBoolean reconciliationWorkerActive = new AtomicBoolean();
    /**
     * Holds at most one waiting request; newer requests replace it according to the rule in
     * reconcileLater.
     */
    private final AtomicReference<ReconciliationRequest> pendingReconciliation = new AtomicReference<>();
    /**
     * Volatile so the async worker sees a stop without taking the lock.
     */
    private volatile boolean stopping;

    public GlobalQuantityLedgerService(AntiDupePlugin plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("persistent-global-ledger.enabled", true);
    }

    public void authorize(String transactionId, UUID player, String playerName, String reason,
            String fingerprint, long positiveDelta, String eventType) {
        // A disabled ledger or a zero or negative delta records nothing. The server id is read
        // from config on each call.
        if (!enabled() || positiveDelta <= 0) return;
        database.authorizeGlobalQuantity(transactionId, player, playerName, serverId(), reason,
                fingerprint, positiveDelta, eventType);
    }

    /** Adds all positive fingerprint deltas, suffixing the transaction ID for multi-type awards. */
    public void authorizePositiveDeltas(String transactionRoot, UUID player, String playerName,
            String reason, Map<String, Integer> before, Map<String, Integer> after, String eventType) {
        if (!enabled()) return;
        // Example: before {A=3}, after {A=5, B=2} yields deltas A=2 and B=2, authorized as root:0
        // and root:1 in the delta map's iteration order.
        int index = 0;
        for (Map.Entry<String, Long> delta : positiveDeltas(before, after).entrySet()) {
            authorize(transactionRoot + ":" + index++, player, playerName, reason,
                    delta.getKey(), delta.getValue(), eventType);
        }
    }

    public static Map<String, Long> positiveDeltas(Map<String, Integer> before, Map<String, Integer> after) {
        Map<String, Long> deltas = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> current : after.entrySet()) {
            // Keys missing from before count as 0. Decreases and unchanged totals are dropped, and
            // keys present only in before are ignored.
            long previous = before.getOrDefault(current.getKey(), 0);
            long delta = current.getValue() - previous;
            if (delta > 0) deltas.put(current.getKey(), delta);
        }
        return Map.copyOf(deltas);
    }

    /**
     * Reconciles an observation synchronously. Only complete scopes establish the baseline;
     * incomplete scopes can still confirm an excess.
     */
    public List<LedgerAnomaly> reconcile(Map<String, Integer> observedTotals, String reason, boolean completeScope) {
        if (!enabled()) return List.of();
        // The learning period is clamped to at least 0 minutes (default 1440), and required scans
        // to 2..1000, so a configured 1 becomes 2 and 5000 becomes 1000.
        return reconcileNow(observedTotals, reason, completeScope,
                Math.max(0L, plugin.getConfig().getLong("persistent-global-ledger.learning-period-minutes", 1440L)),
                Math.max(2, Math.min(1000, plugin.getConfig().getInt("persistent-global-ledger.required-matching-scans", 2))));
    }

    /**
     * Queues reconciliation work for an async worker, or reconciles immediately when async
     * reconciliation is disabled. Overlapping requests are coalesced into a single pending one.
     */
    public void reconcileLater(Map<String, Integer> observedTotals, String reason, boolean completeScope) {
        if (!enabled() || stopping) return;
        if (!plugin.getConfig().getBoolean("persistent-global-ledger.async-reconciliation", true)) {
            // With async off, the work runs on the caller's thread and the returned anomalies are
            // discarded.
            reconcile(observedTotals, reason, completeScope);
            return;
        }
        // The totals are copied and the config is read now, so later changes to the caller's map
        // or to the config do not affect this request.
        ReconciliationRequest request = new ReconciliationRequest(
                Map.copyOf(observedTotals),
                reason,
                completeScope,
                Math.max(0L, plugin.getConfig().getLong("persistent-global-ledger.learning-period-minutes", 1440L)),
                Math.max(2, Math.min(1000,
                        plugin.getConfig().getInt("persistent-global-ledger.required-matching-scans", 2))));
        // An incomplete request never replaces a queued complete snapshot; otherwise the newest
        // request wins.
        pendingReconciliation.accumulateAndGet(request, (current, incoming) -> {
            if (current == null) return incoming;
            if (incoming.completeScope() || !current.completeScope()) return incoming;
            return current;
        });
        // If a worker is already running, this call returns at once and the running loop picks up
        // the queued request.
        startReconciliationWorker();
    }

    private void startReconciliationWorker() {
        if (stopping) return;
        // The compare-and-set lets only one caller schedule a worker; the others rely on the one
        // already running.
        if (!reconciliationWorkerActive.compareAndSet(false, true)) return;
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::drainReconciliations);
        } catch (RuntimeException exception) {
            // Clearing the flag lets a later request try scheduling again, so the queue is not
            // left without a worker.
            reconciliationWorkerActive.set(false);
            plugin.getLogger().warning("Could not schedule global-ledger reconciliation: "
                    + exception.getMessage());
        }
    }

    private void drainReconciliations() {
        try {
            while (!stopping) {
                // getAndSet takes the request and clears the slot in one step, so each request is
                // processed at most once.
                ReconciliationRequest request = pendingReconciliation.getAndSet(null);
                if (request == null) return;
                reconcileNow(request.observedTotals(), request.reason(), request.completeScope(),
                        request.learningMinutes(), request.requiredMatches());
            }
        } finally {
            reconciliationWorkerActive.set(false);
            // Rechecks after clearing the flag. A request queued after the loop saw null, but
            // before the flag was cleared, would otherwise wait with no worker, because its
            // caller's compare-and-set failed.
            if (!stopping && pendingReconciliation.get() != null) startReconciliationWorker();
        }
    }

    /**
     * The lock serializes synchronous and async reconciliations, and makes stop wait for one that
     * is in progress.
     */
    private synchronized List<LedgerAnomaly> reconcileNow(Map<String, Integer> observed, String source,
            boolean complete, long learningMinutes, int requiredScans) {
        if (stopping || observed == null || observed.isEmpty()) return List.of();
        Map<String, Long> longs = asLongTotals(observed);

        if (!database.isGlobalLedgerBootstrapped()) {
            // Before bootstrap, incomplete scans are ignored because only a full scan may seed the
            // baseline; the seeding scan itself reports nothing.
            if (!complete) return List.of();
            database.bootstrapGlobalQuantities(longs, source + " [initial supply bootstrap]");
            database.markGlobalLedgerBootstrapped();
            plugin.getLogger().info("Persistent global quantity ledger baseline created from "
                    + observed.size() + " stackable fingerprint(s).");
            return List.of();
        }

        Instant bootstrap = database.globalLedgerBootstrapTime();
        // Example: with 1440 minutes and a bootstrap 600 minutes ago, the scan is still learning,
        // so complete scans update the baseline and nothing is reported. A learning period of 0,
        // or a missing bootstrap time, skips this phase.
        if (learningMinutes > 0
                && bootstrap != null
                && Duration.between(bootstrap, Instant.now()).toMinutes() < learningMinutes) {
            if (complete) database.bootstrapGlobalQuantities(longs, source + " [bootstrap learning period]");
            return List.of();
        }

        List<LedgerAnomaly> anomalies = new ArrayList<>();
        Map<String, Database.GlobalQuantityObservation> observations =
                database.observeGlobalQuantities(longs, source, requiredScans);
        for (Map.Entry<String, Database.GlobalQuantityObservation> entry : observations.entrySet()) {
            Database.GlobalQuantityObservation value = entry.getValue();
            // Pending and within-supply statuses are not reported.
            if (value.status() != Database.GlobalQuantityStatus.CONFIRMED_EXCESS) continue;
            LedgerAnomaly anomaly = new LedgerAnomaly(entry.getKey(), value.authorizedQuantity(),
                    value.observedQuantity(), value.confirmationCount());
            anomalies.add(anomaly);
            // The incident and the warning fire only on the scan whose confirmation count equals
            // the required count. The anomaly itself is returned on every confirmed scan.
            if (value.confirmationCount() == requiredScans) {
                database.recordIncident(null, "global-ledger", "Persistent global quantity excess",
                        entry.getKey(), safeInt(value.authorizedQuantity()), safeInt(value.observedQuantity()),
                        0, "Confirmed across " + requiredScans + " scans; reason=" + source);
                plugin.getLogger().warning("[Anti-Dupe] Persistent ledger confirmed excess: authorized="
                        + value.authorizedQuantity() + " observed=" + value.observedQuantity()
                        + " fingerprint=" + entry.getKey());
            }
        }
        return List.copyOf(anomalies);
    }

    private static Map<String, Long> asLongTotals(Map<String, Integer> observed) {
        Map<String, Long> converted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : observed.entrySet()) {
            // Null and negative totals are clamped to zero.
            converted.put(entry.getKey(), Math.max(0L, entry.getValue() == null ? 0L : entry.getValue()));
        }
        return Map.copyOf(converted);
    }

    /** Stops accepting work and discards any pending coalesced request. */
    public synchronized void stop() {
        stopping = true;
        // Dropping the pending request leaves a running worker nothing more to take; its loop also
        // exits on stopping.
        pendingReconciliation.set(null);
    }

    private String serverId() {
        return plugin.getConfig().getString("network.server-id", "server-1");
    }

    private static int safeInt(long value) {
        // Clamps values into the int fields of the incident record, e.g. 3,000,000,000 becomes
        // 2,147,483,647.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    public record LedgerAnomaly(String fingerprint, long authorizedQuantity, long observedQuantity, int confirmations) {}

    private record ReconciliationRequest(Map<String, Integer> observedTotals, String reason,
            boolean completeScope, long learningMinutes, int requiredMatches) {}
}
