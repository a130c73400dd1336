/*
 * An immutable coordinate pair, with longitude in x and latitude in y, in degrees.
 */
package geometry;

/**
 * A map point: x is the longitude, y the latitude.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
