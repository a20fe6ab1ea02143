// Stand-in for the Paper API: the block types of a chunk at one moment.
package org.bukkit;

import java.util.Map;

public class ChunkSnapshot {
    private final Map<Long, Material> types;

    ChunkSnapshot(Map<Long, Material> types) {
        this.types = types;
    }

    /** x and z are 0-15 within the chunk; y is the world height. */
    public Material getBlockType(int x, int y, int z) { return types.getOrDefault(key(x, y, z), Material.AIR); }

    static long key(int x, int y, int z) { return ((long) y << 8) | (x << 4) | z; }
}
