/*
 * Covers where anti-dupe warnings go: the console, filtered by a verbosity level, and a daily log
 * file named by date. The first case sets verbosity with the console command, checks that a
 * warning hidden from the console still reaches the log file, and that the level set by command
 * survives a restart. The second turns console warnings off, gives an invalid time zone and
 * disables the daily log, and checks the incident is still stored.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoggingIT {
    @Test
    void dailyLogFileAndConsoleVerbosityLevels() throws Exception {
        // The log file name uses today's date in the configured zone, which can differ from the
        // host's date, so the expected name is built from the same zone.
        PluginServer server = PluginServer.start("warnings.daily-log.file-prefix", "dupes-",
                "warnings.time-zone", "Pacific/Kiritimati");
        try {
            Path log = server.data.resolve("logs").resolve("dupes-" + LocalDate.now(ZoneId.of("Pacific/Kiritimati")) + ".log");
            // Low is the starting verbosity, and at that level the join stabilization message is
            // not shown.
            assertTrue(PluginServer.has(server.started, "Console verbosity=low"), String.join("\n", server.started));
            List<String> out = server.run("join Bob");
            assertFalse(PluginServer.has(out, "Cross-inventory stabilization"), String.join("\n", out));

            out = server.run("console antidupe verbosity off");
            assertTrue(PluginServer.has(out, "Console verbosity set to off."), String.join("\n", out));
            server.run(Checks.dupe("Alice"));
            out = Checks.until(server, 200, ignored -> Files.exists(log));
            // With verbosity off the warning stays out of the console, yet the log file's first
            // line carries a bracketed date and time stamp and the duplicate UUID counts.
            assertFalse(PluginServer.has(out, "[Anti-Dupe] Alice"), String.join("\n", out));
            List<String> lines = Files.readAllLines(log);
            assertTrue(lines.getFirst().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[Anti-Dupe] Alice .*"
                    + "duplicate unique UUID expected=1 observed=2 quarantined=0"), lines.getFirst());

            out = server.run("console antidupe verbosity high", "join Carol");
            // At high verbosity the join stabilization line shows its 40-tick length, and after
            // the restart the level is still high.
            assertTrue(PluginServer.has(out, "Cross-inventory stabilization for Carol: join (40 ticks)"), String.join("\n", out));
            server = server.restart();
            assertTrue(PluginServer.has(server.started, "Console verbosity=high"), String.join("\n", server.started));
        } finally {
            server.close();
        }
    }

    @Test
    void consoleOffWinsOverVerbosityAndABadZoneOrDisabledLogIsHandled() throws Exception {
        try (PluginServer server = PluginServer.start("warnings.console", false, "warnings.console-verbosity", "high",
                "warnings.time-zone", "Mars/Olympus", "warnings.daily-log.enabled", false)) {
            // An unknown zone is reported together with the zone used instead, while console
            // warnings being off keeps the enable message out.
            assertTrue(PluginServer.has(server.started, "Invalid warnings.time-zone 'Mars/Olympus'; using "),
                    String.join("\n", server.started));
            assertFalse(PluginServer.has(server.started, "Anti-Dupe enabled"), String.join("\n", server.started));
            server.run(Checks.dupe("Alice"));
            // Polls until the incidents table has a row, since the console prints nothing to wait
            // for.
            List<String> out = Checks.until(server, 200, ignored -> incidents(server) > 0);
            assertFalse(PluginServer.has(out, "Alice"), String.join("\n", out));
            // Console off beats high verbosity, and with the daily log disabled no logs folder is
            // created.
            assertFalse(Files.exists(server.data.resolve("logs")));
            assertTrue(PluginServer.has(server.run("console antidupe verbosity"), "Console verbosity: off"));
        }
    }

    /**
     * Counts rows in the incidents table of the plug-in's SQLite database; any failure, such as
     * the database or table not existing yet, counts as zero so the polling goes on.
     */
    private static int incidents(PluginServer server) {
        try {
            return Checks.rows(Checks.sqlite(server), "", "SELECT id FROM incidents").size();
        } catch (Exception notYet) {
            return 0;
        }
    }
}
