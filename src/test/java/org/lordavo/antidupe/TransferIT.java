/*
 * Checks the plugin's monitoring of other plugins' commands and storage, using the Vaults test
 * plugin. withVaults starts a server, installs the Vaults jar into its directory and restarts so
 * the plugin loads. One test expects a report for a monitored command and for a storage that
 * gained items while closed, and none for a trusted command. The other test expects quarantine to
 * remove only the added amount. The label, plugin and title settings are matched without regard to
 * case or the "/Vaults:" form.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6: monitored plug-in commands and plug-in managed storage, with the Vaults test plug-in. */
class TransferIT {
    /**
     * The first start creates the server directory that install writes into; only the restarted
     * instance is returned and used.
     */
    private static PluginServer withVaults(Object... settings) throws Exception {
        PluginServer first = PluginServer.start(settings);
        VaultsPlugin.install(first.dir);
        return first.restart();
    }

    @Test
    void increasesAcrossAMonitoredCommandOrAClosedStorageAreReported() throws Exception {
        try (PluginServer server = withVaults(
                "advanced-transfer-protection.command-transfers.monitored-labels", List.of("grant", "gift"),
                "advanced-transfer-protection.command-transfers.explicitly-trusted-command-plugins", List.of("Vaults"),
                "advanced-transfer-protection.command-transfers.explicitly-trusted-command-labels", List.of("gift"),
                "advanced-transfer-protection.plugin-managed-storage.title-patterns", List.of("vault"))) {
            // Alice starts with 3 diamonds, so /grant diamond 5 gives expected 3, observed 8.
            // /gift is not reported, because both its plugin and its label are trusted. Emeralds
            // granted into the closed vault show up when it is reopened, giving expected 0,
            // observed 4.
            List<String> out = server.run(
                    "join Alice", "put inv Alice 0 diamond 3",
                    "cmd Alice /grant diamond 5", "wait 8",
                    // trusted: the plug-in and the label are both listed
                    "cmd Alice /gift diamond 2", "wait 8",
                    "cmd Alice /vault", "close Alice", "wait 4",
                    "cmd Alice /grant emerald 4 vault", "wait 8",
                    "cmd Alice /vault", "close Alice", "wait 4");
            String all = String.join("\n", out);
            assertTrue(PluginServer.has(out, "Alice custom command transfer /grant owner=Vaults expected=3 observed=8 quarantined=0"), all);
            assertTrue(PluginServer.has(out, "Alice plugin-managed storage reopened: Vaults / Vault expected=0 observed=4 quarantined=0"), all);
            assertEquals(2, out.stream().filter(line -> line.contains("[Anti-Dupe]")).count(), all);
        }
    }

    @Test
    void quarantineTakesOnlyWhatTheCommandOrTheClosedStorageAdded() throws Exception {
        // The settings "/Vaults:Grant", "VAULT" and "vaults" still match /grant, the Vault title
        // and the Vaults plugin.
        try (PluginServer server = withVaults("mode", "QUARANTINE",
                "advanced-transfer-protection.command-transfers.monitored-labels", List.of("/Vaults:Grant"),
                "advanced-transfer-protection.plugin-managed-storage.title-patterns", List.of("VAULT"),
                "advanced-transfer-protection.plugin-managed-storage.plugins", List.of("vaults"),
                "advanced-transfer-protection.plugin-managed-storage.closed-state-increase-action", "quarantine")) {
            // The grant's 5 diamonds are taken back, leaving 3. Alice then moves her 3 diamonds
            // into the vault. Four more are granted into it while closed, so reopening gives
            // expected 3, observed 7, and 7-3=4 are quarantined, leaving 3 in the view.
            List<String> out = server.run(
                    "join Alice", "put inv Alice 0 diamond 3",
                    "cmd Alice /grant diamond 5", "wait 8", "show inv Alice",
                    "cmd Alice /vault", "click Alice 54", "click Alice 0", "close Alice", "wait 4",
                    "cmd Alice /grant diamond 4 vault", "cmd Alice /vault", "show view Alice");
            String all = String.join("\n", out);
            assertTrue(PluginServer.has(out, "custom command transfer /grant owner=Vaults expected=3 observed=8 quarantined=5"), all);
            assertTrue(PluginServer.has(out, "[inv Alice] 0 diamond 3"), all);
            assertTrue(PluginServer.has(out, "plugin-managed storage reopened: Vaults / Vault expected=3 observed=7 quarantined=4"), all);
            assertTrue(PluginServer.has(out, "[view Alice] 0 diamond 3"), all);
            assertEquals(2, out.stream().filter(line -> line.contains("[Anti-Dupe]")).count(), all);
        }
    }
}
