/*
 * Starts the plugin on an empty data folder and checks that it enables in AUDIT mode, writes its
 * default files and 28 language files, answers a command and tags a unique item through the join
 * audit. It then stops without SEVERE lines or exceptions and restarts. The metrics notice is
 * expected on the first start and not after the restart. The finally block closes whichever server
 * instance is current, because the variable is reassigned by restart.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartIT {
    private static final String NOTICE = "Anti-Dupe anonymous bStats metrics are enabled.";

    @Test
    void startsOnAnEmptyDataFolderAndStopsCleanly() throws Exception {
        PluginServer server = PluginServer.start();
        try {
            assertTrue(PluginServer.has(server.started, "Anti-Dupe enabled in AUDIT mode"), String.join("\n", server.started));
            assertTrue(PluginServer.has(server.started, NOTICE));
            for (String file : List.of("config.yml", "README.md", "anti-dupe.db", "lang/en_US.yml", "lang/ja_JP.yml")) {
                assertTrue(Files.exists(server.data.resolve(file)), file);
            }
            try (Stream<?> lang = Files.list(server.data.resolve("lang"))) {
                assertEquals(28, lang.count());
            }
            // Commands answer; the join listener's audit tags a unique item a second after the join.
            List<String> out = server.run("console antidupe status", "join Alice", "put inv Alice 0 iron_sword",
                    "wait 25", "show inv Alice", "console stop");
            String text = String.join("\n", out);
            assertTrue(text.contains("mode: AUDIT"), text);
            assertTrue(text.contains("[inv Alice] 0 iron_sword 1 tag=antidupe:unique_item_issuer"), text);
            assertTrue(text.contains("Disabling AntiDupe"), text);
            assertFalse(text.contains("SEVERE") || text.contains("Exception"), text);

            // restart returns a new instance; reassigning server makes the finally block close the
            // running one.
            server = server.restart();
            String again = String.join("\n", server.started);
            assertTrue(again.contains("Anti-Dupe enabled in AUDIT mode"), again);
            assertFalse(again.contains(NOTICE), again);
        } finally {
            server.close();
        }
    }
}
