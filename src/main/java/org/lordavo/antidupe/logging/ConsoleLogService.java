/*
 * Filters console output through a configured verbosity threshold. low, med and high pass a
 * message on only when the current level ranks at least as high as theirs, while critical always
 * logs at SEVERE. reload reads the level from config, and the constructor calls it once.
 */
package org.lordavo.antidupe.logging;

import java.util.Locale;
import java.util.logging.Level;

import org.lordavo.antidupe.AntiDupePlugin;

public final class ConsoleLogService {
    private final AntiDupePlugin plugin;

    public enum Verbosity {
        OFF(0), LOW(1), MED(2), HIGH(3);
        private final int weight;
        Verbosity(int weight) { this.weight = weight; }
        /**
         * Ranks compare by weight: at MED, LOW and MED messages print and HIGH ones are dropped,
         * and OFF lets none of the three through.
         */
        public boolean allows(Verbosity required) { return weight >= required.weight; }

        public static Verbosity parse(String raw) {
            if (raw == null) return LOW;
            // Trimmed and lower-cased before matching. Null or unrecognised text, e.g. "loud",
            // gives LOW.
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "off", "none", "0" -> OFF;
                case "low", "1" -> LOW;
                case "med", "medium", "2" -> MED;
                case "high", "debug", "verbose", "3" -> HIGH;
                default -> LOW;
            };
        }
    }

    /**
     * volatile so that a reload on one thread is seen by log calls on other threads.
     */
    private volatile Verbosity verbosity = Verbosity.LOW;

    public ConsoleLogService(AntiDupePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        boolean legacyEnabled = plugin.getConfig().getBoolean("warnings.console", true);
        // Setting warnings.console to false forces OFF, whatever console-verbosity says.
        verbosity = legacyEnabled
                ? Verbosity.parse(plugin.getConfig().getString("warnings.console-verbosity", "low"))
                : Verbosity.OFF;
    }

    public Verbosity verbosity() { return verbosity; }

    /**
     * LOW messages log at WARNING, while MED and HIGH log at INFO.
     */
    public void low(String message) { log(Verbosity.LOW, Level.WARNING, message); }
    public void med(String message) { log(Verbosity.MED, Level.INFO, message); }
    public void high(String message) { log(Verbosity.HIGH, Level.INFO, message); }
    public void critical(String message) { plugin.getLogger().severe(message); }

    private void log(Verbosity required, Level level, String message) {
        if (!verbosity.allows(required)) return;
        plugin.getLogger().log(level, message);
    }
}
