// Stand-in for the Paper API: a 16x16 column of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private volatile boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }

    void setLoaded(boolean loaded) { this.loaded = loaded; }

    /** The container blocks of this chunk. */
    public BlockState[] getTileEntities() {
        // Only Container states are kept here, where Paper's getTileEntities returns every tile
        // entity, signs and banners included.
        return world.blocksIn(x, z).stream().filter(s -> s instanceof Container).toArray(BlockState[]::new);
    }

    /** Players and dropped items in this chunk. */
    public Entity[] getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Player player : world.getPlayers()) if (inside(player)) result.add(player);
        for (Entity entity : world.getEntities()) if (inside(entity)) result.add(entity);
        return result.toArray(new Entity[0]);
    }

    public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean temperature) {
        Map<Long, Material> types = new HashMap<>();
        for (BlockState state : world.blocksIn(x, z)) {
            types.put(ChunkSnapshot.key(state.getX() & 15, state.getY(), state.getZ() & 15), state.getType());
        }
        return new ChunkSnapshot(types);
    }

    private boolean inside(Entity entity) {
        return entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z;
    }
}
