/*
 * Checks how per-player messages are chosen from language files in the plug-in's lang folder and
 * how malformed or partial files are handled. Each case lets the first start create the folder,
 * stops the server, writes files, and restarts so the files are read at startup. The first case
 * covers matching a client locale, backing up and replacing a malformed file, and a reload picking
 * up an edit; the second covers a configured default language with client locales off and fallback
 * for keys a file lacks.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LanguageIT {
    /**
     * YAML with an unclosed flow sequence and an unclosed quote, so it cannot be parsed; the
     * backup must hold exactly these characters.
     */
    private static final String BROKEN = "general: [unclosed\n  x: \"\n";

    @Test
    void clientLocaleGetsItsTranslationAndABrokenFileIsBackedUpAndRestored() throws Exception {
        PluginServer server = PluginServer.start();
        try {
            Path lang = server.data.resolve("lang");
            // The lang folder exists only after a start; files are written while stopped so the
            // restart reads them.
            server.close();
            Files.writeString(lang.resolve("de_DE.yml"), "general:\n  no-permission: \"&cKeine Berechtigung.\"\n");
            Files.writeString(lang.resolve("fr_FR.yml"), BROKEN);
            server = server.restart();
            assertTrue(PluginServer.has(server.started, "Backed up malformed language file to fr_FR.broken-"), String.join("\n", server.started));
            assertTrue(PluginServer.has(server.started, "Restored fr_FR.yml from Anti-Dupe's bundled default."));
            try (Stream<Path> files = Files.list(lang)) {
                List<Path> backups = files.filter(p -> p.getFileName().toString().startsWith("fr_FR.broken-")).toList();
                // Exactly one backup is made and it holds the malformed text unchanged, while the
                // live fr_FR.yml is replaced.
                assertEquals(1, backups.size());
                assertEquals(BROKEN, Files.readString(backups.getFirst()));
            }
            assertFalse(Files.readString(lang.resolve("fr_FR.yml")).contains("unclosed"));

            // A client locale of de_at still selects de_DE.yml, while a player with no locale and
            // one on fr_fr both get the English text asserted below.
            List<String> out = server.run("join Hans locale=de_at", "join Alice", "join Pierre locale=fr_fr",
                    "cmd Hans /antidupe audit", "cmd Alice /antidupe audit", "cmd Pierre /antidupe audit");
            assertTrue(out.contains("[Hans] Keine Berechtigung."), String.join("\n", out));
            assertTrue(out.contains("[Alice] You do not have permission to do that."));
            assertTrue(out.contains("[Pierre] You do not have permission to do that."));

            // The German file is edited while the server runs; the reload alone must bring the new
            // text in.
            Files.writeString(lang.resolve("de_DE.yml"), "general:\n  no-permission: \"&cNicht erlaubt.\"\n");
            out = server.run("console antidupe reload", "cmd Hans /antidupe audit");
            assertTrue(out.contains("[Hans] Nicht erlaubt."), String.join("\n", out));
        } finally {
            server.close();
        }
    }

    @Test
    void defaultLanguageWithoutClientLocaleAndFallbackToTheToppedUpEnglishFile() throws Exception {
        // German is the default and client locales are ignored, so the console and every player
        // get German wherever the German file has the key.
        PluginServer server = PluginServer.start("language.default", "de_DE", "language.use-client-locale", false);
        try {
            Path lang = server.data.resolve("lang");
            server.close();
            Files.writeString(lang.resolve("de_DE.yml"), "general:\n  players-only: \"Nur Spieler.\"\n"
                    + "  no-permission: \"Keine Berechtigung.\"\n");
            String english = Files.readString(lang.resolve("en_US.yml"));
            // Cuts the status section out of the English file, from the status: line to the next
            // blank line, matched lazily so only that one section goes.
            Files.writeString(lang.resolve("en_US.yml"), english.replaceAll("(?s)\nstatus:\n.*?\n\n", "\n"));
            server = server.restart();
            List<String> out = server.run("console antidupe audit", "join Alice", "cmd Alice /antidupe audit",
                    "console antidupe status");
            assertTrue(out.contains("[console] Nur Spieler."), String.join("\n", out));
            assertTrue(out.contains("[Alice] Keine Berechtigung."));
            // The status key is in neither file on disk before the restart, yet the English text
            // still appears.
            assertTrue(out.contains("[console] Anti-Dupe - mode: AUDIT, whitelisted admins: 0"));
            // The English file has a line: key again, so it was topped up at startup, while the
            // German file keeps its custom text.
            assertTrue(Files.readString(lang.resolve("en_US.yml")).contains("line: "));
            assertTrue(Files.readString(lang.resolve("de_DE.yml")).contains("Nur Spieler."));
        } finally {
            server.close();
        }
    }
}
