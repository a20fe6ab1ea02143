/*
 * Enforces config-driven whitelists for OP status and Creative mode. reload caches all settings
 * and both UUID sets in fields; the constructor calls it, and so does start, which also schedules
 * a one-tick-later startup audit and an optional repeating audit. Checks run on join, with delayed
 * rechecks, and on world change, on switches into Creative, and on /op commands, which are blocked
 * for players and followed by an operator audit when typed at the console. A non-whitelisted OP is
 * de-opped and a non-whitelisted Creative player is moved to the fallback mode. Whitelist edits
 * write the config, save it and reload; each enforcement is logged and sent to admins holding the
 * notify permission.
 */
package org.lordavo.antidupe.security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitTask;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.locale.LocaleManager;

public final class SecurityGuardService implements Listener {
    private final AntiDupePlugin plugin;
    private final LocaleManager locales;
    /**
     * Both sets are cleared and refilled in place by reload, and every whitelist check reads them.
     */
    private final Set<UUID> opWhitelist = new HashSet<>();
    private final Set<UUID> creativeWhitelist = new HashSet<>();
    /**
     * The repeating audit task, or null when none is scheduled.
     */
    private BukkitTask auditTask;

    private boolean enabled;
    private boolean opEnabled;
    private boolean creativeEnabled;
    private boolean enforceStartup;
    private boolean enforceJoin;
    private boolean enforceWorldChange;
    private boolean blockPlayerOpCommands;
    private boolean recheckAfterServerCommands;
    private boolean notifyAdmins;
    private String notifyPermission;
    private GameMode creativeFallback;
    private long auditPeriodTicks;
    private List<Integer> delayedJoinChecks;

    public SecurityGuardService(AntiDupePlugin plugin, LocaleManager locales) {
        this.plugin = plugin;
        this.locales = locales;
        reload();
    }

    /**
     * Calling stop first keeps repeated start calls from stacking timers. reload picks up edited
     * config before anything is scheduled. When the guards are disabled, no task is started.
     */
    public void start() {
        stop();
        reload();
        if (!enabled) {
            plugin.consoleLog().med("Security guards are disabled.");
            return;
        }
        if (enforceStartup) Bukkit.getScheduler().runTask(plugin, this::auditAll);
        if (auditPeriodTicks > 0L) {
            auditTask = Bukkit.getScheduler().runTaskTimer(plugin, this::auditAll, auditPeriodTicks, auditPeriodTicks);
        }
        // The audit period is shown in seconds as ticks / 20; 0s means no periodic audit.
        plugin.consoleLog().low("Security guards enabled: op-protection=" + opEnabled
                + ", creative-protection=" + creativeEnabled
                + ", audit=" + (auditPeriodTicks / 20L) + "s.");
    }

    public void stop() {
        if (auditTask != null) {
            auditTask.cancel();
            auditTask = null;
        }
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("security.enabled", true);
        opEnabled = plugin.getConfig().getBoolean("security.op-protection.enabled", true);
        creativeEnabled = plugin.getConfig().getBoolean("security.creative-protection.enabled", true);
        enforceStartup = plugin.getConfig().getBoolean("security.enforce-on-startup", true);
        enforceJoin = plugin.getConfig().getBoolean("security.enforce-on-join", true);
        enforceWorldChange = plugin.getConfig().getBoolean("security.enforce-on-world-change", true);
        blockPlayerOpCommands = plugin.getConfig().getBoolean("security.op-protection.block-player-op-commands", true);
        recheckAfterServerCommands = plugin.getConfig().getBoolean("security.op-protection.recheck-after-server-commands", true);
        notifyAdmins = plugin.getConfig().getBoolean("security.notify-admins", true);
        notifyPermission = plugin.getConfig().getString("security.notify-permission", "antidupe.notify");
        int seconds = Math.max(0, plugin.getConfig().getInt("security.audit-period-seconds", 5));
        // For example, 5 seconds becomes 100 ticks. 0 or a negative value becomes 0 ticks, which
        // start treats as no repeating audit.
        auditPeriodTicks = seconds <= 0 ? 0L : seconds * 20L;
        delayedJoinChecks = plugin.getConfig().getIntegerList("security.delayed-join-rechecks-ticks");
        // A missing or empty list falls back to rechecks at 1, 20 and 100 ticks after join.
        if (delayedJoinChecks.isEmpty()) delayedJoinChecks = List.of(1, 20, 100);
        creativeFallback = parseFallback(plugin.getConfig().getString("security.creative-protection.fallback-gamemode", "SURVIVAL"));

        opWhitelist.clear();
        opWhitelist.addAll(readUuidList("security.op-protection.allowed-uuids"));
        creativeWhitelist.clear();
        creativeWhitelist.addAll(readUuidList("security.creative-protection.allowed-uuids"));
    }

