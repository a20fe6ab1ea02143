/*
 * Starts anonymous bStats reporting. start prints a one-time notice, creates the Metrics instance
 * and registers pie charts. Each chart's supplier reads the live config whenever it is called, so
 * config changes show up without registering the charts again. Any failure while starting is
 * caught and logged as a warning.
 */
package org.lordavo.antidupe.metrics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.lib.bstats.bukkit.Metrics;
import org.lordavo.antidupe.lib.bstats.charts.SimplePie;

public final class MetricsService {
    /**
     * Identifier passed to the bStats Metrics constructor and echoed in the startup log.
     */
    public static final int BSTATS_PLUGIN_ID = 25245;

    private final AntiDupePlugin plugin;
    /**
     * Assigned only by start, and only if construction succeeds.
     */
    private Metrics metrics;

    public MetricsService(AntiDupePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The notice prints before Metrics is created, so it appears even if initialization then
        // fails.
        showFirstRunNotice();

        // Catching Throwable rather than Exception means errors thrown by the library, such as
        // linkage errors, are logged instead of propagating.
        try {
            metrics = new Metrics(plugin, BSTATS_PLUGIN_ID);
            registerCharts(metrics);
            plugin.consoleLog().med("Anonymous bStats metrics initialized with plugin ID " + BSTATS_PLUGIN_ID + ".");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Could not initialize bStats metrics: " + throwable.getMessage());
        }
    }

    private void registerCharts(Metrics metrics) {
        metrics.addCustomChart(new SimplePie("plugin_version", () ->
                plugin.getPluginMeta().getVersion()));

        // upper and lower trim and fix case, so "quarantine " and "QUARANTINE" count as one slice.
        metrics.addCustomChart(new SimplePie("operating_mode", () ->
                upper(plugin.getConfig().getString("mode", "QUARANTINE"))));

        metrics.addCustomChart(new SimplePie("console_verbosity", () ->
                lower(plugin.getConfig().getString("warnings.console-verbosity", "low"))));

        metrics.addCustomChart(new SimplePie("default_language", () ->
                plugin.getConfig().getString("language.default", "en_US")));

        metrics.addCustomChart(new SimplePie("discord_enabled", () ->
                enabled("discord.enabled")));

        metrics.addCustomChart(new SimplePie("automatic_chunk_scanning", () ->
                enabled("scanner.automatic-chunk-scans")));

        metrics.addCustomChart(new SimplePie("trusted_transactions_enabled", () ->
                enabled("compatibility.external-plugin-inventories.enabled")));

        // Reports a bucket instead of the exact count, and no plugin names are sent.
        metrics.addCustomChart(new SimplePie("trusted_plugin_count", this::trustedPluginCountBucket));

        metrics.addCustomChart(new SimplePie("recovery_enabled", () ->
                enabled("recovery.enabled")));

        metrics.addCustomChart(new SimplePie("shop_compatibility_enabled", () ->
                enabled("compatibility.external-plugin-inventories.enabled")));
    }

    /**
     * A missing path reads as false and so reports "disabled".
     */
    private String enabled(String path) {
        return plugin.getConfig().getBoolean(path, false) ? "enabled" : "disabled";
    }

    /**
     * Buckets are 0, 1, 2-5, 6-10 and 11+; e.g. 3 trusted plugins give "2-5", 10 give "6-10" and
     * 11 give "11+". A missing list reads as empty and reports "0".
     */
    private String trustedPluginCountBucket() {
        List<String> plugins = plugin.getConfig().getStringList("compatibility.external-plugin-inventories.trusted-plugins");
        int count = plugins.size();
        if (count == 0) {
            return "0";
        }
        if (count == 1) {
            return "1";
        }
        if (count <= 5) {
            return "2-5";
        }
        if (count <= 10) {
            return "6-10";
        }
        return "11+";
    }

    /**
     * Prints the notice once per data folder. A marker file suppresses it on later starts, and
     * metrics.first-run-notice=false suppresses it entirely.
     */
    private void showFirstRunNotice() {
        if (!plugin.getConfig().getBoolean("metrics.first-run-notice", true)) {
            return;
        }

        Path marker = plugin.getDataFolder().toPath().resolve(".bstats-notice-shown");
        if (Files.exists(marker)) {
            return;
        }

        plugin.getLogger().info("============================================================");
        plugin.getLogger().info("Anti-Dupe anonymous bStats metrics are enabled.");
        plugin.getLogger().info("They report anonymous usage/configuration statistics only.");
        plugin.getLogger().info("Anti-Dupe does NOT submit player names, UUIDs, IP addresses,");
        plugin.getLogger().info("inventories, recovery data, coordinates, webhook URLs,");
        plugin.getLogger().info("admin whitelist entries, or trusted-plugin names.");
        plugin.getLogger().info("bStats is disclosed in the Anti-Dupe download documentation.");
        plugin.getLogger().info("See the standard bStats documentation for global metrics controls.");
        plugin.getLogger().info("============================================================");

        try {
            // Creates the data folder if it does not exist yet, so that the marker write can
            // succeed.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "Anti-Dupe bStats first-run notice shown.\n");
        } catch (IOException exception) {
            // If the marker cannot be written, the notice prints again on the next start.
            plugin.getLogger().warning("Could not save the bStats first-run notice marker: " + exception.getMessage());
        }
    }

    /**
     * Null becomes "unknown", so the chart never receives a null value.
     */
    private static String lower(String value) {
        return value == null ? "unknown" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String upper(String value) {
        return value == null ? "UNKNOWN" : value.trim().toUpperCase(Locale.ROOT);
    }
}
