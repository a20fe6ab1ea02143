/*
 * Checks the /dupe admin command. It clones the main-hand stack and forces a detection that
 * quarantines the clone even though Mod has antidupe.bypass. A unique sword is caught by its UUID
 * and a stack of 5 diamonds by count (expected=5, observed=10). Players without antidupe.dupe and
 * the console are refused.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DupeCommandIT {
    @Test
    void dupeClonesTheHeldStackAndForcedDetectionIgnoresBypass() throws Exception {
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE")) {
            // The first /dupe runs with an empty hand and gets the hint. wait 4 gives the forced
            // check time to finish before each show.
            List<String> out = server.run("join Mod", "perm Mod antidupe.dupe", "perm Mod antidupe.bypass",
                    "cmd Mod /dupe", "put inv Mod 0 diamond_sword", "cmd Mod /dupe", "wait 4",
                    "show inv Mod", "put inv Mod 0 diamond 5", "cmd Mod /dupe", "wait 4", "show inv Mod",
                    "join Alice", "put inv Alice 0 diamond_sword", "cmd Alice /dupe", "console dupe");
            String text = String.join("\n", out);
            assertTrue(out.contains("[Mod] Hold the item to duplicate in your main hand."), text);
            assertTrue(out.contains("[Mod] Cloned 1 x diamond_sword; the detector will now check your inventory."), text);
            assertTrue(text.contains("[inv Mod] 0 diamond_sword") && !text.contains("[inv Mod] 1 "), text);
            assertTrue(PluginServer.has(out, "Mod admin /dupe test: duplicate unique UUID expected=1 observed=2 quarantined=1"), text);
            assertTrue(PluginServer.has(out, "Mod admin /dupe test expected=5 observed=10 quarantined=5"), text);
            assertTrue(out.contains("[inv Mod] 0 diamond 5"), text);
            assertTrue(out.contains("[Mod] Cloned 5 x diamond; the detector will now check your inventory."), text);
            assertTrue(out.contains("[Alice] You do not have permission to do that."), text);
            assertTrue(out.contains("[console] Only players can use this."), text);
        }
    }
}
