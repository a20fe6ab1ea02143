/*
 * Tracks short per-player "unstable" windows that open after a join, world change, portal,
 * teleport, chunk-boundary crossing or high-speed move, so that other code can call isStable or
 * remainingTicks before acting. Each trigger turns its configured tick count into a
 * System.nanoTime deadline in unstableUntilNanos. When windows overlap, the later deadline wins.
 * Expired entries are removed lazily by isStable, and quitting clears the player's entry.
 */
package org.lordavo.antidupe.scan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.lordavo.antidupe.AntiDupePlugin;

public final class MovementStabilizationService implements Listener {
    private final AntiDupePlugin plugin;
    /**
     * Holds deadlines in System.nanoTime units, at 50,000,000 ns per tick, which is 20 ticks per
     * second. A missing entry means the player is stable.
     */
    private final Map<UUID, Long> unstableUntilNanos = new HashMap<>();

    public MovementStabilizationService(AntiDupePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("cross-inventory-protection.stabilization.enabled", true);
    }

    /**
     * Returns true for a null player, when the feature is disabled, or when the deadline has
     * passed. In the last case it also removes the expired entry.
     */
    public boolean isStable(Player player) {
        if (player == null || !enabled()) return true;
        long until = unstableUntilNanos.getOrDefault(player.getUniqueId(), 0L);
        if (until <= System.nanoTime()) {
            unstableUntilNanos.remove(player.getUniqueId());
            return true;
        }
        return false;
    }

    public long remainingTicks(Player player) {
        if (player == null || !enabled()) return 0L;
        long remaining = unstableUntilNanos.getOrDefault(player.getUniqueId(), 0L) - System.nanoTime();
        if (remaining <= 0L) return 0L;
        // Rounds up to whole ticks, with a minimum of 1. For example, 60,000,000 ns remaining
        // gives (60,000,000 + 49,999,999) / 50,000,000 = 2 ticks.
        return Math.max(1L, (remaining + 49_999_999L) / 50_000_000L);
    }

    public void markUnstable(Player player, long ticks, String reason) {
        // A tick count of 0 turns that trigger off. ticks() turns negative settings into 0, so
        // they end up here as well.
        if (player == null || !enabled() || ticks <= 0L) return;
        long until = System.nanoTime() + ticks * 50_000_000L;
        // Keeping the maximum means a short window, such as a 10-tick chunk crossing, never
        // shortens a longer one already pending, such as a 40-tick join.
        unstableUntilNanos.merge(player.getUniqueId(), until, Math::max);
        plugin.consoleLog().high("Cross-inventory stabilization for " + player.getName()
                + ": " + reason + " (" + ticks + " ticks)");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.after-join-ticks", 40L), "join");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.after-world-change-ticks", 40L), "world change");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.after-portal-ticks", 40L), "portal");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.after-teleport-ticks", 20L), "teleport");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // Shifting by 4 gives the 16-block chunk coordinate, so x = 15 maps to chunk 0 and x = 16
        // to chunk 1. Any change on either axis opens a window.
        if ((from.getBlockX() >> 4) != (to.getBlockX() >> 4) || (from.getBlockZ() >> 4) != (to.getBlockZ() >> 4)) {
            markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.after-chunk-change-ticks", 10L), "chunk boundary");
        }
        if (!plugin.getConfig().getBoolean("cross-inventory-protection.stabilization.high-speed.enabled", true)) return;
        double threshold = Math.max(1.0, plugin.getConfig().getDouble(
                "cross-inventory-protection.stabilization.high-speed.blocks-per-second-threshold", 25.0));
        // A move event covers one tick of movement, so the distance times 20 gives blocks per
        // second. The threshold is clamped to at least 1.
        double blocksPerSecond = from.distance(to) * 20.0;
        // For example, moving 1.5 blocks in one tick gives 30 bps, which meets the default
        // threshold of 25 and opens a 10-tick window.
        if (blocksPerSecond >= threshold) {
            markUnstable(event.getPlayer(), ticks("cross-inventory-protection.stabilization.high-speed.stabilization-ticks", 10L),
                    "high-speed movement " + String.format(Locale.ROOT, "%.1f", blocksPerSecond) + " bps");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Removes the entry so the map does not keep deadlines for players who have left.
        clear(event.getPlayer());
    }

    public void clear(Player player) {
        if (player != null) unstableUntilNanos.remove(player.getUniqueId());
    }

    /**
     * Negative config values become 0, which markUnstable treats as "do nothing".
     */
    private long ticks(String path, long fallback) {
        return Math.max(0L, plugin.getConfig().getLong(path, fallback));
    }
}
