/*
 * Handles every /antidupe subcommand and its tab completion, first requiring the antidupe.admin
 * permission. onCommand lowercases the first argument, defaulting to "status" when none is given,
 * then either answers inline or hands the full args and label to a private handler. Those handlers
 * check a narrower permission of their own, so a sender needs both. Nearly all replies are locale
 * keys resolved per sender, with a few raw colored lines. The constructor builds and registers one
 * recovery GUI listener, and the recovery subcommand opens its menus through that same instance.
 */
package org.lordavo.antidupe.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.lordavo.antidupe.AntiDupePlugin;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.locale.LocaleManager;
import org.lordavo.antidupe.logging.ConsoleLogService;
import org.lordavo.antidupe.recovery.RecoveryGUIListener;
import org.lordavo.antidupe.recovery.RecoveryService;
import org.lordavo.antidupe.rollback.InventoryRollbackService;
import org.lordavo.antidupe.scan.CrossInventoryScanner;
import org.lordavo.antidupe.security.SecurityGuardService;
import org.lordavo.antidupe.whitelist.AdminWhitelist;

public final class AntiDupeCommand implements CommandExecutor, TabCompleter {
    private final AntiDupePlugin plugin;
    private final Database database;
    private final AuditService audits;
    private final CrossInventoryScanner scanner;
    private final AdminWhitelist whitelist;
    private final RecoveryService recovery;
    private final LocaleManager locales;
    private final InventoryRollbackService rollbacks;
    private final SecurityGuardService security;
    /**
     * Created in the constructor rather than passed in; the recovery subcommand opens its menus
     * through this instance.
     */
    private final RecoveryGUIListener recoveryGui;