    /**
     * Entries are trimmed, blank ones are skipped, and unparsable ones are logged and dropped
     * without failing the reload.
     */
    private Set<UUID> readUuidList(String path) {
        Set<UUID> values = new HashSet<>();
        for (String raw : plugin.getConfig().getStringList(path)) {
            if (raw == null || raw.isBlank()) continue;
            try {
                values.add(UUID.fromString(raw.trim()));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring invalid UUID in " + path + ": " + raw);
            }
        }
        return values;
    }

    /**
     * An unknown name gives SURVIVAL. CREATIVE is also turned into SURVIVAL, because otherwise
     * enforceCreative would put the player straight back into the mode it is removing.
     */
    private GameMode parseFallback(String raw) {
        try {
            GameMode mode = GameMode.valueOf(raw == null ? "SURVIVAL" : raw.trim().toUpperCase(Locale.ROOT));
            return mode == GameMode.CREATIVE ? GameMode.SURVIVAL : mode;
        } catch (IllegalArgumentException ignored) {
            return GameMode.SURVIVAL;
        }
    }

    /**
     * Returns an immutable copy, so callers cannot change the live whitelist.
     */
    public Set<UUID> opWhitelist() {
        return Set.copyOf(opWhitelist);
    }

    public Set<UUID> creativeWhitelist() {
        return Set.copyOf(creativeWhitelist);
    }

    public boolean addOpAllowed(UUID uuid) {
        return updateAllowedUuid("security.op-protection.allowed-uuids", uuid, true);
    }

    /**
     * Removing an entry schedules an operator audit on the next tick, but only while OP protection
     * is active. Adding an entry triggers no audit.
     */
    public boolean removeOpAllowed(UUID uuid) {
        boolean changed = updateAllowedUuid("security.op-protection.allowed-uuids", uuid, false);
        if (changed && enabled && opEnabled) Bukkit.getScheduler().runTask(plugin, this::auditOperators);
        return changed;
    }

    public boolean addCreativeAllowed(UUID uuid) {
        return updateAllowedUuid("security.creative-protection.allowed-uuids", uuid, true);
    }

