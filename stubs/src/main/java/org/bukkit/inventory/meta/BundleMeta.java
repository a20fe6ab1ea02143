// Stand-in for the Paper API: the meta of a bundle and the stacks inside it.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Paper's BundleMeta also has addItem for putting in one stack; the stub has only setItems.
 */
public class BundleMeta extends ItemMeta {
    private List<ItemStack> items = new ArrayList<>();

    public boolean hasItems() { return !items.isEmpty(); }
    public List<ItemStack> getItems() { return items.stream().map(ItemStack::clone).toList(); }
    public void setItems(List<ItemStack> stacks) { items = new ArrayList<>(stacks == null ? List.of() : stacks.stream().map(ItemStack::clone).toList()); }

    @Override
    public BundleMeta clone() {
        BundleMeta copy = (BundleMeta) super.clone();
        copy.setItems(items);
        return copy;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(items.size());
        for (ItemStack item : items) {
            byte[] bytes = item.serializeAsBytes();
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        items = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) items.add(ItemStack.deserializeBytes(in.readNBytes(in.readInt())));
    }

    @Override
    public boolean equals(Object other) { return super.equals(other) && ((BundleMeta) other).items.equals(items); }

    @Override
    public int hashCode() { return 31 * super.hashCode() + items.hashCode(); }
}
