/*
 * Drives the persistent global quantity ledger, which totals each stackable item fingerprint
 * across scanned inventories and containers and compares the total with an authorized supply.
 * Console deep scans do the counting; mining, pickup and crafting raise the supply, while growth
 * with no source is reported as excess. One case reports such growth once; the other shows a
 * learning period taking growth into the supply, that supply surviving a restart, and excess
 * reported only on the second scan that sees it.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 8: the persistent global quantity ledger of stackable items. */
class LedgerIT {
    private static final String EXCESS = "Persistent ledger confirmed excess: ";

    @Test
    void aTotalThatGrowsWithoutASourceIsReported() throws Exception {
        // No learning period, so growth is judged at once, and a startup baseline delay too long
        // to be reached, so the first console scan creates the baseline.
        try (PluginServer server = PluginServer.start("persistent-global-ledger.learning-period-minutes", 0,
                "persistent-global-ledger.startup-baseline-delay-ticks", 100000,
                "performance.background-scans.minimum-spacing-seconds", 0)) {
            // Baseline: 10 diamonds in the inventory plus 20 in the chest make 30, with coal and
            // oak logs as the other two fingerprints. Mined coal and crafted planks have sources;
            // the 7 diamonds added to the chest do not, giving authorized=30 observed=37.
            List<String> out = server.run(
                    "join Alice", "put inv Alice 0 diamond 10", "put inv Alice 1 coal 10", "put inv Alice 2 oak_log 2",
                    "place world 2 64 2 chest", "put block world 2 64 2 0 diamond 20",
                    "console antidupe scan all", "wait 5",
                    // sources: a mined block's drop, picked up, and a craft
                    "place world 3 64 3 coal_ore", "mine Alice 3 64 3 coal 4", "pickup Alice coal 4",
                    "open Alice workbench", "click Alice 39", "click Alice 1", "wait 2",
                    "craft Alice oak_planks 4", "wait 2", "close Alice",
                    // no source
                    "put block world 2 64 2 1 diamond 7",
                    "console antidupe scan all", "wait 5", "console antidupe scan all", "wait 5");
            String all = String.join("\n", out);
            assertTrue(PluginServer.has(out, "Persistent global quantity ledger baseline created from 3 stackable fingerprint(s)."), all);
            assertTrue(PluginServer.has(out, EXCESS + "authorized=30 observed=37"), all);
            // Of the two scans after the unsourced 7 diamonds, only one produces an excess line.
            assertEquals(1, out.stream().filter(line -> line.contains(EXCESS)).count(), all);
        }
    }

    @Test
    void theLedgerLearnsFirstPersistsAndConfirmsOnASecondScan() throws Exception {
        // Uses the bundled learning period, which the replace below expects to be 1440 minutes, so
        // the first scans only learn.
        PluginServer server = PluginServer.start("persistent-global-ledger.startup-baseline-delay-ticks", 100000,
                "performance.background-scans.minimum-spacing-seconds", 0);
        try {
            // learning: growth is taken into the authorized supply
            List<String> learning = server.run(
                    "join Alice", "put inv Alice 0 diamond 30", "console antidupe scan all", "wait 5",
                    "put inv Alice 1 diamond 7", "console antidupe scan all", "wait 5", "console antidupe scan all", "wait 5");
            // 30 diamonds, then 37, while learning: no excess, and 37 becomes the authorized
            // supply.
            assertFalse(PluginServer.has(learning, EXCESS), String.join("\n", learning));
            Path config = server.data.resolve("config.yml");
            // Learning is switched off by editing the file and restarting, so the authorized 37
            // must have been persisted to be compared below.
            Files.writeString(config, Files.readString(config).replace("learning-period-minutes: 1440", "learning-period-minutes: 0"));
            server = server.restart();
            List<String> first = server.run(
                    "join Alice", "put inv Alice 0 diamond 42", "console antidupe scan all", "wait 5");
            // The scan that first sees 42 reports nothing; the next one confirms the excess.
            assertFalse(PluginServer.has(first, EXCESS), String.join("\n", first));
            List<String> second = server.run("console antidupe scan all", "wait 5");
            assertTrue(PluginServer.has(second, EXCESS + "authorized=37 observed=42"), String.join("\n", second));
        } finally {
            server.close();
        }
    }
}
