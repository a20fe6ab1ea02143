/*
 * Starts servers with the built plug-in, feeds them scripted console, player and wait lines, and
 * asserts on the output lines each run returns. The first case checks that an admin clicking
 * through the recovery screens, which show a copy of a quarantined item, leaves no rollback
 * snapshot and adds no duplicate to a later manual deep scan. The second packs a second plug-in
 * from a test class into a jar, restarts so the jar is present at startup, and compares how an
 * item its screen grants is handled when that plug-in is or is not on the trusted list.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class InventoryTrustIT {
    @Test
    void recoveryScreensAreNeitherAuditedNorScanned() throws Exception {
        // Quarantine mode with guards, chunk audits and lag control off, a one-tick startup
        // baseline and zero scan spacing, so the run holds only the scripted items and the console
        // scan below has no spacing to wait for.
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "security.enabled", false, "chunk-audit.enabled", false,
                "persistent-global-ledger.startup-baseline-delay-ticks", 1,
                "warnings.console-verbosity", "high", "performance.lag-control.enabled", false,
                "performance.background-scans.minimum-spacing-seconds", 0)) {
            // Leaves the duped player's copied sword quarantined as incident #1, which the
            // recovery screens then open.
            server.run(RecoveryIT.DUPE);
            // The incident screen shows a copy of the quarantined sword, which has the identity of Bob's own.
            List<String> out = server.run("cmd Alice /antidupe recovery", "click Alice 0", "click Alice 0", "click Alice 46",
                    "click Alice 0", "click Alice 30", "console antidupe scan", "wait 10", "cmd Alice /antidupe rollback list Alice");
            String text = String.join("\n", out);
            // The deep scan must count exactly one unique item and no duplicate UUIDs, so the copy
            // shown on the screen was not taken as a second item with the sword's identity.
            assertTrue(out.stream().anyMatch(line -> line.contains("scope=manual deep scan by CONSOLE") && line.contains("uniqueItems=1, duplicateUUIDs=0")), text);
            // No rollback snapshot exists for the admin, so the screen clicks were not recorded as
            // inventory changes.
            assertTrue(text.contains("[Alice] No snapshots found."), text);
        }
    }

    @Test
    void aTrustedPluginsGrantIsAcceptedAnUntrustedOnesReported() throws Exception {
        // The trusted list names Shop, the name written into the generated plugin.yml, so the
        // emerald granted from an empty slot, expected=0 observed=1, is accepted and stays in slot
        // 0.
        List<String> trusted = clickInShop("Shop", "/shop", 4);
        assertTrue(PluginServer.has(trusted, "Accepted external plugin grant for Alice: expected=0 observed=1 reason=inventory click NOTHING [trusted external GUI: Shop / Shop]"), String.join("\n", trusted));
        assertTrue(PluginServer.has(trusted, "[inv Alice] 0 emerald 1"), String.join("\n", trusted));
        // Trusting only Other does not cover Shop: the same grant is reported as a warning with
        // nothing quarantined, and no acceptance line appears.
        List<String> untrusted = clickInShop("Other", "/shop", 4);
        assertTrue(PluginServer.has(untrusted, "[Anti-Dupe] Alice inventory click NOTHING expected=0 observed=1 quarantined=0"), String.join("\n", untrusted));
        assertFalse(PluginServer.has(untrusted, "Accepted external plugin grant"), String.join("\n", untrusted));
        // a trusted anvil screen's result slot: still the trusted grant, the plug-in's paper left out
        List<String> anvil = clickInShop("Shop", "/shop anvil", 2);
        // Slot 2 of the anvil screen gets the same accepted grant, and no warning line of any kind
        // may appear alongside it.
        assertTrue(PluginServer.has(anvil, "Accepted external plugin grant for Alice: expected=0 observed=1 reason=inventory click NOTHING [trusted external GUI: Shop / Rename]"), String.join("\n", anvil));
        assertFalse(PluginServer.has(anvil, "[Anti-Dupe]"), String.join("\n", anvil));
    }

    /** Alice opens a screen of a second plug-in and clicks an empty slot, which grants her an emerald. */
    private static List<String> clickInShop(String trustedPlugin, String open, int slot) throws Exception {
        // The first start creates the server folder; the Shop jar is written into its plugins
        // folder while it runs, so only the restarted server below starts with the jar present.
        try (PluginServer first = PluginServer.start("security.enabled", false, "warnings.console-verbosity", "high",
                "compatibility.external-plugin-inventories.enabled", true,
                "compatibility.external-plugin-inventories.trusted-plugins", List.of(trustedPlugin))) {
            try (OutputStream file = Files.newOutputStream(first.dir.resolve("plugins").resolve("Shop.jar"));
                 JarOutputStream jar = new JarOutputStream(file);
                 InputStream type = ShopPlugin.class.getResourceAsStream("ShopPlugin.class")) {
                jar.putNextEntry(new JarEntry("plugin.yml"));
                // Sets the plug-in name Shop, which the trusted-plugins setting is matched
                // against, the main class, and one shop command.
                jar.write(("name: Shop\nversion: 1.0\nmain: " + ShopPlugin.class.getName() + "\ncommands:\n  shop: {}\n")
                        .getBytes(StandardCharsets.UTF_8));
                // The class bytes are read from the test classpath and stored under their package
                // path so the main entry in plugin.yml resolves inside the jar.
                jar.putNextEntry(new JarEntry(ShopPlugin.class.getName().replace('.', '/') + ".class"));
                type.transferTo(jar);
            }
            try (PluginServer server = first.restart()) {
                // The player is made operator before opening the screen; the returned lines hold
                // the grant or warning and the final inventory listing.
                return server.run("console op Alice", "join Alice", "cmd Alice " + open, "click Alice " + slot, "wait 6", "show inv Alice");
            }
        }
    }
}
