/*
 * Boots the anti-dupe plugin. It writes the default config and README, then opens the configured
 * database. Next it builds the services in dependency order, handing shared instances such as the
 * fingerprinter, unique-item service, rollbacks, ledger and locales to the audit service, scanner,
 * listeners and commands that need them. After every listener and command is registered, the
 * periodic audits, scanner, network, security and metrics are started. If the database cannot
 * start, the plugin disables itself before any service is created, so onDisable checks each field
 * for null before stopping it.
 */
package org.lordavo.antidupe;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.antidupe.audit.AuditService;
import org.lordavo.antidupe.command.AntiDupeCommand;
import org.lordavo.antidupe.command.DupeCommand;
import org.lordavo.antidupe.data.Database;
import org.lordavo.antidupe.discord.DiscordWebhookService;
import org.lordavo.antidupe.item.ItemFingerprinter;
import org.lordavo.antidupe.item.UniqueItemService;
import org.lordavo.antidupe.ledger.GlobalQuantityLedgerService;
import org.lordavo.antidupe.listener.AdvancedTransferProtectionListener;
import org.lordavo.antidupe.listener.ChunkScanListener;
import org.lordavo.antidupe.listener.InventoryProtectionListener;
import org.lordavo.antidupe.listener.ItemBoundaryListener;
import org.lordavo.antidupe.locale.LocaleManager;
import org.lordavo.antidupe.logging.ConsoleLogService;
import org.lordavo.antidupe.metrics.MetricsService;
import org.lordavo.antidupe.network.NetworkSupportService;
import org.lordavo.antidupe.recovery.CommandHistoryService;
import org.lordavo.antidupe.recovery.RecoveryService;
import org.lordavo.antidupe.rollback.InventoryRollbackService;
import org.lordavo.antidupe.scan.CrossInventoryScanner;
import org.lordavo.antidupe.scan.MovementStabilizationService;
import org.lordavo.antidupe.security.SecurityGuardService;
import org.lordavo.antidupe.whitelist.AdminWhitelist;

public final class AntiDupePlugin extends JavaPlugin {
    private Database database;
    private AuditService auditService;
    private CrossInventoryScanner scanner;
    private MovementStabilizationService stabilization;
    private AdminWhitelist whitelist;
    private LocaleManager locales;
    private RecoveryService recovery;
    private DiscordWebhookService discord;
    private ConsoleLogService consoleLog;
    private MetricsService metrics;
    private InventoryRollbackService rollbacks;
    private NetworkSupportService network;
    private SecurityGuardService security;
    private GlobalQuantityLedgerService globalLedger;
    private CommandHistoryService commandHistory;
    private UniqueItemService uniqueItems;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The README is copied only when absent, so edits to the installed copy survive restarts;
        // a missing bundled resource logs a warning instead of aborting startup.
        File installedReadme = new File(getDataFolder(), "README.md");
        if (!installedReadme.exists()) {
            try {
                saveResource("README.md", false);
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Bundled README.md resource is missing: " + exception.getMessage());
            }
        }
        // Created before the database step, so consoleLog() is non-null even when enabling stops
        // early.
        consoleLog = new ConsoleLogService(this);

        try {
            database = createDatabase();
            database.initialize();
        } catch (Exception exception) {
            getLogger().severe("Could not initialize Anti-Dupe database: " + exception.getMessage());
            // Disabling and returning here leaves every later field null, which is why onDisable
            // guards each call.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        whitelist = new AdminWhitelist(this);
        locales = new LocaleManager(this);
        // The unique-item service, audit service and scanner are all handed this same
        // fingerprinter instance.
        ItemFingerprinter fingerprinter = new ItemFingerprinter(this);
        uniqueItems = new UniqueItemService(this, database, fingerprinter);
        commandHistory = new CommandHistoryService(this);
        recovery = new RecoveryService(this, uniqueItems, commandHistory);
        discord = new DiscordWebhookService(this, locales);
        globalLedger = new GlobalQuantityLedgerService(this, database);
        rollbacks = new InventoryRollbackService(this, database);
        // The audit service takes most other services, so each of them must be built above this
        // line; the scanner below in turn needs the audit service.
        auditService = new AuditService(this, database, fingerprinter, uniqueItems, whitelist, recovery, locales, discord, rollbacks, globalLedger);
        stabilization = new MovementStabilizationService(this);
        scanner = new CrossInventoryScanner(this, auditService, fingerprinter, uniqueItems, whitelist, stabilization, globalLedger);
        network = new NetworkSupportService(this, database, rollbacks);
        security = new SecurityGuardService(this, locales);

        getServer().getPluginManager().registerEvents(new InventoryProtectionListener(this, auditService, uniqueItems, rollbacks), this);
        getServer().getPluginManager().registerEvents(new ItemBoundaryListener(auditService), this);
        getServer().getPluginManager().registerEvents(commandHistory, this);
        getServer().getPluginManager().registerEvents(new ChunkScanListener(this, scanner), this);
        getServer().getPluginManager().registerEvents(stabilization, this);
        // The exploit-fingerprint listener is owned by the audit service and registered through
        // its accessor.
        getServer().getPluginManager().registerEvents(auditService.exploitFingerprints(), this);
        getServer().getPluginManager().registerEvents(new AdvancedTransferProtectionListener(this, auditService, scanner, database, rollbacks), this);
        getServer().getPluginManager().registerEvents(network, this);
        getServer().getPluginManager().registerEvents(security, this);

        AntiDupeCommand command = new AntiDupeCommand(this, database, auditService, scanner, whitelist, recovery, locales, rollbacks, security);
        PluginCommand pluginCommand = getCommand("antidupe");
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // the executor is attached only when it is.
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }
        PluginCommand dupeCommand = getCommand("dupe");
        if (dupeCommand != null) dupeCommand.setExecutor(new DupeCommand(auditService, uniqueItems, locales));

