// Stand-in for the Paper API: the meta of a player head.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    /**
     * Keeps only the owner's UUID, where Paper's skull meta stores the player's profile, name
     * included.
     */
    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        out.writeUTF(owner == null ? "" : owner.toString());
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        String id = in.readUTF();
        owner = id.isEmpty() ? null : UUID.fromString(id);
    }

    @Override
    public boolean equals(Object other) { return super.equals(other) && Objects.equals(((SkullMeta) other).owner, owner); }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(owner); }
}