    public AntiDupeCommand(AntiDupePlugin plugin, Database database, AuditService audits,
                           CrossInventoryScanner scanner, AdminWhitelist whitelist,
                           RecoveryService recovery, LocaleManager locales,
                           InventoryRollbackService rollbacks, SecurityGuardService security) {
        this.plugin       = plugin;
        this.database     = database;
        this.audits       = audits;
        this.scanner      = scanner;
        this.whitelist    = whitelist;
        this.recovery     = recovery;
        this.locales      = locales;
        this.rollbacks    = rollbacks;
        this.security     = security;
        this.recoveryGui  = new RecoveryGUIListener(plugin, recovery, locales);
        // Without this registration Bukkit would not deliver inventory events to the listener
        // whose menus handleRecovery opens.
        plugin.getServer().getPluginManager().registerEvents(recoveryGui, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("antidupe.admin")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return true;
        }

        // Locale.ROOT keeps matching independent of the server's default locale, so "SCAN" still
        // becomes "scan" under locales with special casing rules.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> sender.sendMessage(locales.message(sender, "status.line",
                    "mode", audits.mode(), "count", whitelist.entries().size()));
            case "reload" -> {
                plugin.reloadAntiDupeConfig();
                // The mode is read after the reload call, so the reply shows whatever the audit
                // service reports once the config has been reloaded.
                sender.sendMessage(locales.message(sender, "general.reloaded", "mode", audits.mode()));
            }
            case "audit" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(locales.message(sender, "general.players-only"));
                    return true;
                }
                // Covers only the sender's own inventory and ender chest, which is why a console
                // sender is refused above.
                audits.auditUniqueItems(player, List.of(player.getInventory(), player.getEnderChest()), "manual audit");
                sender.sendMessage(locales.message(sender, "audit.complete"));
            }
            case "scan" -> {
                // With no second argument the scope is "all", and each case accepts two spellings.
                String target = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "all";
                switch (target) {
                    case "players", "inventories" -> scanner.queueScan(CrossInventoryScanner.Scope.PLAYERS,
                            "manual player-inventory scan by " + sender.getName());
                    case "ender", "enderchests" -> scanner.queueScan(CrossInventoryScanner.Scope.ENDER_CHESTS,
                            "manual ender-chest scan by " + sender.getName());
                    case "containers", "loaded" -> scanner.queueScan(CrossInventoryScanner.Scope.LOADED_CONTAINERS,
                            "manual loaded-container scan by " + sender.getName());
                    case "chunk" -> {
                        if (!(sender instanceof Player player)) {
                            sender.sendMessage(locales.message(sender, "general.players-only"));
                            return true;
                        }
                        scanner.queueManualChunkScan(player.getChunk(), "manual current-chunk scan by " + sender.getName());
                        sender.sendMessage(locales.message(sender, "scan.chunk-started",
                                "world", player.getWorld().getName(),
                                "x", player.getChunk().getX(), "z", player.getChunk().getZ()));
                        // Returns early so the generic scan.started reply below is not sent as
                        // well.
                        return true;
                    }
                    default -> {
                        scanner.queueScan(CrossInventoryScanner.Scope.ALL, "manual deep scan by " + sender.getName());
                        // Any unrecognised word falls through to a full scan, and target is
                        // overwritten so the reply never echoes it. For example, "/antidupe scan
                        // foo" queues Scope.ALL and reports scope "all".
                        target = "all";
                    }
                }
                // The scans are only queued by this point, so this reply confirms the request, not
                // the results.
                sender.sendMessage(locales.message(sender, "scan.started", "scope", target));
            }
            case "verbosity" -> handleVerbosity(sender, args, label);
            case "whitelist" -> handleWhitelist(sender, args, label);
            // "quarantine" is accepted as an alias, but tab completion offers only "recovery".
            case "recovery", "quarantine" -> handleRecovery(sender, args, label);
            case "rollback" -> handleRollback(sender, args, label);
            case "opprot" -> handleSecurityProtection(sender, args, label, true);
            case "creativeprot" -> handleSecurityProtection(sender, args, label, false);
            default -> sender.sendMessage(locales.message(sender, "general.usage", "label", label));
        }
        return true;
    }

    private void handleVerbosity(CommandSender sender, String[] args, String label) {
        // With no level given, the current level and the usage are both shown and nothing changes.
        if (args.length < 2) {
            sender.sendMessage(locales.message(sender, "verbosity.current",
                    "level", plugin.consoleLog().verbosity().name().toLowerCase(Locale.ROOT)));
            sender.sendMessage(locales.message(sender, "verbosity.usage", "label", label));
            return;
        }
        String requested = args[1].toLowerCase(Locale.ROOT);
        // Input is checked against this list before parsing, so parse only ever sees these words.
        // Both "med" and "medium" are accepted, though tab completion offers only "med".
        if (!List.of("off", "low", "med", "medium", "high").contains(requested)) {
            sender.sendMessage(locales.message(sender, "verbosity.usage", "label", label));
            return;
        }
        ConsoleLogService.Verbosity level = ConsoleLogService.Verbosity.parse(requested);
        plugin.setConsoleVerbosity(level);
        // The reply uses the parsed enum name, not the typed word, so "med" and "medium" report
        // the same level.
        sender.sendMessage(locales.message(sender, "verbosity.changed", "level", level.name().toLowerCase(Locale.ROOT)));
    }

    private void handleWhitelist(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("antidupe.whitelist")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return;
        }
        // A bare "/antidupe whitelist" behaves like "list".
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            sender.sendMessage(locales.message(sender, "whitelist.header", "count", whitelist.entries().size()));
            if (whitelist.entries().isEmpty()) {
                sender.sendMessage(locales.message(sender, "whitelist.empty"));
            } else {
                // List lines are raw gray text rather than locale messages.
                whitelist.entries().forEach(entry -> sender.sendMessage(ChatColor.GRAY + "- " + entry));
            }
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // Every action other than list needs a target in the third argument; an unknown action
        // with a target reaches the default case instead.
        if (args.length < 3) {
            sender.sendMessage(locales.message(sender, "whitelist.usage", "label", label));
            return;
        }
        String target = args[2];
        switch (action) {
            case "add" -> sender.sendMessage(locales.message(sender,
                    whitelist.add(target) ? "whitelist.added" : "whitelist.already", "target", target));
            case "remove" -> sender.sendMessage(locales.message(sender,
                    whitelist.remove(target) ? "whitelist.removed" : "whitelist.not-found", "target", target));
            case "check", "status" -> sender.sendMessage(locales.message(sender,
                    whitelist.containsInput(target) ? "whitelist.is-listed" : "whitelist.not-listed",
                    "target", target));
            default -> sender.sendMessage(locales.message(sender, "whitelist.usage", "label", label));
        }
    }

    private void handleRecovery(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("antidupe.recovery")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return;
        }

        // Players only, because every recovery action except restore opens an inventory menu for
        // the sender.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(locales.message(sender, "general.players-only"));
            return;
        }

        String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list") || action.equals("recent") || action.equals("player")) {
            // The name filter applies only to the "player" action given a third argument; list,
            // recent and a bare "player" open the unfiltered list.
            String playerFilter = action.equals("player") && args.length >= 3 ? args[2] : null;
            recoveryGui.openPlayerList(player, playerFilter);
            return;
        }

        if (action.equals("profile")) {
            if (args.length < 3) {
                // A hard-coded English usage line, not a locale key.
                sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " recovery profile <player|uuid>");
                return;
            }
            recoveryGui.openProfile(player, args[2]);
            return;
        }

        if (action.equals("restore")) {
            if (args.length < 3) {
                sender.sendMessage(locales.message(sender, "recovery.usage", "label", label));
                return;
            }
            long id;
            try {
                id = Long.parseLong(args[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(locales.message(sender, "recovery.invalid-id"));
                return;
            }
            // The optional fourth argument is passed to restore unchanged; without it the target
            // is null.
            String target = args.length >= 4 ? args[3] : null;
            RecoveryService.RestoreResult result = recovery.restore(id, target, sender.getName());
            if (result.success()) {
                sender.sendMessage(locales.message(sender, "recovery.restore-success",
                        "id", id, "player", result.message()));
            } else {
                // On failure the message becomes the suffix of the locale key, so every failure
                // message RecoveryService returns must match an existing "recovery.restore-…" key.
                sender.sendMessage(locales.message(sender, "recovery.restore-" + result.message(), "id", id));
            }
            return;
        }

        sender.sendMessage(locales.message(sender, "recovery.usage", "label", label));
    }

    private void handleRollback(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("antidupe.rollback")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return;
        }
        // Rollback does not require a player sender for list or restore, so the console can use
        // them.
        String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
        if (action.equals("list")) {
            UUID filter = null;
            if (args.length >= 3) {
                Player p = Bukkit.getPlayerExact(args[2]);
                // The filter is resolved from an online player's exact name first, then as a UUID
                // string. Anything else leaves it null, so an offline player's name lists recent
                // snapshots for everyone instead of failing.
                if (p != null) filter = p.getUniqueId();
                else try { filter = UUID.fromString(args[2]); } catch (IllegalArgumentException ignored) {}
            }
            // At most ten rows are requested.
            List<Database.SnapshotRecord> rows = rollbacks.recent(filter, 10);
            sender.sendMessage(locales.message(sender, "rollback.header"));
            if (rows.isEmpty()) sender.sendMessage(locales.message(sender, "rollback.empty"));
            for (Database.SnapshotRecord row : rows) {
                sender.sendMessage(locales.message(sender, "rollback.row",
                        "id", row.id(), "player", row.playerName(), "time", row.createdAt(),
                        "reason", row.reason(), "status", row.restored()
                                ? locales.message(sender, "rollback.restored-tag") : ""));
            }
            return;
        }
        if (action.equals("snapshot")) {
            if (!(sender instanceof Player player)) { sender.sendMessage(locales.message(sender, "general.players-only")); return; }
            long id = rollbacks.capture(player, "manual snapshot by " + sender.getName(), true);
            // A negative id is treated as a failed capture and selects the failure message; the id
            // is passed to both keys.
            sender.sendMessage(locales.message(sender, id >= 0 ? "rollback.created" : "rollback.create-failed", "id", id));
            return;
        }
        // "restore" without an id falls through to the usage message at the end.
        if (action.equals("restore") && args.length >= 3) {
            long id;
            try { id = Long.parseLong(args[2]); }
            catch (NumberFormatException exception) { sender.sendMessage(locales.message(sender, "rollback.invalid-id")); return; }
            // An explicit name is resolved only among online players and yields null if that
            // player is offline. Without a name, a player sender restores to themselves and the
            // console passes null.
            Player target = args.length >= 4 ? Bukkit.getPlayerExact(args[3]) : sender instanceof Player p ? p : null;
            InventoryRollbackService.RestoreResult result = rollbacks.restore(id, target, sender.getName());
            sender.sendMessage(result.success()
                    ? locales.message(sender, "rollback.restore-success", "id", id, "player", result.message())
                    : locales.message(sender, "rollback.restore-failed", "reason", result.message()));
            return;
        }
        sender.sendMessage(locales.message(sender, "rollback.usage", "label", label));
    }

    /**
     * Shared by opprot and creativeprot; opProtection chooses the OP or the creative set and the
     * labels in the replies.
     */
    private void handleSecurityProtection(CommandSender sender, String[] args, String label, boolean opProtection) {
        if (!sender.hasPermission("antidupe.security")) {
            sender.sendMessage(locales.message(sender, "general.no-permission"));
            return;
        }

        String commandName = opProtection ? "opprot" : "creativeprot";
        // The default action is "list", matching the other handlers.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        if (action.equals("list")) {
            Set<UUID> entries = opProtection ? security.opWhitelist() : security.creativeWhitelist();
            sender.sendMessage(locales.message(sender, "security.command-list-header",
                    "type", opProtection ? "OP" : "Creative", "count", entries.size()));
            if (entries.isEmpty()) {
                sender.sendMessage(locales.message(sender, "security.command-list-empty"));
                return;
            }
            entries.stream()
                    .sorted()
                    .forEach(uuid -> {
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                        String name = offline.getName() == null ? "unknown" : offline.getName();
                        sender.sendMessage(ChatColor.GRAY + "- " + name + " (" + uuid + ")");
                    });
            return;
        }

        // An unknown action and a missing target both get the same usage line, which names the
        // subcommand via commandName.
        if (!action.equals("add") && !action.equals("remove")) {
            sender.sendMessage(locales.message(sender, "security.command-usage",
                    "label", label, "command", commandName));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(locales.message(sender, "security.command-usage",
                    "label", label, "command", commandName));
            return;
        }

        // A null result means the argument matched neither a UUID nor any known player name.
        ResolvedPlayer target = resolvePlayer(args[2]);
        if (target == null) {
            sender.sendMessage(locales.message(sender, "security.command-player-not-found", "target", args[2]));
            return;
        }

        boolean changed;
        if (opProtection) {
            // The add and remove calls return whether the set changed, which chooses between the
            // "done" and the "already so" replies below.
            changed = action.equals("add") ? security.addOpAllowed(target.uuid()) : security.removeOpAllowed(target.uuid());
        } else {
            changed = action.equals("add") ? security.addCreativeAllowed(target.uuid()) : security.removeCreativeAllowed(target.uuid());
        }

        String key;
        if (action.equals("add")) {
            key = changed ? "security.command-added" : "security.command-already-listed";
        } else {
            key = changed ? "security.command-removed" : "security.command-not-listed";
        }
        sender.sendMessage(locales.message(sender, key,
                "player", target.name(), "uuid", target.uuid(), "type", opProtection ? "OP" : "Creative"));
    }

    /**
     * Tries three forms in order: a UUID string, then an online player with that exact name, then
     * a case-insensitive match against every offline player. It returns null when none matches.
     */
    private ResolvedPlayer resolvePlayer(String input) {
        if (input == null || input.isBlank()) return null;
        try {
            // A UUID parses even for a player the server has never seen. The trimmed input then
            // serves as the name, so such a UUID can still be added.
            UUID uuid = UUID.fromString(input.trim());
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String name = offline.getName() == null ? input.trim() : offline.getName();
            return new ResolvedPlayer(name, uuid);
        } catch (IllegalArgumentException ignored) {
            // Name resolution below.
        }

        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return new ResolvedPlayer(online.getName(), online.getUniqueId());
        }

        // The slowest path, walking all offline players, so it runs only after both faster lookups
        // have failed.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String name = offline.getName();
            if (name != null && name.equalsIgnoreCase(input)) {
                return new ResolvedPlayer(name, offline.getUniqueId());
            }
        }
        return null;
    }

    /**
     * Suggests current entries for "remove". A UUID string stands in when no name is known, and
     * resolvePlayer accepts that same string back as a UUID.
     */
    private List<String> protectedPlayers(boolean opProtection, String input) {
        List<String> values = new ArrayList<>();
        Set<UUID> entries = opProtection ? security.opWhitelist() : security.creativeWhitelist();
        for (UUID uuid : entries) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            String name = offline.getName();
            values.add(name == null ? uuid.toString() : name);
        }
        return filter(values.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList(), input);
    }

    private record ResolvedPlayer(String name, UUID uuid) {
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns an empty list rather than null, so Bukkit adds no default player-name
        // suggestions for senders without the permission.
        if (!sender.hasPermission("antidupe.admin")) return List.of();
        if (args.length == 1) {
            // Omits the "quarantine" alias even though onCommand accepts it.
            return filter(List.of("status", "audit", "scan", "verbosity", "whitelist", "recovery", "rollback", "opprot", "creativeprot", "reload"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("verbosity")) {
            return filter(List.of("off", "low", "med", "high"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("scan")) {
            return filter(List.of("all", "players", "ender", "containers", "chunk"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            return filter(List.of("add", "remove", "check", "list"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("recovery")) {
            return filter(List.of("list", "player", "profile", "restore"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("rollback")) {
            return filter(List.of("list", "snapshot", "restore"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("opprot")) {
            return filter(List.of("add", "remove", "list"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("creativeprot")) {
            return filter(List.of("add", "remove", "list"), args[1]);
        }
        // Suggests names for the third argument of any whitelist action, including "list", which
        // ignores it.
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            return playerAndWhitelist(args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("opprot") && args[1].equalsIgnoreCase("add")) {
            return onlinePlayers(args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("opprot") && args[1].equalsIgnoreCase("remove")) {
            return protectedPlayers(true, args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("creativeprot") && args[1].equalsIgnoreCase("add")) {
            return onlinePlayers(args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("creativeprot") && args[1].equalsIgnoreCase("remove")) {
            return protectedPlayers(false, args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("recovery") && args[1].equalsIgnoreCase("player")) {
            return onlinePlayers(args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("recovery") && args[1].equalsIgnoreCase("profile")) {
            return investigationProfiles(args[2]);
        }
        // The fourth argument of "recovery restore" is the optional target player passed to
        // RecoveryService.restore.
        if (args.length == 4 && args[0].equalsIgnoreCase("recovery") && args[1].equalsIgnoreCase("restore")) {
            return onlinePlayers(args[3]);
        }
        return List.of();
    }

    /**
     * Joins online names with whitelist entries, removes duplicates so a listed online player
     * appears once, and sorts case-insensitively.
     */
    private List<String> playerAndWhitelist(String input) {
        List<String> names = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
        names.addAll(whitelist.entries());
        return filter(names.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList(), input);
    }

    private List<String> onlinePlayers(String input) {
        return filter(Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList(), input);
    }

    /**
     * Takes names from the recovery service's profiles, which can include players who are not
     * online.
     */
    private List<String> investigationProfiles(String input) {
        return filter(recovery.profiles().stream()
                .map(RecoveryService.RecoveryPlayer::name)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList(), input);
    }

    /**
     * Case-insensitive prefix match that keeps the given order; empty input matches every choice.
     */
    private List<String> filter(List<String> choices, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        return choices.stream()
                .filter(choice -> choice.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }
}
