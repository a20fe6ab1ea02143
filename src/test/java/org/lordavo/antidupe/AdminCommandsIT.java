/*
 * Drives a PluginServer through scripted console and player commands and checks the exact replies
 * of /antidupe: status, verbosity, whitelist, reload, permission checks and tab completion. Each
 * run call returns every output line, and the tests filter these by sender prefix, such as
 * [console] or [tab Mod], before comparing. The first test also checks that settings reach
 * config.yml and that reload rereads both that file and the whitelist file.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class AdminCommandsIT {
    @Test
    void consoleRunsStatusVerbosityWhitelistReloadAndTabCompletion() throws Exception {
        try (PluginServer server = PluginServer.start()) {
            // The script tries each verbosity value, including the alias medium and the unknown
            // value loud. It adds the same name twice in different case, removes a name twice, and
            // ends with a bare whitelist add, an unknown subcommand and several tab-completion
            // requests.
            List<String> out = server.run(
                    "console antidupe",
                    "console antidupe verbosity",
                    "console antidupe verbosity off", "console antidupe verbosity low", "console antidupe verbosity med",
                    "console antidupe verbosity medium", "console antidupe verbosity loud",
                    "console antidupe verbosity high",
                    "console antidupe whitelist",
                    "console antidupe whitelist add Bob", "console antidupe whitelist add bob",
                    "console antidupe whitelist check BOB", "console antidupe whitelist check Carol",
                    "console antidupe whitelist list", "console antidupe status",
                    "console antidupe whitelist remove Bob", "console antidupe whitelist remove Bob",
                    "console antidupe whitelist add", "console antidupe bogus",
                    "join Dan",
                    "tab console antidupe ", "tab console antidupe ver", "tab console antidupe verbosity ",
                    "tab console antidupe whitelist ", "tab console antidupe whitelist add d");
            // Replies appear in script order. Verbosity starts at low, and medium is stored as med
            // while loud only prints usage. Whitelist names are stored lower-cased and matched
            // without regard to case, so bob is a duplicate of Bob and BOB is found. Status then
            // counts one admin. Completing whitelist add d offers the online player Dan.
            assertEquals(List.of(
                    "[console] Anti-Dupe - mode: AUDIT, whitelisted admins: 0",
                    "[console] Console verbosity: low",
                    "[console] Usage: /antidupe verbosity <off|low|med|high>",
                    "[console] Console verbosity set to off.", "[console] Console verbosity set to low.",
                    "[console] Console verbosity set to med.", "[console] Console verbosity set to med.",
                    "[console] Usage: /antidupe verbosity <off|low|med|high>",
                    "[console] Console verbosity set to high.",
                    "[console] Admin whitelist (0):", "[console] The whitelist is empty.",
                    "[console] Added Bob to the whitelist.", "[console] bob is already on the whitelist.",
                    "[console] BOB is on the whitelist.", "[console] Carol is not on the whitelist.",
                    "[console] Admin whitelist (1):", "[console] - bob",
                    "[console] Anti-Dupe - mode: AUDIT, whitelisted admins: 1",
                    "[console] Removed Bob from the whitelist.", "[console] Bob is not on the whitelist.",
                    "[console] Usage: /antidupe whitelist [list|add|remove|check] <name|uuid>",
                    "[console] Usage: /antidupe [status|reload|audit|scan|verbosity|whitelist|recovery|rollback|opprot|creativeprot]",
                    "[tab console] status audit scan verbosity whitelist recovery rollback opprot creativeprot reload",
                    "[tab console] verbosity", "[tab console] off low med high", "[tab console] add remove check list",
                    "[tab console] Dan"),
                    out.stream().filter(line -> line.startsWith("[console]") || line.startsWith("[tab")).toList());
            // The last verbosity set, high, must have been written into config.yml, not only held
            // in memory.
            Path config = server.data.resolve("config.yml");
            assertTrue(Files.readString(config).contains("console-verbosity: high"));

            // reload rereads config.yml: mode and whitelist file.
            Files.writeString(config, Files.readString(config).replace("mode: AUDIT", "mode: QUARANTINE"));
            // The whitelist file is replaced outside the plug-in. After reload, Eve matches the
            // stored name eve regardless of case.
            Files.writeString(server.data.resolve("admin-whitelist.yml"), "uuids: []\nnames: [eve]\n");
            out = server.run("console antidupe reload", "console antidupe whitelist check Eve");
            assertTrue(out.contains("[console] Anti-Dupe reloaded. Mode: QUARANTINE."), String.join("\n", out));
            assertTrue(out.contains("[console] Eve is on the whitelist."), String.join("\n", out));
        }
    }

    @Test
    void playersNeedTheAdminPermissionAndTheWhitelistOneForWhitelisting() throws Exception {
        try (PluginServer server = PluginServer.start()) {
            // Alice has no permissions, so both of her commands are refused and her tab completion
            // is empty. Mod holds antidupe.admin, which allows status but not adding to the
            // whitelist, yet completion still offers whitelist.
            List<String> out = server.run("join Alice", "join Mod", "perm Mod antidupe.admin",
                    "cmd Alice /antidupe", "cmd Alice /antidupe reload", "tab Alice antidupe ",
                    "cmd Mod /antidupe status", "cmd Mod /antidupe whitelist add Alice", "tab Mod antidupe w");
            assertEquals(List.of(
                    "[Alice] You do not have permission to do that.", "[Alice] You do not have permission to do that.",
                    "[tab Alice]",
                    "[Mod] Anti-Dupe - mode: AUDIT, whitelisted admins: 0", "[Mod] You do not have permission to do that.",
                    "[tab Mod] whitelist"),
                    out.stream().filter(line -> line.startsWith("[Alice]") || line.startsWith("[Mod]")
                            || line.startsWith("[tab")).toList());
        }
    }

    @Test
    void verbosityIsStoredAlikeUnderATurkishDefaultLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try (PluginServer server = PluginServer.start()) {
            List<String> out = server.run("console antidupe verbosity high", "console antidupe verbosity");
            assertTrue(out.contains("[console] Console verbosity: high"), String.join("\n", out));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails, leaving
            // later tests unaffected.
            Locale.setDefault(before);
        }
    }
}
