// Stand-in for the Paper API: a plugin.yml (name, version, main, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /**
     * Reads only name, version, main, commands and permissions, and a missing field or a non-map
     * file throws IllegalArgumentException, where Bukkit throws InvalidDescriptionException and
     * reads many more fields.
     */
    public PluginDescriptionFile(InputStream yaml) {
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml) instanceof Map<?, ?> root)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        name = required(root, "name");
        version = required(root, "version");
        main = required(root, "main");
        commands = sections(root.get("commands"));
        permissions = sections(root.get("permissions"));
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    /** Command name to its plugin.yml entries (usage, aliases ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Permission name to its plugin.yml entries (default ...). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }

    private static String required(Map<?, ?> root, String key) {
        Object value = root.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return value.toString();
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, entry) -> {
                Map<String, Object> fields = new LinkedHashMap<>();
                if (entry instanceof Map<?, ?> entries) entries.forEach((k, v) -> fields.put(String.valueOf(k), v));
                result.put(String.valueOf(key), fields);
            });
        }
        return result;
    }
}