    public boolean removeCreativeAllowed(UUID uuid) {
        boolean changed = updateAllowedUuid("security.creative-protection.allowed-uuids", uuid, false);
        // Only an online player is checked; an offline one is handled by later join or audit
        // checks.
        if (changed && enabled && creativeEnabled) Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) enforceCreative(player, "removed from Creative protection whitelist");
        });
        return changed;
    }

    /**
     * Matches entries case-insensitively against the lowercase UUID string. It returns false and
     * writes nothing when the list is already in the requested state. Otherwise it saves the
     * sorted list and calls reload, so the in-memory sets match the config on disk.
     */
    private boolean updateAllowedUuid(String path, UUID uuid, boolean add) {
        List<String> values = new ArrayList<>(plugin.getConfig().getStringList(path));
        String canonical = uuid.toString();
        boolean present = values.stream().anyMatch(value -> value.equalsIgnoreCase(canonical));
        if (add && present) return false;
        if (!add && !present) return false;
        if (add) {
            values.add(canonical);
        } else {
            values.removeIf(value -> value.equalsIgnoreCase(canonical));
        }
        values.sort(String.CASE_INSENSITIVE_ORDER);
        plugin.getConfig().set(path, values);
        plugin.saveConfig();
        reload();
        return true;
    }

    /**
     * Returns true whenever either guard is off, so callers only get a refusal when enforcement is
     * actually active.
     */
    public boolean mayBeOp(UUID uuid) {
        return !enabled || !opEnabled || opWhitelist.contains(uuid);
    }

    public boolean mayUseCreative(UUID uuid) {
        return !enabled || !creativeEnabled || creativeWhitelist.contains(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent event) {
        if (!enabled || !enforceJoin) return;
        enforcePlayer(event.getPlayer(), "join");
        for (int ticks : delayedJoinChecks) {
            if (ticks < 0) continue;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player is taken from the captured event, and the isOnline check skips
                // players who left before the delay ran.
                Player player = event.getPlayer();
                if (player.isOnline()) enforcePlayer(player, "delayed join recheck");
            }, ticks);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreativeChange(PlayerGameModeChangeEvent event) {
        if (!enabled || !creativeEnabled) return;
        if (event.getNewGameMode() != GameMode.CREATIVE) return;
        if (creativeWhitelist.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        report("creative-blocked", event.getPlayer(), "gamemode change event");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (!enabled || !enforceWorldChange) return;
        // The check is deferred by one tick, after the world change has completed.
        Bukkit.getScheduler().runTask(plugin, () -> enforcePlayer(event.getPlayer(), "world change"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled || !opEnabled || !blockPlayerOpCommands) return;
        String label = firstLabel(event.getMessage());
        if (!isOpCommand(label)) return;
        event.setCancelled(true);
        report("op-command-blocked", event.getPlayer(), "/" + label);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        if (!enabled || !opEnabled || !recheckAfterServerCommands) return;
        String label = firstLabel(event.getCommand());
        if (!isOpCommand(label)) return;
        Bukkit.getScheduler().runTask(plugin, this::auditOperators);
    }

    /**
     * Drops one leading slash, keeps the text before the first space and lowercases it. For
     * example, " /Minecraft:OP x" gives "minecraft:op", and null gives "".
     */
    private String firstLabel(String raw) {
        if (raw == null) return "";
        String clean = raw.trim();
        if (clean.startsWith("/")) clean = clean.substring(1);
        int space = clean.indexOf(' ');
        String label = space >= 0 ? clean.substring(0, space) : clean;
        return label.toLowerCase(Locale.ROOT);
    }

    /**
     * Only these three exact labels count; other namespaces or aliases are not matched.
     */
    private boolean isOpCommand(String label) {
        return label.equals("op") || label.equals("minecraft:op") || label.equals("bukkit:op");
    }

    /**
     * Audits operators and then online players' game modes, each part only when its guard is on.
     */
    public void auditAll() {
        if (!enabled) return;
        if (opEnabled) auditOperators();
        if (creativeEnabled) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                enforceCreative(player, "periodic security audit");
            }
        }
    }

    private void auditOperators() {
        // The operator set is copied first, because setOp(false) changes the server's operator set
        // during the loop.
        for (OfflinePlayer operator : Set.copyOf(Bukkit.getOperators())) {
            UUID uuid = operator.getUniqueId();
            if (opWhitelist.contains(uuid)) continue;
            operator.setOp(false);
            Player online = operator.getPlayer();
            if (online != null) {
                report("op-removed", online, "operator audit");
            } else {
                reportOfflineOp(operator);
            }
        }
    }

    /**
     * The master enabled switch is not checked here; callers check it before calling. OP and
     * Creative checks run independently of each other.
     */
    private void enforcePlayer(Player player, String reason) {
        if (opEnabled && player.isOp() && !opWhitelist.contains(player.getUniqueId())) {
            player.setOp(false);
            report("op-removed", player, reason);
        }
        if (creativeEnabled) {
            enforceCreative(player, reason);
        }
    }

    private void enforceCreative(Player player, String reason) {
        if (player.getGameMode() != GameMode.CREATIVE) return;
        if (creativeWhitelist.contains(player.getUniqueId())) return;
        player.setGameMode(creativeFallback);
        report("creative-removed", player, reason + " -> " + creativeFallback.name());
    }

    /**
     * Always logs to the console. Admin messages use the locale key "security." + key, with
     * player, uuid and reason placeholders.
     */
    private void report(String key, Player subject, String reason) {
        String console = "[Security] " + subject.getName() + " (" + subject.getUniqueId() + ") " + key + " reason=" + reason;
        plugin.consoleLog().low(console);
        if (!notifyAdmins) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!admin.hasPermission(notifyPermission)) continue;
            admin.sendMessage(locales.message(admin, "security." + key,
                    "player", subject.getName(), "uuid", subject.getUniqueId(), "reason", reason));
        }
    }

    private void reportOfflineOp(OfflinePlayer subject) {
        // An offline player's name can be null, and is shown as "unknown" in that case.
        String name = subject.getName() == null ? "unknown" : subject.getName();
        plugin.consoleLog().low("[Security] Removed unauthorized OP from " + name + " (" + subject.getUniqueId() + ").");
        if (!notifyAdmins) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (!admin.hasPermission(notifyPermission)) continue;
            admin.sendMessage(locales.message(admin, "security.op-removed-offline",
                    "player", name, "uuid", subject.getUniqueId()));
        }
    }
}
