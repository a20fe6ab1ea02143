/*
 * In-memory model of one fingerprint's ledger. Authorized supply grows only through transactions
 * with new ids, and an excess is confirmed only when the same over-supply total is observed twice
 * in a row. Example with 10 authorized: observing 12 gives PENDING, 12 again gives CONFIRMED, and
 * then 13 gives PENDING.
 */
package org.lordavo.antidupe.ledger;

import java.util.HashSet;
import java.util.Set;

public final class QuantityLedgerModel {
    public enum Observation { WITHIN_SUPPLY, PENDING_EXCESS, CONFIRMED_EXCESS }
    private long authorized;
    /**
     * -1 means no pending excess. An excess observation is always at least 1, so it can never
     * equal -1.
     */
    private long pendingObserved = -1L;
    private final Set<String> transactions = new HashSet<>();

    public QuantityLedgerModel(long authorized) {
        this.authorized = Math.max(0L, authorized);
    }

    public boolean authorize(String transactionId, long positiveDelta) {
        if (transactionId == null || transactionId.isBlank() || positiveDelta <= 0) return false;
        // A repeated transaction id is rejected, so a replay adds nothing.
        if (!transactions.add(transactionId)) return false;
        authorized += positiveDelta;
        // A new authorization clears the pending excess, so confirmation has to start over.
        pendingObserved = -1L;
        return true;
    }

    public Observation observe(long observed) {
        if (observed <= authorized) {
            pendingObserved = -1L;
            return Observation.WITHIN_SUPPLY;
        }
        if (pendingObserved == observed) return Observation.CONFIRMED_EXCESS;
        pendingObserved = observed;
        return Observation.PENDING_EXCESS;
    }

    public long authorized() { return authorized; }
}
