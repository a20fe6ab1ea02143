/*
 * Drives the plugin's duplicate scans on a test server and counts the warnings they log. One test
 * covers the manual "scan all". One shows that each scope (players, ender, containers, chunk)
 * reads only its own storage. One shows that a background scan reading one container per tick
 * re-reads slots before it acts, so an item moved mid-scan is not flagged. The last covers the
 * automatic chunk-load scan and checks that storages seen two ways (a double chest, an open view)
 * are counted once. Most tests share the QUARANTINE settings, and each checks both the warning
 * counts and which copy is left in place.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: /antidupe scan and the chunk-load scans find a unique item's copies once. */
class ScanIT {
    /**
     * Quarantine mode makes the scans remove copies, so the "show" lines can prove which copy was
     * kept. Minimum spacing 0 lets several scans run back to back in one test. The 100000-tick
     * baseline delay is far beyond the longest wait used here (40 ticks). A join stabilization of
     * 0 ticks lets a player's items be scanned right after joining.
     */
    private static final Object[] QUARANTINE = {"mode", "QUARANTINE", "security.enabled", false,
            "performance.background-scans.minimum-spacing-seconds", 0,
            "persistent-global-ledger.startup-baseline-delay-ticks", 100000,
            "cross-inventory-protection.stabilization.after-join-ticks", 0};
    /**
     * A diamond hoe carrying the plugin's unique-item tags, whose signature value does not verify.
     * The scan reports it as an "invalid signed item identity" and quarantines it.
     */
    private static final String TAMPERED = "diamond_hoe tag=antidupe:unique_item_uuid=0b8e6a3c-1111-4c3e-9d2a-5f1e2d3c4b5a"
            + " tag=antidupe:unique_item_signature=AAAA tag=antidupe:unique_item_issuer=server-1 int=antidupe:unique_item_version=2";

    /** Warnings in the log (op players are told them too). */
    private static long count(List<String> out, String text) {
        // Only lines that start with [WARNING] are counted, so the chat copy that an op player
        // also receives does not double a count.
        return out.stream().filter(line -> line.startsWith("[WARNING]") && line.contains(text)).count();
    }

    @Test
    void scanAllQuarantinesTheCopyOnceAndATamperedIdentity() throws Exception {
        try (PluginServer server = PluginServer.start(QUARANTINE)) {
            // The 21-tick wait lets the join audit tag the sword before the chest copy is made
            // from it. The chest then holds an exact copy in slot 0 and the tampered hoe in slot
            // 1.
            List<String> out = server.run(
                    "join Alice", "put inv Alice 0 diamond_sword name=Blade", "wait 21",
                    "place world 2 64 2 chest", "put block world 2 64 2 0 like inv Alice 0",
                    "put block world 2 64 2 1 " + TAMPERED,
                    "console antidupe scan all", "wait 10",
                    "show inv Alice", "show block world 2 64 2");
            String all = String.join("\n", out);
            // The copy is attributed to the container, not to Alice, and one warning covers the
            // whole duplicate, not one warning per copy.
            assertEquals(1, count(out, "unknown/container cross-inventory duplicate UUID="), all);
            assertEquals(1, count(out, "unknown/container invalid signed item identity quarantined=1"), all);
            assertTrue(PluginServer.has(out, "[inv Alice] 0 diamond_sword 1 name=\"Blade\""), all);
            // Both the copy and the tampered hoe are taken from the chest, while Alice's original
            // is untouched.
            assertTrue(PluginServer.has(out, "[block world 2 64 2] empty"), all);
        }
    }

