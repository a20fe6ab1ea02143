/*
 * Runs the plug-in in quarantine mode on a scripted server to check two-stage enforcement after an
 * offhand swap: an inventory increase seen at verification is quarantined only if the later
 * confirmation still sees it, and is discarded otherwise.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 6: an increase found after a swap is enforced only when the confirmation still sees it. */
class TwoStageConfirmationIT {
    @Test
    void increaseStillThereIsQuarantinedAndOneGoneByThenIsDiscarded() throws Exception {
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "verification-delay-ticks", 10,
                "two-stage-enforcement.confirmation-delay-ticks", 20, "warnings.console-verbosity", "high")) {
            // Verification 10 ticks after the swap, confirmation 20 ticks later.
            List<String> out = server.run("join Alice", "put inv Alice 0 diamond 5",
                    "swap Alice", "put inv Alice 5 diamond 10", "wait 40", "show inv Alice");
            String text = String.join("\n", out);
            assertTrue(text.contains("Pending two-stage confirmation for Alice: expected=5 observed=15"), text);
            assertTrue(text.contains("Alice offhand swap expected=5 observed=15 quarantined=10"), text);
            // Slot 40 must hold the 5 swapped diamonds and slot 5 must no longer be listed, so the
            // 10 diamonds added after the swap were taken away.
            assertTrue(out.contains("[inv Alice] 40 diamond 5") && !text.contains("[inv Alice] 5 "), text);

            // The emeralds are removed at tick 15, after verification at tick 10 and before
            // confirmation at tick 30, so the confirmation finds no excess.
            out = server.run("swap Alice", "put inv Alice 6 emerald 10", "wait 15", "put inv Alice 6 air", "wait 25");
            text = String.join("\n", out);
            assertTrue(text.contains("Pending two-stage confirmation for Alice: expected=0 observed=10"), text);
            assertTrue(text.contains("Discarded transient inventory increase for Alice: reason=offhand swap"), text);
            assertFalse(text.contains("quarantined="), text);
        }
    }
}
