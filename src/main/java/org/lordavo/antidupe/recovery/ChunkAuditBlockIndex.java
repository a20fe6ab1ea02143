/*
 * Maps a flat index over a vertical block range onto chunk-local coordinates, and blockCount gives
 * how many such indexes exist.
 */
package org.lordavo.antidupe.recovery;

/**
 * Converts linear block indexes into Minecraft coordinates for one chunk section range.
 */
final class ChunkAuditBlockIndex {
    private ChunkAuditBlockIndex() {
    }

    static int blockCount(int minimumY, int maximumY) {
        return Math.max(0, maximumY - minimumY) * 16 * 16;
    }

    static Coordinate coordinate(int index, int minimumY) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        // Bits 0-3 give x, bits 4-7 give z and the rest give the y offset, so index 291 gives x 3,
        // z 2, y minimumY + 1.
        return new Coordinate(index & 15, minimumY + (index >>> 8), (index >>> 4) & 15);
    }

    record Coordinate(int localX, int y, int localZ) {
    }
}
