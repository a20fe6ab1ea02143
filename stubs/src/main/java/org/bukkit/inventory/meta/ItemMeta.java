// Stand-in for the Paper API: an item's display name, lore and tags; every copy is independent.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface with much more, such as enchantments and custom model data;
 * this stub keeps only display name, lore and tags.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = getLore();
            copy.data = new PersistentDataContainer(data.entries());
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Writes the meta in a fixed order, tags sorted by key: the base of ItemStack.serializeAsBytes. */
    public void writeTo(DataOutputStream out) throws IOException {
        // writeTo and readFrom exist only in this stub; Paper's ItemMeta has neither.
        out.writeBoolean(displayName != null);
        if (displayName != null) out.writeUTF(displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (String line : lore) out.writeUTF(line);
        out.writeInt(data.entries().size());
        for (Map.Entry<String, Object> tag : data.entries().entrySet()) {
            out.writeUTF(tag.getKey());
            // Only Integer tags keep their type: any other value is written with toString and read
            // back as a String, whereas Paper's container keeps typed values.
            if (tag.getValue() instanceof Integer number) {
                out.writeByte(1);
                out.writeInt(number);
            } else {
                out.writeByte(0);
                out.writeUTF(tag.getValue().toString());
            }
        }
    }

    /** Reads what writeTo wrote. */
    public void readFrom(DataInputStream in) throws IOException {
        displayName = in.readBoolean() ? in.readUTF() : null;
        int lines = in.readInt();
        lore = lines < 0 ? null : new ArrayList<>();
        for (int i = 0; i < lines; i++) lore.add(in.readUTF());
        Map<String, Object> tags = new LinkedHashMap<>();
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            tags.put(key, in.readByte() == 1 ? (Object) in.readInt() : in.readUTF());
        }
        data = new PersistentDataContainer(tags);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(((ItemMeta) other).displayName, displayName)
                && Objects.equals(((ItemMeta) other).lore, lore) && ((ItemMeta) other).data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, data); }
}
