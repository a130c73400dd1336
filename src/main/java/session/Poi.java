/*
 * Reads one POI from its JSON object into final fields, and offers the comparisons and the
 * listed-only filter that the guide list sorts and filters by.
 */
package session;

import org.json.JSONObject;

/**
 * A point of interest of a guide. order is its stop number along the route, km its distance
 * along the route, folder what the combos filter on.
 */
public class Poi {
    public final String name;
    public final double lat;
    public final double lon;
    public final int order;
    public final double km;
    public final String folder;
    public final String guide;
    public final int guideType;
    public final boolean listed;

    /**
     * Missing keys get defaults: empty strings, 0 for ints, NaN for lat and lon, 0 for km, and
     * true for listed.
     */
    public Poi(JSONObject json) {
        name = json.optString("name");
        lat = json.optDouble("lat");
        lon = json.optDouble("lon");
        order = json.optInt("order");
        km = json.optDouble("km", 0);
        folder = json.optString("folder");
        guide = json.optString("guide");
        guideType = json.optInt("guideType");
        listed = json.optBoolean("listed", true);
    }

    public String getName() {
        return name;
    }

    public boolean hasGuide() {
        return !guide.isEmpty();
    }

    public String getGuideName() {
        return guide;
    }

    public int getGuideType() {
        return guideType;
    }

    /**
     * Order 0 counts from the route's start, any other from its end.
     */
    public int compareByOrder(Poi r, int order) {
        int c = Integer.compare(this.order, r.order);
        return (order == 0) ? c : -c;
    }

    /**
     * Follows the same direction rule as compareByOrder; equal km compare as 0.
     */
    public int compareByDistance(Poi r, int order) {
        int c = Double.compare(km, r.km);
        return (order == 0) ? c : -c;
    }

    public static class Filter {
        private final boolean listedOnly;

        public Filter(boolean listedOnly) {
            this.listedOnly = listedOnly;
        }

        /**
         * Filter(false) accepts every POI, and Filter(true) accepts only those that are listed.
         */
        public boolean accept(Poi poi) {
            return !listedOnly || poi.listed;
        }
    }
}
