/*
 * Listens to player commands, sanitizes each one and stores it in the buffer under the player's
 * UUID, with an ISO-8601 timestamp and a cancelled flag. The enabled flag and every limit are read
 * from the plugin config on each call. reload applies lowered limits to history that is already
 * stored, and disabling clears it.
 */
package org.lordavo.antidupe.recovery;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.lordavo.antidupe.AntiDupePlugin;

/**
 * Privacy-aware rolling recent-command history.
 *
 * <p>The listener is registered for MONITOR and ignoreCancelled=false so cancelled commands are
 * recorded with an explicit flag.</p>
 */
public final class CommandHistoryService implements Listener {
    /**
     * Used whenever the configured list is missing, empty or holds only blank entries.
     */
    private static final Set<String> DEFAULT_SENSITIVE_LABELS = Set.of(
            "login", "log", "l", "register", "reg", "changepassword", "changepass", "changepw",
            "password", "passwd", "pin", "2fa", "twofactor", "auth", "authenticate", "otp",
            "token", "verify", "verification");

    private final AntiDupePlugin plugin;
    private final CommandHistoryBuffer buffer = new CommandHistoryBuffer();

    public CommandHistoryService(AntiDupePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // While disabled, nothing is recorded, but existing entries stay until reload or clear
        // runs.
        if (!plugin.getConfig().getBoolean("command-history.enabled", true)) {
            return;
        }
        int commandLimit = commandLimit();
        // Both values are re-read for each command, defaulting to 1000 players and 256 characters,
        // with floors of 1 and 32.
        int maximumPlayers = Math.max(1, plugin.getConfig().getInt("command-history.maximum-tracked-players", 1000));
        int maximumLength = Math.max(32, plugin.getConfig().getInt("command-history.maximum-command-length", 256));
        CommandHistorySanitizer.SanitizedCommand sanitized = CommandHistorySanitizer.sanitize(
                event.getMessage(), sensitiveLabels(), maximumLength);
        // At MONITOR priority, isCancelled reflects what handlers with earlier priorities decided.
        buffer.add(
                event.getPlayer().getUniqueId(),
                new CommandHistoryEntry(Instant.now().toString(), sanitized.command(), event.isCancelled(), sanitized.redacted()),
                commandLimit,
                maximumPlayers);
    }

    public List<CommandHistoryEntry> snapshot(UUID playerUuid) {
        if (!plugin.getConfig().getBoolean("command-history.enabled", true)) {
            return List.of();
        }
        // The snapshot limit equals the storage limit, so every stored entry for the player comes
        // back, newest first.
        return buffer.snapshot(playerUuid, commandLimit());
    }

    public void reload() {
        // Disabling empties the buffer entirely; otherwise lowered limits take effect now instead
        // of waiting for each player's next command.
        if (!plugin.getConfig().getBoolean("command-history.enabled", true)) {
            buffer.clear();
            return;
        }
        buffer.trim(
                commandLimit(),
                Math.max(1, plugin.getConfig().getInt("command-history.maximum-tracked-players", 1000)));
    }

    public void clear() {
        buffer.clear();
    }

    private int commandLimit() {
        // Clamped to 1..10, so a configured 50 still keeps only 10 commands per player, and 0
        // keeps 1.
        return Math.max(1, Math.min(10, plugin.getConfig().getInt("command-history.commands-per-incident", 10)));
    }

    private Set<String> sensitiveLabels() {
        // Labels are only lowercased here; the sanitizer still strips slashes and namespaces when
        // it compares them.
        List<String> configured = plugin.getConfig().getStringList("command-history.sensitive-command-labels");
        if (configured.isEmpty()) {
            return DEFAULT_SENSITIVE_LABELS;
        }
        Set<String> labels = new LinkedHashSet<>();
        for (String label : configured) {
            if (label != null && !label.isBlank()) {
                labels.add(label.toLowerCase(Locale.ROOT));
            }
        }
        // A list of only blank labels falls back to the defaults, so redaction still applies.
        return labels.isEmpty() ? DEFAULT_SENSITIVE_LABELS : Set.copyOf(labels);
    }
}
