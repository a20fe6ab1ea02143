/*
 * Lists chunk offsets covering a square with side 2·radius+1: the center first, then each ring
 * outward, each ring scanned row by row from z = -ring and x left to right. A negative radius
 * yields only the center.
 */
package org.lordavo.antidupe.recovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans chunk offsets ring by ring around a center chunk, starting with the center itself.
 */
public final class ChunkAuditPlan {
    public record ChunkOffset(int x, int z) {
    }

    private ChunkAuditPlan() {
    }

    public static List<ChunkOffset> centeredSquare(int radius) {
        int safeRadius = Math.max(0, radius);
        List<ChunkOffset> offsets = new ArrayList<>();
        offsets.add(new ChunkOffset(0, 0));
        for (int ring = 1; ring <= safeRadius; ring++) {
            for (int z = -ring; z <= ring; z++) {
                for (int x = -ring; x <= ring; x++) {
                    // Keeping offsets whose larger axis distance equals the ring leaves only that
                    // ring's border, so radius 1 yields 9 offsets and radius 2 yields 25.
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                        offsets.add(new ChunkOffset(x, z));
                    }
                }
            }
        }
        return List.copyOf(offsets);
    }
}
