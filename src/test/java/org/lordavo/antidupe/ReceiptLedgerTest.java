/*
 * Traces the allowance of the receipt ledger: receipts before the cursor, of another item, of
 * another player or older than the 30000 window are left out. With the cursor taken after the
 * first receipt only 5 counts; from cursor 0 it is 3 + 5 = 8; at time 31500 the window starts at
 * 1500, dropping the 3 recorded at 1000. A zero amount adds nothing, and the record whose last
 * argument is 1 leaves only its own 2 counted.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lordavo.antidupe.audit.ItemBoundaryReceiptLedger;

/** The pickup receipts that excuse an increase: only the player's own, of the same item, after the snapshot. */
class ReceiptLedgerTest {
    @Test
    void onlyRecentReceiptsOfTheSameItemAfterTheCursorCount() {
        ItemBoundaryReceiptLedger ledger = new ItemBoundaryReceiptLedger();
        UUID alice = UUID.randomUUID();
        ledger.record(alice, "diamond", 3, 1_000, 256);
        long cursor = ledger.cursor();
        ledger.record(alice, "diamond", 5, 2_000, 256);
        ledger.record(alice, "coal", 7, 2_000, 256);
        ledger.record(UUID.randomUUID(), "diamond", 11, 2_000, 256);
        assertEquals(ledger.cursor(), ledger.record(alice, "diamond", 0, 2_000, 256));
        assertEquals(5, ledger.allowance(alice, "diamond", cursor, 2_500, 30_000));
        assertEquals(8, ledger.allowance(alice, "diamond", 0, 2_500, 30_000));
        assertEquals(5, ledger.allowance(alice, "diamond", 0, 31_500, 30_000));
        ledger.record(alice, "diamond", 2, 31_500, 1);
        assertEquals(2, ledger.allowance(alice, "diamond", 0, 31_500, 30_000));
    }
}
