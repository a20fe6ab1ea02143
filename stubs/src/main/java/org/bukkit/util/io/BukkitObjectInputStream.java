// Stand-in for the Paper API: reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object object) {
        // Only ItemStacks are rebuilt, where Bukkit's stream rebuilds any
        // ConfigurationSerializable object.
        if (!(object instanceof SerializedItem item)) return object;
        return item.bytes().length == 0 ? new ItemStack(Material.AIR, 0) : ItemStack.deserializeBytes(item.bytes());
    }
}
