// Stand-in for the Paper API: something with an identity and a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private final EntityType type;
    private volatile Location location;

    protected Entity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public Chunk getChunk() { return getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    /** Moves the entity; fires no event. */
    public boolean teleport(Location to) {
        location = to;
        return true;
    }
}