    @Test
    void eachScopeReadsItsOwnStorage() throws Exception {
        try (PluginServer server = PluginServer.start(QUARANTINE)) {
            // Alice is made op so she can run the chunk scan herself. Slots 5 hold copies of slot
            // 0 in her inventory and in her ender chest, and the chest at x=40 holds a copy of her
            // axe.
            List<String> out = server.run(
                    "console op Alice", "join Alice",
                    "put inv Alice 0 diamond_sword", "put ender Alice 0 diamond_axe", "wait 21",
                    "put inv Alice 5 like inv Alice 0", "put ender Alice 5 like ender Alice 0",
                    "place world 2 64 2 chest", "place world 40 64 2 chest",
                    "put block world 40 64 2 0 like ender Alice 0",
                    // the players scope leaves the ender chest and the chests alone, and so on
                    "console antidupe scan players", "wait 10",
                    "console antidupe scan ender", "wait 10",
                    "console antidupe scan containers", "wait 10",
                    "put block world 2 64 2 0 like inv Alice 0", "put block world 40 64 2 1 like inv Alice 0",
                    "cmd Alice /antidupe scan chunk", "wait 10",
                    "show inv Alice", "show ender Alice", "show block world 2 64 2", "show block world 40 64 2");
            // Expected counts: the players scope and the ender scope each find one Alice duplicate
            // (2 in total). The containers scope finds nothing, because it never reads the ender
            // chest, so the axe in the x=40 chest is alone. The chunk scan then finds the sword
            // copy in the chest at x=2 (1 container duplicate). The copy at x=40 lies in another
            // 16-block chunk, so it stays.
            String all = String.join("\n", out);
            assertEquals(2, count(out, "Alice cross-inventory duplicate UUID="), all);
            assertEquals(1, count(out, "unknown/container cross-inventory duplicate UUID="), all);
            // Exactly one line each means the slot-5 copies were removed and the slot-0 originals
            // remain.
            assertEquals(1, out.stream().filter(line -> line.startsWith("[inv Alice] ")).count(), all);
            assertEquals(1, out.stream().filter(line -> line.startsWith("[ender Alice] ")).count(), all);
            assertTrue(PluginServer.has(out, "[block world 2 64 2] empty"), all);
            assertTrue(PluginServer.has(out, "[block world 40 64 2] 0 diamond_axe"), all);
            assertTrue(PluginServer.has(out, "[block world 40 64 2] 1 diamond_sword"), all);
        }
    }

