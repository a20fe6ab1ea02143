// Stand-in for the Paper API: a world holding its placed blocks, chunks and dropped items.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * The range is -64 to 320 for every world, where Paper takes the height range from the world's
     * dimension.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.isLoaded();
    }

    /** The chunk, loaded if it was not (no event: the host fires ChunkLoadEvent where a load happens). */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
        chunk.setLoaded(true);
        return chunk;
    }

    public boolean unloadChunk(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk != null) chunk.setLoaded(false);
        return chunk != null;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** The placed block at x, y, z, or null for air. */
    public BlockState getBlockState(int x, int y, int z) { return blocks.get(blockKey(x, y, z)); }

    /** Places the state's block, replacing what was there. */
    public void setBlockState(BlockState state) { blocks.put(blockKey(state.getX(), state.getY(), state.getZ()), state); }

    public void removeBlockState(int x, int y, int z) { blocks.remove(blockKey(x, y, z)); }

    List<BlockState> blocksIn(int chunkX, int chunkZ) {
        List<BlockState> result = new ArrayList<>();
        for (BlockState state : blocks.values()) {
            if (state.getX() >> 4 == chunkX && state.getZ() >> 4 == chunkZ) result.add(state);
        }
        return result;
    }

    /** Dropped items lying in this world. */
    public List<Entity> getEntities() { return List.copyOf(entities); }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    /**
     * Places the item exactly at the location, where Paper's dropItemNaturally adds a small random
     * offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(UUID.randomUUID(), location, item.clone());
        entities.add(dropped);
        return dropped;
    }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    private static long blockKey(int x, int y, int z) {
        return ((x & 0x3ffffffL) << 38) | ((z & 0x3ffffffL) << 12) | (y & 0xfffL);
    }
}
