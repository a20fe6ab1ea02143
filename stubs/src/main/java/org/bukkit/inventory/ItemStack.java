// Stand-in for the Paper API: a stack of one material with its meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    /** Null while the meta is blank. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (null for air): changes count only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : blankMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always returns true and takes any meta class, such as a SkullMeta on stone, where Paper
        // returns false for meta that does not fit the material.
        meta = itemMeta == null || itemMeta.equals(blankMeta()) ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Material key, amount and meta as bytes: equal stacks give equal bytes. */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("Cannot serialize an empty item stack");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The bytes are this stub's own DataOutputStream layout, not Paper's compressed NBT,
            // so they cannot be exchanged with a real server.
            out.writeUTF(type.getKey().toString());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) meta.writeTo(out);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            String key = in.readUTF();
            Material type = Material.matchMaterial(key);
            if (type == null) throw new IllegalArgumentException("Unknown material " + key);
            ItemStack stack = new ItemStack(type, in.readInt());
            if (in.readBoolean()) {
                stack.meta = stack.blankMeta();
                stack.meta.readFrom(in);
            }
            return stack;
        } catch (IOException broken) {
            throw new IllegalArgumentException("Not a serialized item stack", broken);
        }
    }

    private ItemMeta blankMeta() {
        // Only heads and bundles get their own meta class here, where Paper gives many materials
        // their own, such as PotionMeta for potions.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : type == Material.BUNDLE ? new BundleMeta() : new ItemMeta();
    }

    @Override
    public boolean equals(Object other) { return other instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", meta") + "}"; }
}
