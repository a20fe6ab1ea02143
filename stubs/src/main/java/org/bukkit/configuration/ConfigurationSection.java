// Stand-in for the Paper API: a tree of values addressed by dotted paths ("a.b.c").
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A concrete class over nested maps, where Bukkit declares an interface implemented by
 * MemorySection; the path separator here is always a dot, not one set through the root's options.
 */
public class ConfigurationSection {
    /** Nested maps are sections; other values are leaves. */
    protected final Map<String, Object> values;
    protected ConfigurationSection defaults;

    public ConfigurationSection() {
        this(new LinkedHashMap<>());
    }

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** Where a path is unset, get(path) and the one-argument getters fall back to these. */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    public Object get(String path) {
        Object value = get(path, null);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object fallback) {
        Object current = values;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map<?, ?> map)) return fallback;
            current = map.get(part);
        }
        if (current == null) return fallback;
        // Each call wraps the stored map in a new section with no defaults, so its one-argument
        // getters never fall back, unlike Bukkit's child sections, which use the root's defaults
        // at the same path.
        return current instanceof Map<?, ?> ? new ConfigurationSection(section(current)) : current;
    }

    /** Sets a value; null removes the path, a map or section becomes a section. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> map = values;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map<?, ?>)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = section(next);
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], copyMaps(value));
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path, null) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    /** Keys of this section; deep also gives every nested path. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(values, "", deep, keys);
        return keys;
    }

    public String getString(String path) { return string(get(path), null); }
    public String getString(String path, String fallback) { return string(get(path, null), fallback); }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int fallback) { return get(path, null) instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String path, long fallback) { return get(path, null) instanceof Number n ? n.longValue() : fallback; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String path, double fallback) { return get(path, null) instanceof Number n ? n.doubleValue() : fallback; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean fallback) { return get(path, null) instanceof Boolean b ? b : fallback; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack item ? item : null; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) if (item != null && !(item instanceof Map<?, ?>) && !(item instanceof List<?>)) result.add(item.toString());
        }
        return result;
    }

    /**
     * Only strings of plain digits, after trimming, are parsed here; Bukkit tries Integer.valueOf
     * on any string and also takes a Character as its char code.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number n) result.add(n.intValue());
                else if (item instanceof String s && s.trim().matches("-?\\d+")) result.add(Integer.parseInt(s.trim()));
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item instanceof Map<?, ?> map) result.add(map);
        return result;
    }

    private static String string(Object value, String fallback) {
        return value == null || value instanceof ConfigurationSection || value instanceof List<?> ? fallback : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object map) { return (Map<String, Object>) map; }

    private static Object copyMaps(Object value) {
        if (value instanceof ConfigurationSection section) return copyMaps(section.values);
        if (!(value instanceof Map<?, ?> map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(String.valueOf(k), copyMaps(v)));
        return copy;
    }

    private static void collect(Map<String, Object> map, String prefix, boolean deep, Set<String> keys) {
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?>) collect(section(value), prefix + key + ".", true, keys);
        });
    }
}
