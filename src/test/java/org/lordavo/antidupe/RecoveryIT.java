/*
 * Drives the admin recovery screens and the restore command after an incident made by the DUPE
 * script, which InventoryTrustIT reuses too. Screens are chest views: show view prints a title
 * line and one line per slot, and clicks on slot numbers move between a player list, a player's
 * incidents, an incident's items, its chunk audit and its command history. The cases cover paging
 * through those views, player lists and investigation profiles across 46 players, and each way a
 * restore can fail, from wrong ids to a stored entry without its item or a recovery.yml that
 * cannot be saved.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecoveryIT {
    /** Quarantine, no guards, the startup scan before any item, chunk audits done in a tick or two. */
    static final Object[] SETTINGS = {"mode", "QUARANTINE", "security.enabled", false, "persistent-global-ledger.startup-baseline-delay-ticks", 1,
            "performance.lag-control.enabled", false, "performance.lag-control.maximum-total-milliseconds-per-tick", 50,
            "chunk-audit.chunks-per-tick", 9, "chunk-audit.maximum-blocks-per-tick", 400000,
            "chunk-audit.maximum-milliseconds-per-tick", 50};

    /** Bob's sword gets its identity at his join audit; a copy made while he is away is quarantined at the next one. */
    static final String[] DUPE = {"console op Alice", "join Alice", "join Bob", "cmd Bob /antidupe status", "cmd Bob /login hunter2",
            "put inv Bob 0 diamond_sword name=Blade", "wait 21", "quit Bob",
            "put inv Bob 1 like inv Bob 0", "join Bob", "wait 21"};

    @Test
    void screensOpenPageAndRestoreTheItemOnce() throws Exception {
        try (PluginServer server = PluginServer.start(SETTINGS)) {
            List<String> lines = new ArrayList<>();
            // 46 blocks at y 70 with x = i % 16 and z = i / 16, so rows 0 and 1 are full and row 2
            // holds 14; that is one more than the 45 item slots of a page, forcing a second chunk
            // audit page.
            for (int i = 0; i < 46; i++) lines.add("place world " + i % 16 + " 70 " + i / 16 + " redstone_block");
            server.run(lines.toArray(String[]::new));
            // Besides making the dupe, the status and /login commands give the incident a command
            // history of two entries, the second with an argument that must be redacted.
            server.run(DUPE);
            // After the recovery command, one click on slot 0 opens the player's incidents and the
            // next opens the incident holding the quarantined sword.
            List<String> out = server.run("wait 10", "cmd Alice /antidupe recovery", "show view Alice",
                    "click Alice 0", "show view Alice", "click Alice 0", "show view Alice");
            String text = String.join("\n", out);
            assertTrue(text.contains("[view Alice] 0 player_head 1 name=\"Bob\""), text);
            assertTrue(text.contains("[view Alice] 0 chest 1 name=\"Incident #1\""), text);
            assertTrue(text.contains("CHEST \"Incident #1 - Bob\""), text);
            // The sword keeps its name and gains lore with its recovery id.
            assertTrue(text.contains("[view Alice] 0 diamond_sword 1 name=\"Blade\" lore=\"|Recovery ID: 1|"), text);

            // These clicks open the chunk audit, page forward and back, leave it, open the command
            // history, then one of its entries.
            out = server.run("click Alice 51", "show view Alice", "click Alice 53", "show view Alice",
                    "click Alice 45", "click Alice 48", "click Alice 52", "show view Alice", "click Alice 21", "show view Alice");
            text = String.join("\n", out);
            assertTrue(text.contains("CHEST \"Chunk Audit - Incident #1\""), text);
            // The 45th block fills slot 44, and the 46th puts a Next Page arrow in slot 53.
            assertTrue(text.contains("[view Alice] 44 redstone_block"), text);
            assertTrue(text.contains("[view Alice] 53 arrow 1 name=\"Next Page\""), text);
            assertTrue(text.contains("[view Alice] 45 arrow 1 name=\"Previous Page\""), text);
            assertTrue(text.contains("CHEST \"Command History - Incident #1\""), text);
            assertTrue(text.contains("[view Alice] 1 writable_book 1 name=\"Command #2\" lore=\"Time: "), text);
            // The /login argument is redacted in the history entry and appears nowhere in the
            // output.
            assertTrue(text.contains("Command:|/login [arguments redacted]||Sensitive arguments were redacted.") && !text.contains("hunter2"), text);
            // The output ends with the history summary item, shown last: two commands, the newest
            // being the redacted login.
            assertTrue(text.endsWith("lore=\"Last commands before this incident|Commands recorded: 2|Newest: /login [arguments redacted]||Click to review command history\""), text);

            // Restoring from the screen and then by command gives the item once: the command is
            // refused, and the printed inventory has exactly two items.
            out = server.run("click Alice 0", "click Alice 0", "cmd Alice /antidupe recovery restore 1", "show inv Bob");
            assertTrue(PluginServer.has(out, "[Alice] Restored 1x Blade to Bob."), String.join("\n", out));
            assertTrue(PluginServer.has(out, "[Alice] Recovery entry #1 has already been restored."), String.join("\n", out));
            assertEquals(2, out.stream().filter(line -> line.startsWith("[inv Bob]")).count(), String.join("\n", out));
        }
    }

    @Test
    void listsAndProfilesPage() throws Exception {
        // Each of the 46 players gets an iron sword, is audited, has it copied while offline and
        // rejoins, giving 46 incidents with the admin online for each.
        List<String> lines = new ArrayList<>(List.of("console op Alice", "join Alice"));
        for (int i = 0; i < 46; i++) lines.addAll(List.of("join P" + i, "put inv P" + i + " 0 iron_sword"));
        lines.add("wait 21");
        for (int i = 0; i < 46; i++) lines.addAll(List.of("quit P" + i, "put inv P" + i + " 1 like inv P" + i + " 0"));
        for (int i = 0; i < 46; i++) lines.add("join P" + i);
        lines.add("wait 21");
        // Chunk audits are off, and up to 50 nearby players are recorded, more than the 47 online.
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "security.enabled", false,
                "persistent-global-ledger.startup-baseline-delay-ticks", 1, "chunk-audit.enabled", false, "investigation-context.maximum-nearby-players", 50)) {
            server.run(lines.toArray(String[]::new));
            List<String> out = server.run("cmd Alice /antidupe recovery", "show view Alice", "click Alice 53", "show view Alice",
                    "cmd Alice /antidupe recovery player p7", "show view Alice",
                    "cmd Alice /antidupe recovery profile Alice", "click Alice 53", "show view Alice",
                    "cmd Alice /antidupe recovery profile Nobody");
            String text = String.join("\n", out);
            // Player names sort as text, P0, P1, P10 to P19, P2 and so on, so the 45th head, in
            // slot 44, is P8 and P9 opens the second page.
            assertTrue(text.contains("[view Alice] 44 player_head 1 name=\"P8\""), text);
            assertTrue(text.contains("[view Alice] 0 player_head 1 name=\"P9\""), text);
            // The player filter is given p7 in lower case and still finds P7, with lore showing
            // one matching player.
            assertTrue(text.contains("[view Alice] 0 player_head 1 name=\"P7\""), text);
            assertTrue(text.contains("lore=\"Players with incidents: 1\""), text);
            assertTrue(text.contains("CHEST \"Profile - Alice\""), text);
            // The admin's profile lists incident #1 of P0 with the admin in the Nearby role, and
            // an unknown name gets its own message.
            assertTrue(text.contains("[view Alice] 0 chest 1 name=\"Incident #1\" lore=\"Player: P0|"), text);
            assertTrue(text.contains("Profile role: Nearby"), text);
            assertTrue(text.contains("[Alice] No investigation profile was found for Nobody."), text);
        }
    }

    @Test
    void everyRestoreFailureAnswersItsOwnMessage() throws Exception {
        try (PluginServer server = PluginServer.start(SETTINGS)) {
            server.run(DUPE);
            // With the owner offline, the screen clicks and the command each refuse; the singular
            // and plural offline messages come from two different restore actions on the same
            // entry.
            List<String> out = server.run("quit Bob", "cmd Alice /antidupe recovery profile Bob", "click Alice 0",
                    "click Alice 0", "click Alice 48", "cmd Alice /antidupe recovery restore 1",
                    "cmd Alice /antidupe recovery restore 9", "cmd Alice /antidupe recovery restore one",
                    "cmd Alice /antidupe recovery restore", "console antidupe recovery restore 1");
            String text = String.join("\n", out);
            assertTrue(text.contains("[Alice] That player is offline. They must be online to receive the restored item."), text);
            assertTrue(text.contains("[Alice] That player is offline. They must be online to receive the restored items."), text);
            assertTrue(text.contains("[Alice] The player for recovery entry #1 is not online."), text);
            // An unknown id, a non-number, no id at all and a console sender each get their own
            // answer.
            assertTrue(text.contains("[Alice] Recovery entry #9 does not exist."), text);
            assertTrue(text.contains("[Alice] The recovery id must be a number."), text);
            assertTrue(text.contains("[Alice] Usage: /antidupe recovery"), text);
            assertTrue(text.contains("[console] Only players can use this."), text);

            // The named player gets it; restoring again, or from the screen, gives nothing more.
            out = server.run("cmd Alice /antidupe recovery restore 1 Alice", "cmd Alice /antidupe recovery restore 1",
                    "click Alice 48", "show inv Alice");
            text = String.join("\n", out);
            assertTrue(text.contains("[Alice] Recovery entry #1 restored to Alice."), text);
            assertTrue(text.contains("[Alice] Recovery entry #1 has already been restored."), text);
            assertTrue(text.contains("[Alice] That player is offline. They must be online to receive the restored items."), text);
            assertEquals(1, out.stream().filter(line -> line.startsWith("[inv Alice]")).count(), text);

            Path file = server.data.resolve("recovery.yml");
            // Marks the entry as not restored and deletes its item block, from the indented item:
            // line through the bytes line, so after the reload the entry exists without a stored
            // item.
            Files.writeString(file, Files.readString(file).replace("restored: true", "restored: false").replaceAll("(?s)    item:.*?bytes: \\S+\n", ""));
            out = server.run("console antidupe reload", "cmd Alice /antidupe recovery restore 1");
            assertTrue(PluginServer.has(out, "[Alice] Recovery entry #1 has no stored item."), String.join("\n", out));
        }
        try (PluginServer server = PluginServer.start(SETTINGS)) {
            server.run(DUPE);
            Path file = server.data.resolve("recovery.yml");
            // A directory in place of recovery.yml makes saving the restored state fail, which the
            // command reports with a pointer to the console.
            Files.delete(file);
            Files.createDirectory(file);
            List<String> out = server.run("cmd Alice /antidupe recovery restore 1");
            assertTrue(PluginServer.has(out, "[Alice] Recovery entry #1 could not be saved; see the console."), String.join("\n", out));
        }
    }
}
