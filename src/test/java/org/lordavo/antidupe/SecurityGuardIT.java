/*
 * Checks the OP and Creative allow-lists on a test server. Ops and Creative mode are removed from
 * players who are not listed. Op and gamemode commands for unlisted players are blocked. The
 * opprot and creativeprot commands add, remove and list entries. The first test checks blocking,
 * the second checks list edits and that they survive a restart, and the third checks removal at
 * join and by the periodic audit. The player UUIDs come from PluginServer.uuid, so the expected
 * messages can include them.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class SecurityGuardIT {
    /**
     * Messages name a player together with the UUID that the test server assigns to that name.
     */
    private static final String ALICE = PluginServer.uuid("Alice").toString();
    private static final String BOB = PluginServer.uuid("Bob").toString();

    @Test
    void allowListsGuardOpAndCreative() throws Exception {
        // A delayed-join recheck list of -1 is used by two of the three tests that look for a
        // single timed removal.
        try (PluginServer server = PluginServer.start("security.delayed-join-rechecks-ticks", List.of(-1))) {
            List<String> out = server.run("join Alice", "join Bob", "console op Alice", "wait 1",
                    "console antidupe opprot add Alice", "console op Alice", "wait 1", "console antidupe opprot list",
                    "cmd Alice /op Bob", "console gamemode creative Bob", "console antidupe creativeprot list");
            String text = String.join("\n", out);
            assertTrue(text.contains("[Security] Alice (" + ALICE + ") op-removed reason=operator audit"), text);
            assertTrue(text.contains("[console] Added Alice (" + ALICE + ") to the OP allow-list."), text);
            assertTrue(text.contains("[console] OP allow-list (1):\n[console] - Alice (" + ALICE + ")"), text);
            assertTrue(text.contains("[Alice] [Security] Blocked an op command from Alice (" + ALICE + "): /op"), text);
            assertTrue(text.contains("[Alice] [Security] Blocked Creative for Bob (" + BOB + "): gamemode change event"), text);
            assertTrue(text.contains("[console] Creative allow-list (0):\n[console] The list is empty."), text);
            // Neither the op command nor the gamemode change for Bob goes through.
            assertFalse(text.contains("Made Bob a server operator") || text.contains("Set Bob's game mode"), text);
            assertTrue(text.indexOf("op-removed") == text.lastIndexOf("op-removed"), text);
        }
    }

    @Test
    void addAndRemoveTakeEffectAndPersist() throws Exception {
        // Startup enforcement is off and the audit period is 0. The operator-audit removal
        // expected below therefore follows Alice being taken off the list, not a timed audit.
        try (PluginServer server = PluginServer.start("security.delayed-join-rechecks-ticks", List.of(-1),
                "security.enforce-on-startup", false, "security.audit-period-seconds", 0)) {
            // "add alice" in lower case finds the entry that already exists. Bob is added to the
            // Creative list by UUID. Removing Bob from that list sends him to SURVIVAL. The
            // repeated remove, the unknown name, the unknown sub-command "drop" and the bare "add"
            // each produce their own reply.
            List<String> out = server.run("join Alice", "join Bob", "console antidupe opprot add Alice",
                    "console antidupe opprot add alice", "console antidupe creativeprot add " + BOB,
                    "console op Alice", "console gamemode creative Bob",
                    "console antidupe creativeprot remove Bob", "console antidupe opprot remove Alice", "wait 1",
                    "console antidupe opprot remove Alice", "console antidupe opprot add Nobody", "console antidupe opprot drop Bob",
                    "console antidupe creativeprot add");
            String text = String.join("\n", out);
            assertTrue(text.contains("[console] Alice (" + ALICE + ") is already on the OP allow-list."), text);
            assertTrue(text.contains("[console] Added Bob (" + BOB + ") to the Creative allow-list."), text);
            assertTrue(text.contains("[console] Set Bob's game mode to CREATIVE"), text);
            assertTrue(text.contains("[Security] Bob (" + BOB + ") creative-removed reason=removed from Creative protection whitelist -> SURVIVAL"), text);
            assertTrue(text.contains("[Security] Alice (" + ALICE + ") op-removed reason=operator audit"), text);
            assertTrue(text.contains("[console] Alice (" + ALICE + ") is not on the OP allow-list."), text);
            assertTrue(text.contains("[console] No player found for Nobody."), text);
            assertTrue(text.contains("[console] Usage: /antidupe opprot [list|add|remove] <player|uuid>"), text);
            assertTrue(text.contains("[console] Usage: /antidupe creativeprot [list|add|remove] <player|uuid>"), text);

            // The new entry is written to config.yml, and the restarted server reads it back, so
            // the op given to Bob after the restart is kept.
            server.run("console antidupe opprot add Bob");
            assertTrue(Files.readString(server.data.resolve("config.yml")).contains(BOB));
            try (PluginServer again = server.restart()) {
                out = again.run("join Bob", "console op Bob", "wait 1", "console antidupe opprot list");
            }
            text = String.join("\n", out);
            assertTrue(text.contains("[console] OP allow-list (1):\n[console] - Bob (" + BOB + ")"), text);
            assertFalse(text.contains("op-removed"), text);
        }
    }

    @Test
    void unlistedOpsAreRemovedAtJoinAndByThePeriodicAudit() throws Exception {
        // With rechecks after server commands off, "op Carol" while she is offline is not acted on
        // until she joins, so the reason given is join.
        try (PluginServer server = PluginServer.start("security.op-protection.recheck-after-server-commands", false,
                "security.enforce-on-startup", false, "security.audit-period-seconds", 0)) {
            List<String> out = server.run("console op Carol", "wait 1", "join Carol");
            assertTrue(PluginServer.has(out, "[Security] Carol (" + PluginServer.uuid("Carol") + ") op-removed reason=join"), String.join("\n", out));
        }
        try (PluginServer server = PluginServer.start("security.op-protection.recheck-after-server-commands", false,
                "security.audit-period-seconds", 1, "security.delayed-join-rechecks-ticks", List.of(-1))) {
            // With an audit period of 1 second, the 21-tick wait is longer than the 20 ticks in
            // one second, so the periodic audit runs once and removes Bob's op.
            List<String> out = server.run("join Bob", "console op Bob", "wait 21");
            assertTrue(PluginServer.has(out, "[Security] Bob (" + BOB + ") op-removed reason=operator audit"), String.join("\n", out));
        }
    }
}
