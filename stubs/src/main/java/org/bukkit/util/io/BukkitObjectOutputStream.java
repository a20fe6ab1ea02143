// Stand-in for the Paper API: an object stream that also writes ItemStacks (alone, in arrays, null slots too).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object object) {
        if (!(object instanceof ItemStack item)) return object;
        return new SerializedItem(item.getType().isAir() || item.getAmount() <= 0 ? new byte[0] : item.serializeAsBytes());
    }
}
