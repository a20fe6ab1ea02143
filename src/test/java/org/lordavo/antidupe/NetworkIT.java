/*
 * Runs the plug-in's cross-server mode against a shared MariaDB database, which the tests query
 * directly. Two tables are checked: player leases, recording which server holds a player's
 * session, and transfers, prepared when a player quits and verified or rejected by the server they
 * join next. The first case runs as server alpha, then restarts as beta on the same folder and
 * database; the second inserts leases of a third server beforehand and turns the join refusal and
 * kick off.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NetworkIT {
    /**
     * Builds start settings: the remote database pairs from Checks.remote, network mode as server
     * alpha with a one-tick join check, then any extra pairs, which come last so they override an
     * earlier pair with the same path when the config is written.
     */
    private static Object[] settings(String name, Object... more) {
        List<Object> settings = new ArrayList<>(List.of(Checks.remote("mariadb", name, "network.enabled", true,
                "network.server-id", "alpha", "network.join-verification-delay-ticks", 1)));
        settings.addAll(List.of(more));
        return settings.toArray();
    }

    /**
     * Returns one line per transfer with fields joined by |, oldest first, so list positions
     * follow the order of quits.
     */
    private static List<String> transfers(String url) throws Exception {
        return Checks.rows(url, "root", "SELECT source_server,state,claimed_server FROM network_transfers ORDER BY created_at");
    }

    @Test
    void leasesAndTransfersAcrossTwoServersOnOneDatabase() throws Exception {
        String url = Checks.freshDatabase("mariadb", "antidupe_it_network");
        PluginServer server = PluginServer.start(settings("antidupe_it_network"));
        try {
            // The quitting player leaves a PREPARED transfer from alpha that no server has
            // claimed, and only the player still online keeps a lease.
            server.run("join Bob", "join Alice", "quit Alice");
            assertEquals(List.of("alpha|PREPARED|null"), transfers(url));
            assertEquals(List.of(PluginServer.uuid("Bob") + "|alpha"),
                    Checks.rows(url, "root", "SELECT player_uuid,server_id FROM network_player_leases"));
            // Closing does not end the online player's lease, so alpha still holds it when the
            // server comes back as beta.
            server.close();

            Path config = server.data.resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("server-id: alpha", "server-id: beta"));
            server = server.restart();
            // Beta refuses the leased player, lets the other one in, and marks that player's
            // transfer VERIFIED by beta.
            List<String> out = server.run("join Bob", "join Alice", "wait 2");
            assertTrue(out.contains("[refused Bob] Your inventory is still active on another backend. Please reconnect."),
                    String.join("\n", out));
            assertTrue(out.contains("[INFO] Alice joined the game"));
            assertEquals(List.of("alpha|VERIFIED|beta"), transfers(url));

            // A quit on beta prepares a second transfer; the ender chest is then changed while
            // offline, so the next join fails verification, kicks, and marks that transfer
            // REJECTED.
            out = server.run("quit Alice", "put ender Alice 0 diamond 5", "join Alice", "wait 2");
            assertTrue(out.contains("[kick Alice] Anti-Dupe could not verify your cross-server inventory. "
                    + "Please contact an administrator."), String.join("\n", out));
            assertEquals("beta|REJECTED|beta", transfers(url).get(1));
        } finally {
            server.close();
        }
    }

    @Test
    void expiredLeasesAreTakenOverAndTheRefusalAndKickCanBeTurnedOff() throws Exception {
        String url = Checks.freshDatabase("mariadb", "antidupe_it_network");
        try (PluginServer server = PluginServer.start(settings("antidupe_it_network",
                "network.reject-join-while-locked", false, "network.inventory-mismatch-action", "LOG"))) {
            // Gamma's lease on the first player runs 60 more seconds, while the second player's
            // lease expired a second ago.
            String insert = "INSERT INTO network_player_leases(player_uuid,server_id,lease_id,acquired_at,expires_at) "
                    + "VALUES('%s','gamma','lease','%s','%s')";
            Instant now = Instant.now();
            Checks.update(url, "root", insert.formatted(PluginServer.uuid("Bob"), now, now.plusSeconds(60)),
                    insert.formatted(PluginServer.uuid("Dave"), now.minusSeconds(60), now.minusSeconds(1)));
            List<String> out = server.run("join Bob", "join Dave", "join Alice", "quit Alice",
                    "put inv Alice 0 diamond 5", "join Alice", "wait 2");
            // The active foreign lease is only logged and the join goes ahead, while the expired
            // one is taken over without a message.
            assertTrue(out.contains("[SEVERE] [AntiDupe] Rejected concurrent network session for Bob: active server=gamma"),
                    String.join("\n", out));
            assertFalse(PluginServer.has(out, "session for Dave"));
            assertTrue(out.containsAll(List.of("[INFO] Bob joined the game", "[INFO] Dave joined the game")));
            // The offline inventory change is logged as HASH_MISMATCH with no kick, under the LOG
            // action.
            assertTrue(PluginServer.has(out, "Network inventory verification failed for Alice: HASH_MISMATCH"));
            assertFalse(PluginServer.has(out, "[kick Alice]"));
            // Alpha ends up holding the taken-over lease and the lease of the player who rejoined,
            // while the still-active gamma lease is left in place.
            assertEquals(Set.of(PluginServer.uuid("Alice") + "|alpha", PluginServer.uuid("Bob") + "|gamma",
                    PluginServer.uuid("Dave") + "|alpha"), Set.copyOf(Checks.rows(url, "root",
                    "SELECT player_uuid,server_id FROM network_player_leases")));
        }
    }
}
