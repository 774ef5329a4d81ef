package main.java.encephalon.dto;

/**
 * A point given by longitude (-180.0 to 180.0) and latitude (-90.0 to 90.0), in degrees.
 */
public class Coordinates {

    /**
     * Mean radius of the earth in metres.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private final double longitude;
    private final double latitude;

    /**
     * Longitude comes first, so a point at 10 east, 5 north is new Coordinates(10, 5).
     */
    public Coordinates(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Great-circle distance in metres to the other point, by the haversine formula.
     */
    public double getDistance(Coordinates coords) {
        final double dLat = Math.toRadians(coords.getLatitude() - latitude);
        final double dLon = Math.toRadians(coords.getLongitude() - longitude);
        // For one degree of longitude on the equator, a = sin²(0.5°) ≈ 7.6e-5, which gives about
        // 111195 metres.
        final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(coords.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
