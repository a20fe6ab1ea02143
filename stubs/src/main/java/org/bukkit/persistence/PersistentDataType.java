// Stand-in for the Paper API: the value types a PersistentDataContainer stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);

    Class<C> getComplexType();

    record Simple<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
