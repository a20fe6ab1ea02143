// Stand-in for the Paper API: one plug-in's class loader; it defines the classes of its own jar itself.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private volatile JavaPlugin plugin;

    public PluginClassLoader(File jar, PluginDescriptionFile description, File dataFolder, ClassLoader parent) throws IOException {
        super(new URL[]{jar.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
    }

    PluginDescriptionFile getDescription() { return description; }
    File getDataFolder() { return dataFolder; }
    JavaPlugin getPlugin() { return plugin; }
    void setPlugin(JavaPlugin plugin) { this.plugin = plugin; }

    /** Loads and creates the plug-in's main class. */
    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new IllegalArgumentException(main + " does not extend JavaPlugin");
        return (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    /** Classes in the jar come from this loader, even when the parent can see them too; the rest from the parent. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && findResource(name.replace('.', '/') + ".class") != null) loaded = findClass(name);
            if (loaded == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
