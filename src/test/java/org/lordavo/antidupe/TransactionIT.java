/*
 * Plays inventory transactions on a test server and checks which ones the plugin reports. The
 * first test performs plain clicks, drags, hopper moves, swaps and crafts without a warning, then
 * repeats each one followed by an extra stack and expects a report in which observed minus
 * expected equals that extra stack. The second test runs in QUARANTINE mode. It shows that an
 * increase gone before confirmation and a change with the same quantity are not reported, that
 * only the excess is taken, and that a whitelisted player is reported but loses nothing.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: clicks, drags, crafts, hopper moves and hand swaps checked against what they may add. */
class TransactionIT {
    @Test
    void movesFollowedByAnIncreaseAreReportedAndPlainMovesAreNot() throws Exception {
        try (PluginServer server = PluginServer.start()) {
            // The chest view maps raw slot 27 to inventory slot 9 and the workbench view maps raw
            // 44 to hotbar slot 7. The clicks, drag, hopper, swap, ground pickup inside a click
            // window and both crafts move items without adding any, so none is reported.
            List<String> plain = server.run(
                    "join Alice",
                    "place world 2 64 2 chest", "place world 2 63 2 hopper",
                    "put block world 2 64 2 0 diamond 10", "put block world 2 64 2 1 iron_ingot 8",
                    "put block world 2 64 2 2 gold_ingot 10", "put inv Alice 8 emerald 5", "put inv Alice 7 oak_log 4",
                    "open Alice 2 64 2",
                    "click Alice 0", "click Alice 27", "click Alice 1",
                    // the hopper drains the chest while Alice holds the iron on her cursor
                    "hopper world 2 64 2 2 63 2 2", "wait 5",
                    "drag Alice 28,29", "hold Alice 8", "swap Alice",
                    // a ground pickup inside a click's window is receipted
                    "click Alice 5", "pickup Alice diamond 3",
                    "wait 2", "close Alice",
                    "open Alice workbench", "click Alice 44", "click Alice 1", "wait 2", "craft Alice oak_planks 4", "wait 2",
                    "click Alice 38", "wait 2", "craft Alice oak_planks 4 shift",
                    "wait 5");
            assertFalse(PluginServer.has(plain, "[Anti-Dupe]"), String.join("\n", plain));

            // Each action is followed by an unexplained extra stack, and the reports below differ
            // by exactly that stack: 27-20=7 planks, 18-13=5 diamonds, 22-18=4 diamonds, 19-10=9
            // gold ingots, 11-5=6 emeralds.
            List<String> out = server.run(
                    "put view Alice 1 oak_log 2", "craft Alice oak_planks 4", "put inv Alice 20 oak_planks 7", "wait 5", "close Alice",
                    "open Alice 2 64 2",
                    "click Alice 27", "put inv Alice 21 diamond 5", "wait 5",
                    "drag Alice 30,31", "put inv Alice 22 diamond 4", "wait 5",
                    "hopper world 2 64 2 2 63 2 2", "put block world 2 63 2 4 gold_ingot 9", "wait 5",
                    "close Alice", "swap Alice", "put inv Alice 23 emerald 6", "wait 5");
            String all = String.join("\n", out);
            assertTrue(PluginServer.has(out, "Alice crafting PICKUP_ALL [craft operations=1] expected=20 observed=27"), all);
            assertTrue(PluginServer.has(out, "Alice inventory click PICKUP_ALL expected=13 observed=18 quarantined=0"), all);
            assertTrue(PluginServer.has(out, "Alice inventory drag expected=18 observed=22 quarantined=0"), all);
            assertTrue(PluginServer.has(out, "Alice automated inventory transfer expected=10 observed=19 quarantined=0"), all);
            assertTrue(PluginServer.has(out, "Alice offhand swap expected=5 observed=11 quarantined=0"), all);
            // Five reports, one for each action in this run.
            assertEquals(5, out.stream().filter(line -> line.contains("[Anti-Dupe]")).count(), all);

            // Alice fills the chest by hand while a hopper feeds it: her own lapis, not new lapis
            List<String> deposit = server.run("put inv Alice 24 lapis_lazuli 6", "open Alice 2 64 2",
                    "hopper world 2 63 2 2 64 2", "click Alice 42 shift_left", "wait 5");
            assertFalse(PluginServer.has(deposit, "[Anti-Dupe]"), String.join("\n", deposit));
        }
    }

    @Test
    void onlyAConfirmedQuantityIncreaseCountsAndOnlyTheExcessIsTaken() throws Exception {
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE")) {
            List<String> out = server.run(
                    "join Alice", "join Bob", "console antidupe whitelist add Bob",
                    "place world 2 64 2 chest", "put block world 2 64 2 0 diamond 10",
                    "put inv Alice 0 gold_ingot 4", "put inv Alice 1 iron_ingot 6",
                    "open Alice 2 64 2",
                    // gone again before the confirmation: transient
                    "click Alice 5", "put inv Alice 2 gold_ingot 9", "wait 2", "put inv Alice 2 air", "wait 4",
                    // renamed, same quantity: a change of state
                    "click Alice 5", "put inv Alice 1 iron_ingot 6 name=Bars", "wait 5",
                    // an increase: the 6 added are taken, the 10 moved are not
                    "click Alice 0", "wait 2", "click Alice 27", "put inv Alice 9 diamond 16", "wait 5",
                    "show inv Alice",
                    // a whitelisted player is reported, nothing is taken
                    "open Bob 2 64 2", "click Bob 5", "put inv Bob 0 diamond 5", "wait 5");
            String all = String.join("\n", out);
            assertTrue(PluginServer.has(out, "Alice inventory click PLACE_ALL expected=10 observed=16 quarantined=6"), all);
            assertTrue(PluginServer.has(out, "[inv Alice] 9 diamond 10"), all);
            assertTrue(PluginServer.has(out, "Bob inventory click NOTHING expected=0 observed=5 quarantined=0"), all);
            // Exactly Alice's increase and Bob's whitelisted report, with no warnings for the
            // transient or renamed cases.
            assertEquals(2, out.stream().filter(line -> line.contains("[Anti-Dupe]")).count(), all);
        }
    }
}
