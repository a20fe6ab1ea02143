package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartIT {
    @Test
    void startsOnAnEmptyDataFolderAndStopsCleanly() throws Exception {
        try (PluginServer server = PluginServer.start()) {
            assertTrue(PluginServer.has(server.started, "Anti-Dupe enabled in AUDIT mode"), String.join("\n", server.started));
            List<String> out = server.run("console antidupe status");
            assertTrue(PluginServer.has(out, "mode: AUDIT"), String.join("\n", out));
            assertTrue(Files.exists(server.data.resolve("config.yml")));
            assertTrue(Files.exists(server.data.resolve("lang").resolve("en_US.yml")));
        }
    }
}
