/*
 * Computes a SHA-256 fingerprint of a player's storage slots, armor, off-hand item and ender
 * chest, and returns it as URL-safe Base64 without padding. The four groups are fed in a fixed
 * order. Each group starts with its length, then every slot adds its index and either a zero
 * length (empty) or the item's serialized bytes prefixed by their length. The same items in
 * different slots therefore produce different input.
 */
package org.lordavo.antidupe.network;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class NetworkInventoryDigest {

    private NetworkInventoryDigest() {
    }

    public static String digest(Player player) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            update(digest, player.getInventory().getStorageContents());
            update(digest, player.getInventory().getArmorContents());
            // The single off-hand item is wrapped in a one-element array so it gets the same
            // length and index framing as the other groups.
            update(digest, new ItemStack[]{player.getInventory().getItemInOffHand()});
            update(digest, player.getEnderChest().getContents());

            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException("Could not hash network inventory", e);
        }
    }

    private static void update(MessageDigest digest, ItemStack[] items) {
        digest.update(intBytes(items.length));
        for (int idx = 0; idx < items.length; idx++) {
            digest.update(intBytes(idx));
            ItemStack it = items[idx];
            // Null and air slots are hashed identically, as a zero length with no payload.
            if (it == null || it.getType().isAir()) {
                digest.update(intBytes(0));
                continue;
            }
            byte[] bytes = it.serializeAsBytes();
            // The length prefix keeps item boundaries unambiguous when one item's bytes are
            // followed by the next slot's index.
            digest.update(intBytes(bytes.length));
            digest.update(bytes);
        }
    }

    private static byte[] intBytes(int value) {
        // ByteBuffer writes big-endian by default, so 1 becomes the bytes 00 00 00 01.
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }
}
