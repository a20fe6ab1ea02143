/*
 * Turns a quarantine removal into a localized plain-text message and hands it to one sender
 * thread, which posts it as JSON to the configured webhook URL. The constructor calls reload,
 * which copies the enabled flag and the URL from config, so the service is ready before
 * alertRemoval is first used. A later reload affects only posts queued after it, because each post
 * carries its own copy of the URL. After close, no new posts are accepted.
 */
package org.lordavo.antidupe.discord;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.locale.LocaleManager;

/**
 * Posts one Discord webhook message for each quarantined stack, in the default language. Posts go
 * out in order from one background thread, so the main thread never waits on the network; a failed
 * post is only logged.
 */
public final class DiscordWebhookService {
    private final AntiDupePlugin plugin;
    private final LocaleManager locales;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * One thread keeps posts in the order they were submitted. Marking it daemon means a queued or
     * stuck post never keeps the JVM from exiting.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Anti-Dupe Discord webhook");
        thread.setDaemon(true);
        return thread;
    });
    private boolean enabled;
    private String webhookUrl;

    public DiscordWebhookService(AntiDupePlugin plugin, LocaleManager locales) {
        this.plugin = plugin;
        this.locales = locales;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
    }

    /** Player, name and location are null for container-owned finds. */
    public void alertRemoval(UUID playerUuid, String playerName, Location location, String reason, ItemStack removed,
            long recoveryId) {
        // A blank or missing URL counts as off even when discord.enabled is true, so no task is
        // queued.
        if (!enabled || webhookUrl == null || webhookUrl.isBlank()) {
            return;
        }
        String locale = plugin.getConfig().getString("language.default", "en_US");
        String unknown = locales.messageForLocale(locale, "discord.unknown-player");
        String where = location == null || location.getWorld() == null
                ? locales.messageForLocale(locale, "discord.unknown-location")
                : locales.messageForLocale(locale, "discord.location", "world", location.getWorld().getName(),
                        "x", location.getBlockX(), "y", location.getBlockY(), "z", location.getBlockZ());
        // Colour codes are stripped because Discord receives plain content. A null player name or
        // UUID is shown as the unknown-player text. The item is named by the path of its
        // namespaced key, e.g. diamond_sword.
        String text = ChatColor.stripColor(locales.messageForLocale(locale, "discord.removal",
                "player", playerName == null ? unknown : playerName, "uuid", playerUuid == null ? unknown : playerUuid,
                "location", where, "reason", reason, "item", removed.getType().getKey().getKey(),
                "amount", removed.getAmount(), "id", recoveryId));
        // The trimmed URL is captured before queuing, so a reload while the post waits does not
        // change where it goes.
        String url = webhookUrl.trim();
        sender.execute(() -> {
            try {
                // A malformed URL fails here, on the sender, like any other failed post.
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"content\":" + json(text) + "}"))
                        .build();
                int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                // Any non-2xx answer, e.g. 500, is logged with its code, and the post is not
                // retried.
                if (status < 200 || status > 299) {
                    plugin.getLogger().warning("Discord webhook answered HTTP " + status + ".");
                }
            } catch (Exception exception) {
                // Catching every Exception turns a failed post into a log line instead of an
                // uncaught exception on the sender.
                plugin.getLogger().warning("Could not post Discord webhook: " + exception);
            }
        });
    }

    /** Queued posts are still sent; the thread ends after them. */
    public void close() {
        sender.shutdown();
    }

    private static String json(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }
}
