/*
 * An immutable pair of latitude and longitude.
 */
package location;

/**
 * Where a guide lies.
 */
public class GeoFix {
    public final double lat;
    public final double lon;

    public GeoFix(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
