/*
 * Points the webhook service at a local HTTP receiver and checks what it posts. A quarantined
 * stack gives one JSON message, nothing is posted while Discord is off, and a 500 answer only
 * produces a logged warning. Posts are gathered in a blocking queue because they arrive on the
 * receiver's own thread, after the server tick that caused them.
 */
package org.lordavo.antidupe;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class DiscordAlertIT {
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    /** A webhook receiver on 127.0.0.1 that keeps each posted body and answers with the given status. */
    private HttpServer receiver(int status) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 sends no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    private static String url(HttpServer http) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
    }

    @Test
    void aQuarantinedDuplicatePostsOneMessage() throws Exception {
        HttpServer http = receiver(204);
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "discord.enabled", true,
                "discord.webhook-url", url(http))) {
            server.run(Checks.dupe("Alice"));
            Checks.until(server, "quarantined=1");
            // The post is sent from a background thread, so the test waits up to 10 seconds for
            // it.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            // The text comes from the default locale. The UUID in the reason is matched only by
            // its shape, and the restore id is 1, the first recovery record.
            assertTrue(post.matches("POST application/json \\{\"content\":\"Alice \\(" + PluginServer.uuid("Alice")
                    + "\\) lost 1 x diamond_sword at world 0, 64, 0 for: Duplicate unique UUID [-0-9a-f]{36}\\. "
                    + "Restore with /antidupe recovery restore 1\"}"), post);
            // After 20 more ticks the queue must still be empty, so the single removal produced
            // exactly one post.
            server.run("wait 20");
            assertNull(posts.poll());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void offUntilReloadedOnAndAFailedPostIsOnlyLogged() throws Exception {
        HttpServer http = receiver(500);
        // discord.enabled keeps its default of off, so this duplicate must post nothing even
        // though a URL is set.
        try (PluginServer server = PluginServer.start("mode", "QUARANTINE", "discord.webhook-url", url(http))) {
            server.run(Checks.dupe("Alice"));
            Checks.until(server, "quarantined=1");
            server.run("wait 20");
            assertNull(posts.poll());

            Path config = server.data.resolve("config.yml");
            // Only the edited config.yml together with the reload can turn alerts on.
            Files.writeString(config, Files.readString(config).replace("discord:\n  enabled: false", "discord:\n  enabled: true"));
            server.run("console antidupe reload");
            server.run(Checks.dupe("Bob"));
            // Waits for both the quarantine and the warning, since the warning is logged from the
            // sender thread after the post returns.
            List<String> out = Checks.until(server, 200, o -> PluginServer.has(o, "quarantined=1")
                    && PluginServer.has(o, "Discord webhook answered HTTP 500."));
            assertNotNull(posts.poll(10, TimeUnit.SECONDS));
            assertTrue(PluginServer.has(out, "Discord webhook answered HTTP 500."), String.join("\n", out));
        } finally {
            http.stop(0);
        }
    }
}
