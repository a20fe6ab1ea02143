/*
 * Appends each incident as a timestamped line to a per-day file under the plugin's logs folder.
 * The time zone decides both the timestamp and which day's file gets the line. reload resolves the
 * zone once, and the constructor calls it. incident reads the enable flag and the file prefix from
 * the config on every call.
 */
package org.lordavo.antidupe.audit;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.lordavo.antidupe.AntiDupePlugin;

/** Appends dupe incidents to one log file per day. */
public final class DailyDupeLogger {
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AntiDupePlugin plugin;
    private final Path logDirectory;
    /**
     * Not final because reload replaces it; near midnight it decides which day's file receives a
     * line.
     */
    private ZoneId zoneId;

    public DailyDupeLogger(AntiDupePlugin plugin) {
        this.plugin = plugin;
        this.logDirectory = plugin.getDataFolder().toPath().resolve("logs");
        reload();
    }

    public void reload() {
        String configured = plugin.getConfig().getString("warnings.time-zone", "system");
        // A blank, missing or "system" value uses the JVM default; an unparseable zone ID also
        // falls back to it but logs a warning.
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("system")) {
            zoneId = ZoneId.systemDefault();
            return;
        }
        try {
            zoneId = ZoneId.of(configured.trim());
        } catch (Exception exception) {
            zoneId = ZoneId.systemDefault();
            plugin.getLogger().warning("Invalid warnings.time-zone '" + configured + "'; using " + zoneId + ".");
        }
    }

    /**
     * Synchronized so two callers never open and append to the log file at the same time.
     */
    public synchronized void incident(String plainMessage) {
        if (!plugin.getConfig().getBoolean("warnings.daily-log.enabled", true)) return;
        LocalDateTime now = LocalDateTime.now(zoneId);
        LocalDate date = now.toLocalDate();
        String prefix = plugin.getConfig().getString("warnings.daily-log.file-prefix", "anti-dupe-");
        if (prefix == null || prefix.isBlank()) prefix = "anti-dupe-";
        // E.g. prefix anti-dupe- gives anti-dupe-YYYY-MM-DD.log, so a new file begins when the
        // date in the configured zone changes.
        Path file = logDirectory.resolve(prefix + FILE_DATE.format(date) + ".log");
        String line = "[" + LINE_TIME.format(now) + "] " + plainMessage + System.lineSeparator();
        try {
            // Directories are created on every write, so a logs folder removed while running comes
            // back; an IO failure only logs a warning and drops the line.
            Files.createDirectories(logDirectory);
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                writer.write(line);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not write Anti-Dupe daily log: " + exception.getMessage());
        }
    }
}
