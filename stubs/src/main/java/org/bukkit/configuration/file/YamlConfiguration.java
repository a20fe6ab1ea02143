// Stand-in for the Paper API: YAML files through SnakeYAML; an ItemStack is stored as tagged base64 bytes (empty for air).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE = "==";
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override
    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            // Saving copies the defaults into this configuration's own values, so isSet is true
            // for them afterwards; Bukkit adds them only to the dumped text.
            for (String path : defaults.getKeys(true)) if (!defaults.isConfigurationSection(path) && !isSet(path)) set(path, defaults.get(path));
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        StringBuilder text = new StringBuilder();
        if (options.header != null) for (String line : options.header.split("\n")) text.append("# ").append(line).append('\n');
        if (!values.isEmpty()) text.append(new Yaml(dump).dump(toYaml(values)));
        return text.toString();
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            // Default LoaderOptions keep SnakeYAML's limits on aliases and input size, which
            // Bukkit raises to Integer.MAX_VALUE.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException broken) {
            throw new InvalidConfigurationException(broken.getMessage(), broken);
        }
        if (root != null && !(root instanceof Map<?, ?>)) throw new InvalidConfigurationException("The top level is not a map", null);
        values.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> values.put(String.valueOf(key), fromYaml(value)));
    }

    /** The file's values; an empty configuration when it is missing or unreadable (the latter is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // An absent file is an empty configuration.
        } catch (IOException | InvalidConfigurationException broken) {
            warn("Cannot load " + file + ": " + broken.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException broken) {
            warn("Cannot load configuration: " + broken.getMessage());
        }
        return config;
    }

    private static void warn(String message) {
        if (Bukkit.getServer() != null) Bukkit.getServer().print("[SEVERE] " + message);
        else System.err.println(message);
    }

    private static Object toYaml(Object value) {
        if (value instanceof ItemStack item) {
            Map<String, Object> tagged = new LinkedHashMap<>();
            tagged.put(TYPE, ItemStack.class.getName());
            boolean empty = item.getType().isAir() || item.getAmount() <= 0;
            tagged.put("bytes", empty ? "" : Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            return tagged;
        }
        if (value instanceof Enum<?> constant) return constant.name();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), toYaml(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) copy.add(toYaml(item));
            return copy;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (ItemStack.class.getName().equals(map.get(TYPE)) && map.get("bytes") instanceof String bytes) {
                return bytes.isEmpty() ? new ItemStack(Material.AIR, 0) : ItemStack.deserializeBytes(Base64.getDecoder().decode(bytes));
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), fromYaml(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list) copy.add(fromYaml(item));
            return copy;
        }
        return value;
    }
}
