// Stand-in for the Paper API: item tags by namespaced key, kept in key order.
package org.bukkit.persistence;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public PersistentDataContainer() {
    }

    /** A container holding a copy of the given "namespace:key" to String or Integer values. */
    public PersistentDataContainer(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The tag " + key + " holds no " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), Objects.requireNonNull(value, "value"));
    }

    public void remove(NamespacedKey key) { values.remove(key.toString()); }

    /** Every tag, "namespace:key" to value, in key order. */
    public Map<String, Object> entries() { return Collections.unmodifiableMap(values); }

    @Override
    public boolean equals(Object other) { return other instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
