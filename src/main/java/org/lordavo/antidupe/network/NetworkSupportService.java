/*
 * Guards a player's inventory across several backend servers using the shared Database, but only
 * while network.enabled is true. Pre-login claims a per-player lease for this server id and either
 * refuses a concurrent session or only logs it. Quit can snapshot the inventory, then hashes it
 * and records a pending transfer that expires. Join hashes the arriving inventory and, after a
 * delay, asks the database to match it against that transfer. A repeating asynchronous heartbeat
 * advertises this server and extends its leases.
 */
package org.lordavo.antidupe.network;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.rollback.InventoryRollbackService;

public final class NetworkSupportService implements Listener {

    private final AntiDupePlugin plugin;
    private final Database db;
    private final InventoryRollbackService rollbacks;
    /**
     * Holds the lease id granted at pre-login for each player. It is written from the asynchronous
     * pre-login thread and cleared in the quit handler.
     */
    private final Map<UUID, String> localLeases = new ConcurrentHashMap<>();
    private BukkitTask heartbeat;

    public NetworkSupportService(AntiDupePlugin plugin, Database db, InventoryRollbackService rollbacks) {
        this.plugin = plugin;
        this.db = db;
        this.rollbacks = rollbacks;
    }

    public void start() {
        // Cancelling first means a repeated start, such as after a config reload, leaves only one
        // timer running.
        stop();
        if (!enabled()) {
            return;
        }

        String channel = plugin.getConfig().getString("network.plugin-message-channel", "antidupe:network");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);

        // The interval is floored at 10 seconds and converted at 20 ticks per second, so 30 gives
        // 600 ticks and 5 gives 200.
        long intervalTicks = Math.max(10L, plugin.getConfig().getLong("network.heartbeat-seconds", 30L)) * 20L;
        heartbeat = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::heartbeat, 20L, intervalTicks);
        // An immediate heartbeat on the calling thread registers this server without waiting the
        // 20-tick initial delay.
        heartbeat();
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.cancel();
        }
        heartbeat = null;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("network.enabled", false);
    }

    private void heartbeat() {
        db.heartbeat(serverId(), proxyType(), "atomic-player-leases=enabled");
        // With the defaults (45-second leases, 30-second heartbeat), each renewal lands before the
        // previous expiry.
        db.renewServerLeases(serverId(), Instant.now().plusSeconds(leaseSeconds()));
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!enabled()) return;

        // Each login attempt gets a fresh random lease id, even for the same player.
        String leaseId = UUID.randomUUID().toString();
        Database.LeaseClaim claim = db.claimPlayerLease(
                event.getUniqueId(), serverId(), leaseId, Instant.now().plusSeconds(leaseSeconds())
        );

        if (claim.acquired()) {
            localLeases.put(event.getUniqueId(), leaseId);
            return;
        }

        plugin.getLogger().severe("Rejected concurrent network session for " + event.getName()
                + ": active server=" + claim.owningServer());

        // When this is false, the player joins despite another server holding the lease, and no
        // local lease is recorded.
        if (plugin.getConfig().getBoolean("network.reject-join-while-locked", true)) {
            event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    "Your inventory is still active on another backend. Please reconnect."
            );
        }
    }

    /**
     * MONITOR priority runs this after all other quit handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!enabled()) return;
        Player player = event.getPlayer();

        if (plugin.getConfig().getBoolean("network.capture-transfer-snapshot", true)) {
            // The final argument passed to capture is true.
            rollbacks.capture(player, "network transfer from " + serverId(), true);
        }

        // The transfer lock lasts at least 5 seconds (default 20).
        int ttl = Math.max(5, plugin.getConfig().getInt("network.transfer-lock-seconds", 20));
        String snapshotHash = NetworkInventoryDigest.digest(player);

        // The destination is not known here, so the literal "unknown" is stored.
        String transfer = db.prepareNetworkTransfer(
                player.getUniqueId(), serverId(), "unknown", snapshotHash, Instant.now().plusSeconds(ttl)
        );

        // Only the local entry is dropped, whatever the transfer outcome; no database lease
        // release is made here.
        localLeases.remove(player.getUniqueId());

        // The player has already left, so a null result can only be logged.
        if (transfer == null) {
            plugin.getLogger().severe("Could not atomically prepare network transfer for " + player.getName());
        }
    }

    /**
     * LOWEST priority hashes the inventory before other join handlers run. Verification later uses
     * this arrival hash, not the inventory at verification time.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled()) return;
        Player player = event.getPlayer();

        String arrivedHash = NetworkInventoryDigest.digest(player);

        // The delay is at least 1 tick (default 20).
        long delay = Math.max(1L, plugin.getConfig().getLong("network.join-verification-delay-ticks", 20L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> verifyArrival(player, arrivedHash), delay);
    }

    private void verifyArrival(Player player, String arrivedHash) {
        // The player may have left during the delay, in which case nothing is recorded.
        if (!player.isOnline()) return;

        // The lease row is given the arrival hash before the transfer claim is attempted.
        db.updatePlayerLeaseHash(player.getUniqueId(), serverId(), arrivedHash);
        Database.NetworkTransferClaim claim = db.claimNetworkTransfer(player.getUniqueId(), serverId(), arrivedHash);

        switch (claim.state()) {
            case VERIFIED -> plugin.consoleLog().high(
                    "Verified atomic network transfer " + claim.transactionId() + " for " + player.getName()
            );
            // No pending transfer, or one that has lapsed, is accepted without action.
            case NONE, EXPIRED -> {}
            case HASH_MISMATCH, ALREADY_CLAIMED, ERROR -> {
                plugin.getLogger().severe("Network inventory verification failed for " + player.getName()
                        + ": " + claim.state() + " " + claim.message());
                // Any configured action other than KICK only logs the failure.
                String action = plugin.getConfig().getString("network.inventory-mismatch-action", "KICK");
                if (action == null || action.equalsIgnoreCase("KICK")) {
                    // The database lease is released before the kick, so the next login can claim
                    // it.
                    db.releasePlayerLease(player.getUniqueId(), serverId());
                    player.kickPlayer("Anti-Dupe could not verify your cross-server inventory. Please contact an administrator.");
                }
            }
        }
    }

    private int leaseSeconds() {
        // Leases last at least 10 seconds (default 45).
        return Math.max(10, plugin.getConfig().getInt("network.player-lease-seconds", 45));
    }

    private String serverId() {
        return plugin.getConfig().getString("network.server-id", "server-1");
    }

    private String proxyType() {
        return plugin.getConfig().getString("network.proxy", "NONE").toUpperCase();
    }
}
