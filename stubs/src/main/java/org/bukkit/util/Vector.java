// Stand-in for the Paper API.
package org.bukkit.util;

public class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }
}
