/*
 * Measures the distance in miles from a point to a GeoJSON Polygon or MultiPolygon geometry. It
 * returns 0 when the point lies inside a polygon's outer ring, and positive infinity for a null
 * geometry, missing coordinates or any other geometry type. distanceToGeometry dispatches on the
 * type. polygonDistance first runs a ray-casting containment test on the outer ring only, then
 * takes the minimum edge distance over every ring. segmentMiles measures each edge on a flat plane
 * centred on the query point.
 */
package app.tordetra;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeoMath {
    /**
     * Mean Earth radius in miles; radians multiplied by it give arc length in miles.
     */
    private static final double EARTH_MI = 3958.8;

    private GeoMath() {
    }

    static double distanceToGeometry(
        double lat,
        double lon,
        JSONObject geometry
    ) {
        if (geometry == null) {
            return Double.POSITIVE_INFINITY;
        }

        String type = geometry.optString("type");
        JSONArray coords = geometry.optJSONArray("coordinates");
        if (coords == null) {
            return Double.POSITIVE_INFINITY;
        }

        if ("Polygon".equals(type)) {
            return polygonDistance(lat, lon, coords);
        }

        if ("MultiPolygon".equals(type)) {
            // MultiPolygon coordinates are an array of polygons, each an array of rings; the
            // nearest polygon wins, and an empty array leaves infinity.
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < coords.length(); i++) {
                JSONArray polygon = coords.optJSONArray(i);
                if (polygon != null) {
                    best = Math.min(best, polygonDistance(lat, lon, polygon));
                }
            }
            return best;
        }

        return Double.POSITIVE_INFINITY;
    }

    private static double polygonDistance(
        double lat,
        double lon,
        JSONArray rings
    ) {
        JSONArray outer = rings.optJSONArray(0);
        if (outer == null) {
            return Double.POSITIVE_INFINITY;
        }

        // GeoJSON positions are [lon, lat], so longitude is passed as x and latitude as y.
        if (ringContains(lon, lat, outer)) {
            return 0;
        }

        double best = Double.POSITIVE_INFINITY;
        // Starting at index 0 includes the outer ring's edges along with every hole's.
        for (int i = 0; i < rings.length(); i++) {
            JSONArray ring = rings.optJSONArray(i);
            if (ring != null) {
                best = Math.min(best, ringDistance(lat, lon, ring));
            }
        }
        return best;
    }

    // Ray-casting point-in-polygon test on [lon, lat] pairs.
    private static boolean ringContains(
        double x,
        double y,
        JSONArray ring
    ) {
        boolean inside = false;
        int count = ring.length();

        // j trails i by one and starts at the last vertex, so the closing edge from the last
        // vertex to the first is also tested.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            JSONArray a = ring.optJSONArray(i);
            JSONArray b = ring.optJSONArray(j);
            if (a == null || b == null) {
                continue;
            }

            double ax = a.optDouble(0);
            double ay = a.optDouble(1);
            double bx = b.optDouble(0);
            double by = b.optDouble(1);

            // The first test keeps only edges that straddle the horizontal line through y, which
            // also excludes horizontal edges and so avoids dividing by zero in by - ay. The second
            // test asks whether the crossing lies right of x. For example, the edge (0,0)-(0,2)
            // and the point (-1,1) cross at x = 0 and -1 < 0, so inside flips.
            boolean crosses = ((ay > y) != (by > y)) &&
                (x < ((bx - ax) * (y - ay) / (by - ay)) + ax);
            if (crosses) {
                inside = !inside;
            }
        }

        return inside;
    }

    private static double ringDistance(
        double lat,
        double lon,
        JSONArray ring
    ) {
        double best = Double.POSITIVE_INFINITY;

        // Consecutive vertices are paired up to length - 1, relying on GeoJSON rings repeating the
        // first vertex at the end; a ring with fewer than two vertices gives infinity.
        for (int i = 0; i < ring.length() - 1; i++) {
            JSONArray a = ring.optJSONArray(i);
            JSONArray b = ring.optJSONArray(i + 1);
            if (a == null || b == null) {
                continue;
            }

            best = Math.min(
                best,
                segmentMiles(
                    lat,
                    lon,
                    a.optDouble(1),
                    a.optDouble(0),
                    b.optDouble(1),
                    b.optDouble(0)
                )
            );
        }

        return best;
    }

    // Point-to-segment distance on a local equirectangular projection, in miles.
    private static double segmentMiles(
        double plat,
        double plon,
        double alat,
        double alon,
        double blat,
        double blon
    ) {
        // Longitudes are scaled by the cosine of the query point's latitude so east-west miles
        // match north-south ones. At 60 degrees the scale is 0.5, so a degree of longitude spans
        // about 34.5 mi against 69.1 mi for a degree of latitude.
        double scale = Math.cos(Math.toRadians(plat));
        double px = Math.toRadians(plon) * scale * EARTH_MI;
        double py = Math.toRadians(plat) * EARTH_MI;
        double ax = Math.toRadians(alon) * scale * EARTH_MI;
        double ay = Math.toRadians(alat) * EARTH_MI;
        double bx = Math.toRadians(blon) * scale * EARTH_MI;
        double by = Math.toRadians(blat) * EARTH_MI;

        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        // amount is P's projection onto AB as a fraction of the segment's length; a zero-length
        // segment uses A itself.
        double amount = lengthSquared == 0
            ? 0
            : ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        // Clamping to [0,1] keeps the nearest point on the segment rather than on its infinite
        // line. For example, A=(0,0), B=(10,0) and P=(15,3) give an amount of 1.5, clamped to 1,
        // so the distance is hypot(5,3) ≈ 5.83.
        amount = Math.max(0, Math.min(1, amount));

        return Math.hypot(
            px - (ax + amount * dx),
            py - (ay + amount * dy)
        );
    }
}
