/*
 * Keeps a bounded queue of recent item receipts for each player, numbered by one sequence shared
 * by all players. record appends a receipt and returns its number, and cursor reports the latest
 * number. allowance later sums a player's unexpired receipts for one fingerprint that are numbered
 * after a given cursor. Every method locks the ledger.
 */
package org.lordavo.antidupe.audit;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ItemBoundaryReceiptLedger {
    private final Map<UUID, ArrayDeque<Receipt>> receipts = new HashMap<>();
    /**
     * Only grows; 0 means nothing has been recorded yet.
     */
    private long sequence;

    public synchronized long cursor() {
        return sequence;
    }

    public synchronized long record(UUID playerUuid, String fingerprint, int amount, long nowMillis, int maximumPerPlayer) {
        // Invalid input records nothing and returns the current sequence, the same value cursor()
        // would give.
        if (playerUuid == null || fingerprint == null || fingerprint.isBlank() || amount <= 0) return sequence;
        long receiptSequence = ++sequence;
        ArrayDeque<Receipt> playerReceipts = receipts.computeIfAbsent(playerUuid, ignored -> new ArrayDeque<>());
        playerReceipts.addLast(new Receipt(receiptSequence, fingerprint, amount, nowMillis));
        // A limit below 1 acts as 1; the oldest receipts are dropped first.
        int maximum = Math.max(1, maximumPerPlayer);
        while (playerReceipts.size() > maximum) playerReceipts.removeFirst();
        return receiptSequence;
    }

    public synchronized int allowance(UUID playerUuid, String fingerprint, long afterCursor, long nowMillis, long retentionMillis) {
        ArrayDeque<Receipt> playerReceipts = receipts.get(playerUuid);
        if (playerReceipts == null) return 0;
        // Expired receipts are pruned from the front, which relies on them being recorded in time
        // order; a retention below 1 ms acts as 1 ms.
        long earliest = nowMillis - Math.max(1L, retentionMillis);
        while (!playerReceipts.isEmpty() && playerReceipts.getFirst().createdAtMillis() < earliest) {
            playerReceipts.removeFirst();
        }
        if (playerReceipts.isEmpty()) {
            // A player left with no receipts is removed from the map.
            receipts.remove(playerUuid);
            return 0;
        }
        long total = 0L;
        for (Receipt receipt : playerReceipts) {
            // E.g. with cursor 5, receipts numbered 4 (10 items), 6 (3) and 7 (5) for this
            // fingerprint give 8; the long sum is clamped to Integer.MAX_VALUE.
            if (receipt.sequence() <= afterCursor || !receipt.fingerprint().equals(fingerprint)) continue;
            total += receipt.amount();
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    public synchronized void clear() {
        receipts.clear();
    }

    record Receipt(long sequence, String fingerprint, int amount, long createdAtMillis) {}
}
