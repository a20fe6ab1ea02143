/*
 * Checks the manual, join and periodic audits that find one unique item present twice across a
 * player's inventory and ender chest. In AUDIT mode the copy is only reported, with quarantined=0.
 * After a switch to QUARANTINE and a reload, the ender chest copy is removed and recorded in
 * recovery.yml while the inventory original stays. The second test checks which players are spared
 * by whitelist, bypass permission and per-world rules.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuditIT {
    /**
     * Shared middle of the report line. Each assertion appends the quarantined count, 0 or 1.
     */
    private static final String FOUND = " duplicate unique UUID expected=1 observed=2 quarantined=";

    @Test
    void auditCommandReportsInAuditModeAndQuarantinesAfterTheSwitch() throws Exception {
        try (PluginServer server = PluginServer.start()) {
            // The first audit runs while only the original sword exists. The copy placed in ender
            // slot 3 afterwards is what the second audit reports.
            List<String> out = server.run("join Mod", "perm Mod antidupe.admin", "perm Mod antidupe.notify",
                    "put inv Mod 0 diamond_sword", "cmd Mod /antidupe audit",
                    "put ender Mod 3 like inv Mod 0", "cmd Mod /antidupe audit", "show ender Mod");
            String text = String.join("\n", out);
            assertTrue(out.contains("[Mod] [Anti-Dupe] Mod manual audit:" + FOUND + "0"), text);
            assertTrue(text.contains("[ender Mod] 3 diamond_sword"), text);

            Path config = server.data.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("mode: AUDIT", "mode: QUARANTINE"));
            out = server.run("console antidupe reload", "cmd Mod /antidupe audit", "show ender Mod", "show inv Mod");
            text = String.join("\n", out);
            assertTrue(out.contains("[Mod] [Anti-Dupe] Mod manual audit:" + FOUND + "1"), text);
            assertTrue(out.contains("[Mod] Audit of your inventory and ender chest complete."), text);
            assertTrue(out.contains("[ender Mod] empty"), text);
            assertTrue(text.contains("[inv Mod] 0 diamond_sword"), text);
            assertTrue(Files.readString(server.data.resolve("recovery.yml")).contains("reason: Duplicate unique UUID"));
        }
    }

    @Test
    void joinAndPeriodicAuditsSpareWhitelistBypassAndFollowWorldRules() throws Exception {
        // Periodic audits run every 5 seconds in QUARANTINE mode. The arena world only audits and
        // the lobby world is disabled, and the chunk scanner is off so only player audits act.
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "periodic-player-audit-seconds", 5,
                "world-rules.worlds.arena.mode", "audit", "world-rules.worlds.lobby.mode", "disabled", "scanner.enabled", false)) {
            List<String> players = List.of("Bob", "Carl", "Wendy", "Byp", "Ann", "Olga");
            server.run("world arena", "world lobby", "console antidupe whitelist add Wendy");
            for (String name : players) server.run("join " + name, "put inv " + name + " 0 iron_sword");
            // The join audits tag every sword; then each gets a copy, Bob's while he is away.
            server.run("wait 25", "perm Byp antidupe.bypass", "tp Ann arena 0 64 0", "tp Olga lobby 0 64 0");
            for (String name : players) server.run("put ender " + name + " 1 like inv " + name + " 0");
            // Bob gets a further copy while offline. His rejoin audit must quarantine one stack,
            // and exactly two join-audit lines must appear for him, one per join.
            List<String> out = server.run("quit Bob", "put inv Bob 7 like inv Bob 0", "join Bob", "wait 22");
            assertTrue(PluginServer.has(out, "Bob join audit:" + FOUND + "1"), String.join("\n", out));
            assertEquals(2, out.stream().filter(line -> line.contains("Bob join audit:")).count());

            String text = String.join("\n", server.run("wait 80")) + "\n"
                    + String.join("\n", server.run(players.stream().map(name -> "show ender " + name).toArray(String[]::new)));
            // Carl has no exemption, so a periodic audit quarantines his copy. Wendy is
            // whitelisted, Byp bypasses and Ann is in the audit-only arena, so all three are
            // reported with quarantined=0 and keep their copies.
            assertTrue(text.contains("Carl periodic audit:" + FOUND + "1"), text);
            for (String spared : List.of("Wendy", "Byp", "Ann")) {
                assertTrue(text.contains(spared + " periodic audit:" + FOUND + "0"), text);
                assertTrue(text.contains("[ender " + spared + "] 1 iron_sword"), text);
            }
            // Olga is in the disabled lobby, so no periodic audit line appears for her at all and
            // her copy stays.
            assertFalse(text.contains("Olga periodic audit"), text);
            assertTrue(text.contains("[ender Olga] 1 iron_sword"), text);
            assertTrue(text.contains("[ender Carl] empty") && text.contains("[ender Bob] empty"), text);
        }
    }
}
