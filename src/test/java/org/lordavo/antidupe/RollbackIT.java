/*
 * Runs the inventory rollback commands on a live test server through PluginServer, which starts
 * with the given config overrides, plays script lines and returns each line of output. Every test
 * first plays SETUP, which takes snapshot #1 and then changes the same slots, so a restore that
 * worked shows up in the following "show" lines. The assertions then look for fixed reply strings
 * in the joined output, covering listing, restoring, each failure reason, the cross-player setting
 * and the case where rollbacks are switched off.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RollbackIT {
    /**
     * The snapshot is taken after the puts and before the overwrites. Slot 0 goes from diamond 5
     * to dirt, slot 39 from diamond_helmet to air and ender slot 2 from emerald 3 to air, so only
     * a real restore brings the three original stacks back.
     */
    private static final String[] SETUP = {"console op Alice", "join Alice", "join Bob",
            "put inv Alice 0 diamond 5", "put inv Alice 39 diamond_helmet", "put ender Alice 2 emerald 3",
            "cmd Alice /antidupe rollback snapshot", "put inv Alice 0 dirt", "put inv Alice 39 air", "put ender Alice 2 air"};

    @Test
    void snapshotListAndRestore() throws Exception {
        // security.enabled is false here, so the op granted in SETUP is not taken away by the
        // operator audit that SecurityGuardIT exercises.
        try (PluginServer server = PluginServer.start("security.enabled", false)) {
            List<String> out = server.run(SETUP);
            assertTrue(PluginServer.has(out, "[Alice] Snapshot #1 created."), String.join("\n", out));
            out = server.run("cmd Alice /antidupe rollback list", "cmd Alice /antidupe rollback restore 1",
                    "show inv Alice", "show ender Alice", "cmd Alice /antidupe rollback list Alice");
            String text = String.join("\n", out);
            // The spaces around the fragments keep them from matching inside a longer id or name
            // in the list line.
            assertTrue(text.contains("[Alice] #1 Alice ") && text.contains(" manual snapshot by Alice "), text);
            assertTrue(text.contains("[Alice] Snapshot #1 restored to Alice."), text);
            // The three stacks must appear in this order and next to each other; the helmet shows
            // its count of 1 explicitly.
            assertTrue(text.contains("[inv Alice] 0 diamond 5\n[inv Alice] 39 diamond_helmet 1\n[ender Alice] 2 emerald 3"), text);
            // The second list call runs after the restore, so the "[restored]" marker shows that
            // the snapshot's state was updated.
            assertTrue(text.contains("manual snapshot by Alice [restored]"), text);
        }
    }

    @Test
    void restoreRulesAndErrors() throws Exception {
        try (PluginServer server = PluginServer.start("security.enabled", false)) {
            server.run(SETUP);
            // Each command maps to one expected reply below. Restoring to Bob while he is online
            // gives wrong-player, and after "quit Bob" the same command gives player-offline, so a
            // target's offline state is reported ahead of the cross-player rule. The last two
            // restores of #1 first succeed and then give already-restored.
            List<String> out = server.run("cmd Alice /antidupe rollback restore 1 Bob", "cmd Alice /antidupe rollback list Bob",
                    "cmd Alice /antidupe rollback restore 9", "cmd Alice /antidupe rollback restore x",
                    "cmd Alice /antidupe rollback restore", "console antidupe rollback snapshot",
                    "console antidupe rollback restore 1", "quit Bob", "cmd Alice /antidupe rollback restore 1 Bob",
                    "cmd Alice /antidupe rollback restore 1", "cmd Alice /antidupe rollback restore 1");
            String text = String.join("\n", out);
            assertTrue(text.contains("[Alice] Rollback failed: wrong-player"), text);
            assertTrue(text.contains("[Alice] No snapshots found."), text);
            assertTrue(text.contains("[Alice] Rollback failed: not-found"), text);
            assertTrue(text.contains("[Alice] The snapshot id must be a number."), text);
            assertTrue(text.contains("[Alice] Usage: /antidupe rollback"), text);
            assertTrue(text.contains("[console] Only players can use this."), text);
            assertTrue(text.contains("[console] Rollback failed: player-offline"), text);
            assertTrue(text.contains("[Alice] Rollback failed: player-offline"), text);
            // The trailing newline proves the success reply is not the last line of output.
            assertTrue(text.contains("[Alice] Snapshot #1 restored to Alice.\n"), text);
            // endsWith shows the repeated restore was the final reply, so a snapshot restores only
            // once.
            assertTrue(text.endsWith("[Alice] Rollback failed: already-restored"), text);
        }
        // With cross-player restore allowed, Alice's snapshot lands in Bob's inventory and Alice
        // keeps the dirt from SETUP.
        try (PluginServer server = PluginServer.start("security.enabled", false, "inventory-rollbacks.allow-cross-player-restore", true)) {
            server.run(SETUP);
            List<String> out = server.run("cmd Alice /antidupe rollback restore 1 Bob", "show inv Bob", "show inv Alice");
            String text = String.join("\n", out);
            assertTrue(text.contains("[Alice] Snapshot #1 restored to Bob."), text);
            assertTrue(text.contains("[inv Bob] 0 diamond 5\n[inv Bob] 39 diamond_helmet 1\n[inv Alice] 0 dirt 1"), text);
        }
        // With rollbacks disabled, the snapshot command in SETUP fails, so none of the later SETUP
        // steps depend on a snapshot.
        try (PluginServer server = PluginServer.start("security.enabled", false, "inventory-rollbacks.enabled", false)) {
            List<String> out = server.run(SETUP);
            assertTrue(PluginServer.has(out, "[Alice] The snapshot could not be created."), String.join("\n", out));
        }
    }
}
