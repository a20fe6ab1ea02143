/*
 * Resolves, from the plugin configuration on every call, how strictly a world is scanned and
 * whether its ender chests are scanned. The global mode is the fallback, and a world-rules section
 * can override it per world or by default.
 */
package org.lordavo.antidupe.world;

import java.util.Locale;

import org.bukkit.World;
import org.lordavo.antidupe.AntiDupePlugin;

public final class WorldRuleService {
    public enum Policy { DISABLED, AUDIT, QUARANTINE }

    private final AntiDupePlugin plugin;

    public WorldRuleService(AntiDupePlugin plugin) {
        this.plugin = plugin;
    }

    public Policy policy(World world) {
        // An unknown or missing global mode falls back to AUDIT.
        Policy inherited = parseMode(plugin.getConfig().getString("mode", "AUDIT"), Policy.AUDIT);
        if (!plugin.getConfig().getBoolean("world-rules.enabled", true)) return inherited;
        // A null world uses only default-mode; otherwise the world's own mode wins, with
        // default-mode as fallback. For example, a world named nether with mode quarantine gives
        // QUARANTINE.
        String raw = world == null
                ? plugin.getConfig().getString("world-rules.default-mode", "inherit")
                : plugin.getConfig().getString("world-rules.worlds." + world.getName() + ".mode",
                plugin.getConfig().getString("world-rules.default-mode", "inherit"));
        if (raw == null || raw.isBlank() || raw.trim().equalsIgnoreCase("inherit")) return inherited;
        // An unrecognised string here gives AUDIT, not the inherited mode.
        return parseMode(raw, Policy.AUDIT);
    }

    public boolean scanEnderChest(World world) {
        if (world == null) return plugin.getConfig().getBoolean("world-rules.scan-ender-chests-by-default", true);
        // A world without its own flag uses the shared default, which is true when unset.
        return plugin.getConfig().getBoolean("world-rules.worlds." + world.getName() + ".scan-ender-chest",
                plugin.getConfig().getBoolean("world-rules.scan-ender-chests-by-default", true));
    }

    public static boolean scans(Policy policy) {
        return policy != Policy.DISABLED;
    }

    public static boolean quarantines(Policy policy) {
        return policy == Policy.QUARANTINE;
    }

    /**
     * The value is trimmed and uppercased before matching, so " Quarantine " gives QUARANTINE.
     */
    static Policy parseMode(String raw, Policy fallback) {
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("inherit")) return fallback;
        try {
            return Policy.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