        // Background work starts only after every listener and command above is registered.
        auditService.startPeriodicAudits();
        scanner.start();
        network.start();
        security.start();
        metrics = new MetricsService(this);
        metrics.start();
        consoleLog.low("Anti-Dupe enabled in " + auditService.mode() + " mode. Console verbosity="
                + consoleLog.verbosity().name().toLowerCase(Locale.ROOT) + ".");
    }

    @Override
    public void onDisable() {
        // Each service is stopped only if it was created; the database closes last, after the
        // scanner, audits, network, unique items and ledger that were given it are stopped.
        if (scanner != null) scanner.stop();
        if (auditService != null) auditService.stop();
        if (discord != null) discord.close();
        if (network != null) network.stop();
        if (security != null) security.stop();
        if (commandHistory != null) commandHistory.clear();
        if (uniqueItems != null) uniqueItems.stop();
        if (globalLedger != null) globalLedger.stop();
        if (database != null) database.close();
    }

    public ConsoleLogService consoleLog() { return consoleLog; }
    /**
     * Forces console warnings on, stores the level in lowercase, saves the file, then reloads the
     * console log so the new level applies at once.
     */
    public void setConsoleVerbosity(ConsoleLogService.Verbosity verbosity) {
        getConfig().set("warnings.console", true);
        getConfig().set("warnings.console-verbosity", verbosity.name().toLowerCase(Locale.ROOT));
        saveConfig();
        consoleLog.reload();
    }

    /**
     * reloadConfig must run first so each service's reload reads the new values; the scanner,
     * network and security are then started again to pick up changed settings.
     */
    public void reloadAntiDupeConfig() {
        reloadConfig();
        consoleLog.reload();
        whitelist.reload();
        locales.reload();
        uniqueItems.reload();
        commandHistory.reload();
        recovery.reload();
        discord.reload();
        auditService.reload();
        scanner.start();
        if (network != null) network.start();
        if (security != null) security.start();
    }

    private Database createDatabase() {
        // The type is matched case-insensitively against the backend names, and any unknown value
        // falls back to SQLITE.
        String type = getConfig().getString("database.type", "sqlite").toUpperCase(Locale.ROOT);
        Database.Backend backend;
        try {
            backend = Database.Backend.valueOf(type);
        } catch (IllegalArgumentException ignored) {
            backend = Database.Backend.SQLITE;
        }
        // The SQLite path is resolved for every backend and is also passed to the remote
        // constructor.
        Path sqlite = getDataFolder().toPath().resolve(getConfig().getString("database.sqlite.file", "anti-dupe.db"));
        if (backend == Database.Backend.SQLITE) return new Database(sqlite, getLogger());

        String host = getConfig().getString("database.remote.host", "127.0.0.1");
        // The default port depends on the backend: 5432 for PostgreSQL, 3306 otherwise.
        int port = getConfig().getInt("database.remote.port", backend == Database.Backend.POSTGRESQL ? 5432 : 3306);
        String db = getConfig().getString("database.remote.database", "antidupe");
        String params = getConfig().getString("database.remote.parameters", "");
        String scheme = backend == Database.Backend.POSTGRESQL ? "postgresql" : backend == Database.Backend.MARIADB ? "mariadb" : "mysql";
        String url = "jdbc:" + scheme + "://" + host + ":" + port + "/" + db + (params == null || params.isBlank() ? "" : "?" + params);
        return new Database(sqlite, getLogger(), backend, url,
                getConfig().getString("database.remote.username", "antidupe"),
                getConfig().getString("database.remote.password", "change-me"));
    }
}
