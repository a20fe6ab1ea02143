// Stand-in for the Paper API: the base of a plug-in's main class, created by its PluginClassLoader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private volatile FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException(getClass() + " must be loaded by a PluginClassLoader");
        }
        loader = pluginLoader;
        description = pluginLoader.getDescription();
        dataFolder = pluginLoader.getDataFolder();
        configFile = new File(dataFolder, "config.yml");
        logger = pluginLogger(description.getName());
        pluginLoader.setPlugin(this);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Sets the flag, then runs onEnable or onDisable. */
    public final void setEnabled(boolean enable) {
        // The method is public here, where Bukkit's setEnabled is protected; this PluginManager
        // calls it directly.
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    public final PluginMeta getPluginMeta() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return Bukkit.getServer(); }

    /** The plugin.yml command of this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(getName() + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
            // The defaults are optional.
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + configFile, failure);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the jar into the data folder; throws IllegalArgumentException when the jar lacks it. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("No resource path given");
        String name = path.replace('\\', '/');
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The jar of " + getName() + " has no resource " + name);
            if (target.exists() && !replace) {
                logger.warning("Not saving " + name + ": " + target + " already exists");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not save " + name + " to " + target, failure);
        }
    }

    /** A file of this plug-in's own jar, or null. */
    public InputStream getResource(String path) {
        URL url = loader.findResource(path);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException failure) {
            return null;
        }
    }

    /** The plug-in whose class loader defined the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        // Both failures throw IllegalArgumentException here, where Bukkit throws
        // IllegalStateException when the loader has no plug-in set yet.
        if (type.getClassLoader() instanceof PluginClassLoader pluginLoader && pluginLoader.getPlugin() != null) {
            return pluginLoader.getPlugin();
        }
        throw new IllegalArgumentException(type + " does not come from a plug-in");
    }

    /** Log records print as "[LEVEL] [Name] message"; a stack trace goes to standard error. */
    private static Logger pluginLogger(String name) {
        // Prints each record itself, with the stack trace on standard error, where Bukkit's
        // PluginLogger prefixes the name and passes records on to the server's logger.
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String prefix = "[" + record.getLevel().getName() + "] [" + name + "] ";
                print(prefix + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    print(prefix + record.getThrown());
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    System.err.print(trace);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    private static void print(String line) {
        Server server = Bukkit.getServer();
        if (server != null) server.print(line);
        else System.out.println(line);
    }
}