    /** Without confirmation a background scan reads its slots again before it enforces: a sword moved mid-scan is one item. */
    @Test
    void aSwordMovedDuringABackgroundScanIsNotTakenForItsCopy() throws Exception {
        // Confirmation is off, so any re-check comes from the scan itself. One inventory per tick
        // spreads a scan of the seven containers over at least seven ticks.
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "security.enabled", false,
                "performance.background-scans.minimum-spacing-seconds", 0,
                "persistent-global-ledger.startup-baseline-delay-ticks", 100000,
                "cross-inventory-protection.confirmation.enabled", false,
                "performance.background-scans.maximum-inventories-per-tick", 1)) {
            // The first scan runs on its own and finishes before the second starts. Three ticks
            // into the second scan, the hopper moves the sword from x=2 to x=14, which has not
            // been read yet. The re-read finds x=2 empty, so no duplicate is reported (count 0)
            // and the sword stays at x=14.
            List<String> out = server.run(
                    "place world 2 64 2 chest", "place world 4 64 2 barrel", "place world 6 64 2 barrel",
                    "place world 8 64 2 barrel", "place world 10 64 2 barrel", "place world 12 64 2 barrel",
                    "place world 14 64 2 chest", "put block world 2 64 2 0 diamond_sword",
                    "console antidupe scan all", "wait 40",
                    // one container a tick: a hopper moves the sword on after its first chest is read
                    "console antidupe scan all", "wait 3", "hopper world 2 64 2 14 64 2", "wait 40",
                    "show block world 14 64 2");
            String all = String.join("\n", out);
            assertEquals(0, count(out, "cross-inventory duplicate UUID="), all);
            assertTrue(PluginServer.has(out, "[block world 14 64 2] 0 diamond_sword"), all);
        }
    }

    /** Issue 7, and the canonical location that UniqueItemService and the scanner share (blocks and open views). */
    @Test
    void aLoadedChunkIsScannedAndEachStorageCountsOnce() throws Exception {
        // verbosity med makes the scan print the summary line that the first assertion reads.
        try (PluginServer server = PluginServer.start(QUARANTINE)) {
            // The 30-tick wait gives the new chunk at x=100 time to load and be scanned
            // automatically.
            List<String> loaded = server.run(
                    "console antidupe verbosity med",
                    "join Alice", "join Bob", "put inv Alice 0 diamond_sword", "wait 21",
                    // a chest in a chunk not loaded before holds a copy of Alice's sword
                    "place world 100 64 100 chest", "put block world 100 64 100 0 like inv Alice 0", "wait 30",
                    "show inv Alice", "show block world 100 64 100");
            String all = String.join("\n", loaded);
            // The automatic chunk-load scan finds the duplicate, and the copy in the chest is
            // removed while Alice keeps hers.
            assertTrue(PluginServer.has(loaded, "scope=automatic chunk-load scan, inventories=3, uniqueItems=2, duplicateUUIDs=1"), all);
            assertEquals(1, count(loaded, "unknown/container cross-inventory duplicate UUID="), all);
            assertTrue(PluginServer.has(loaded, "[inv Alice] 0 diamond_sword"), all);
            assertTrue(PluginServer.has(loaded, "[block world 100 64 100] empty"), all);

            // In a single-chest view, raw slot 54 is the first hotbar slot (27 chest slots plus 27
            // main-inventory slots come first), so the clicks move Alice's sword from her hotbar
            // slot 0 into chest slot 0. The click audit records that chest as the sword's place.
            // Bob's copy comes from that chest slot, and he opens the double chest at x=2/x=3
            // before the scan.
            List<String> out = server.run(
                    // Alice puts her sword into a chest; the click's audit records where it is
                    "place world 6 64 2 chest", "open Alice 6 64 2", "click Alice 54", "click Alice 0", "wait 3", "close Alice",
                    // Bob holds a copy, and has a double chest open: read through his view and by both halves
                    "put inv Bob 0 like block world 6 64 2 0",
                    "place world 2 64 2 chest", "place world 3 64 2 chest", "put block world 3 64 2 30 diamond_axe",
                    "open Bob 3 64 2", "console antidupe scan all", "wait 10",
                    "show inv Bob", "show block world 6 64 2", "show block world 2 64 2");
            all = String.join("\n", out);
            // Only one warning and one duplicate in total, although the double chest is reachable
            // through Bob's view and through both halves. This shows each storage is counted once,
            // and the axe in slot 30 is not taken for its own copy.
            assertTrue(PluginServer.has(out, "scope=manual deep scan by CONSOLE, inventories=8, uniqueItems=3, duplicateUUIDs=1"), all);
            assertEquals(1, count(out, "[Anti-Dupe]"), all);
            assertEquals(1, count(out, "Bob cross-inventory duplicate UUID="), all);
            // Bob's copy is removed, and the chest that the click audit recorded keeps the sword.
            assertTrue(PluginServer.has(out, "[inv Bob] empty"), all);
            assertTrue(PluginServer.has(out, "[block world 6 64 2] 0 diamond_sword"), all);
            assertTrue(PluginServer.has(out, "[block world 2 64 2] 30 diamond_axe"), all);

            // In an anvil view, raw slot 30 is hotbar slot 0 (3 anvil slots plus 27 main slots
            // come first), so the clicks put the golden sword into anvil slot 0. Slot 2 is then
            // filled with a copy, like a result preview, and Alice gets a second copy.
            out = server.run(
                    // Bob puts a sword into an anvil, a view of no block, which shows its preview in the result
                    // slot; Alice, scanned before him, holds a copy
                    "close Bob", "put inv Bob 0 golden_sword", "open Bob anvil", "click Bob 30", "click Bob 0", "wait 3",
                    "put view Bob 2 like view Bob 0", "put inv Alice 1 like view Bob 0", "console antidupe scan all", "wait 10",
                    "show view Bob", "show inv Alice");
            all = String.join("\n", out);
            // Only Alice is flagged. Bob's anvil keeps both slot 0 and the preview in slot 2, so
            // the preview is not counted as a separate copy.
            assertEquals(1, count(out, "Alice cross-inventory duplicate UUID="), all);
            assertTrue(PluginServer.has(out, "[view Bob] 0 golden_sword"), all);
            assertTrue(PluginServer.has(out, "[view Bob] 2 golden_sword"), all);
            assertEquals(1, out.stream().filter(line -> line.startsWith("[inv Alice] ")).count(), all);
        }
    }
}
