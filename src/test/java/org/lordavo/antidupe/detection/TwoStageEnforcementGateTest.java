package org.lordavo.antidupe.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lordavo.antidupe.detection.TwoStageEnforcementGate.Decision;

class TwoStageEnforcementGateTest {
    @Test
    void confirmsAfterTheRequiredMatchesAndClearsOnNoExcessOrExpiry() {
        TwoStageEnforcementGate gate = new TwoStageEnforcementGate(3, 1000L);
        assertEquals(Decision.PENDING, gate.observe("a", 1, 2, 0));
        assertEquals(Decision.PENDING, gate.observe("a", 1, 2, 10));
        assertEquals(Decision.CONFIRMED, gate.observe("a", 1, 2, 20));
        // A confirmed key is dropped: the next sighting stages again.
        assertEquals(Decision.PENDING, gate.observe("a", 1, 2, 30));
        assertEquals(Decision.CLEARED, gate.observe("a", 1, 1, 40));
        // Expiry counts from the first sighting, not the last match.
        assertEquals(Decision.PENDING, gate.observe("b", 0, 1, 0));
        assertEquals(Decision.PENDING, gate.observe("b", 0, 1, 900));
        assertEquals(Decision.CLEARED, gate.observe("b", 0, 1, 1001));
        // Below two, two matches are still needed; clear forgets the staging.
        TwoStageEnforcementGate low = new TwoStageEnforcementGate(1, 1000L);
        assertEquals(Decision.PENDING, low.observe("c", 0, 1, 0));
        low.clear("c");
        assertEquals(Decision.PENDING, low.observe("c", 0, 1, 1));
        assertEquals(Decision.CONFIRMED, low.observe("c", 0, 1, 2));
    }
}
