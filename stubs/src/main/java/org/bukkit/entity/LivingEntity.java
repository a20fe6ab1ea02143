// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    protected LivingEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
    }
}
