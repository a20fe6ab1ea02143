package org.lordavo.antidupe.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.scan.CrossInventoryScanner;

/**
 * Hands every loaded chunk to the scanner, whose queue holds the setting, the coalescing, the delay
 * and the overflow rule. Nothing is queued while the scanner is off, since no worker drains it then.
 */
public final class ChunkScanListener implements Listener {
    private final AntiDupePlugin plugin;
    private final CrossInventoryScanner scanner;

    public ChunkScanListener(AntiDupePlugin plugin, CrossInventoryScanner scanner) {
        this.plugin = plugin;
        this.scanner = scanner;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (plugin.getConfig().getBoolean("scanner.enabled", true)) {
            scanner.queueChunkScan(event.getChunk());
        }
    }
}
