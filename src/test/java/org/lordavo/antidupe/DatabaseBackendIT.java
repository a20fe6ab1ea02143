/*
 * Runs the same quarantine against SQLite, MySQL, MariaDB and PostgreSQL. The stored incident is
 * read back directly over JDBC and again through the rollback command after a restart. The second
 * test checks that an unreachable database disables the plug-in, while an unknown type falls back
 * to SQLite at the configured file.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatabaseBackendIT {
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql", "mariadb", "postgresql"})
    void eachBackendRecordsAndReadsAnIncident(String type) throws Exception {
        String name = "antidupe_it_" + type;
        // Remote types get a freshly dropped and recreated database on the local server. The
        // SQLite URL is only known once the server has its data folder.
        String url = type.equals("sqlite") ? null : Checks.freshDatabase(type, name);
        PluginServer server = PluginServer.start(Checks.remote(type, name, "mode", "QUARANTINE"));
        try {
            if (url == null) url = Checks.sqlite(server);
            server.run(Checks.dupe("Alice"));
            Checks.until(server, "quarantined=1");
            List<String> incidents = Checks.rows(url, Checks.user(type),
                    "SELECT player_name,reason,expected,observed,removed FROM incidents");
            assertEquals(1, incidents.size(), incidents.toString());
            // Each row is player|reason|expected|observed|removed, e.g. Alice|...: duplicate
            // unique UUID|1|2|1.
            assertTrue(incidents.getFirst().matches("Alice\\|.*: duplicate unique UUID\\|1\\|2\\|1"), incidents.toString());
            String reason = incidents.getFirst().split("\\|")[1];

            // The restart shows the snapshot is read back from the database. Because server is
            // reassigned, finally closes the restarted instance.
            server = server.restart();
            List<String> out = server.run("console antidupe rollback list Alice");
            assertTrue(out.contains("[console] Recent inventory snapshots:"), String.join("\n", out));
            assertTrue(out.stream().anyMatch(line -> line.matches("\\[console] #1 Alice \\S+ confirmed detection: "
                    + Pattern.quote(reason) + " ?")), String.join("\n", out));
        } finally {
            server.close();
        }
    }

    @Test
    void anUnreachableDatabaseDisablesThePlugInAndAnUnknownTypeIsSqlite() throws Exception {
        // Port 1 on the local host is expected to refuse connections, so startup logs the failure
        // and every later command reports the plug-in as disabled.
        try (PluginServer server = PluginServer.start(Checks.remote("postgresql", "antidupe_it_none",
                "database.remote.port", 1))) {
            assertTrue(PluginServer.has(server.started, "Could not initialize Anti-Dupe database: "), String.join("\n", server.started));
            assertTrue(PluginServer.has(server.run("console antidupe status"), "plug-in AntiDupe is disabled"));
        }
        try (PluginServer server = PluginServer.start("database.type", "oracle", "database.sqlite.file", "data/incidents.db")) {
            assertTrue(PluginServer.has(server.run("console antidupe status"), "mode: AUDIT"));
            assertTrue(Files.exists(server.data.resolve("data").resolve("incidents.db")));
        }
    }
}
