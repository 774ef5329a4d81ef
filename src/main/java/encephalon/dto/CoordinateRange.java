/*
 * Keeps a bounding box of longitude and latitude that only widens as points or other boxes are
 * added; ClusteringManager merges cluster boxes this way.
 */
package main.java.encephalon.dto;

/**
 * Represents a virtual box around a number of coordinates (used for determining
 * overlap). All valid longitude values are -180.0 to 180.0, and all valid
 * latitude values are -90 to 90.
 *
 */
public class CoordinateRange {

    /**
     * Each min starts at the top of its range and each max at the bottom, so the box begins
     * inverted and the first point sets both bounds: adding (10, 20) to a new box gives longitude
     * 10 to 10 and latitude 20 to 20.
     */
    private double lonMin = 180.0;
    private double lonMax = -180.0;

    private double latMin = 90.0;
    private double latMax = -90.0;

    public CoordinateRange() {
    }

    public CoordinateRange(Coordinates coords) {
        add(coords);
    }

    public void add(double lon, double lat) {
        if (lon < lonMin) {
            lonMin = lon;
        }
        if (lon > lonMax) {
            lonMax = lon;
        }

        if (lat < latMin) {
            latMin = lat;
        }
        if (lat > latMax) {
            latMax = lat;
        }
    }

    public void add(Coordinates coords) {
        if (coords.getLongitude() < lonMin) {
            lonMin = coords.getLongitude();
        }
        if (coords.getLongitude() > lonMax) {
            lonMax = coords.getLongitude();
        }

        if (coords.getLatitude() < latMin) {
            latMin = coords.getLatitude();
        }
        if (coords.getLatitude() > latMax) {
            latMax = coords.getLatitude();
        }

    }

    /**
     * Adding a new, still-inverted box leaves this box unchanged, because its mins sit above and
     * its maxes below any valid value.
     */
    public void add(CoordinateRange coordRange) {
        if (coordRange.getLongitudeMin() < lonMin) {
            lonMin = coordRange.getLongitudeMin();
        }
        if (coordRange.getLongitudeMax() > lonMax) {
            lonMax = coordRange.getLongitudeMax();
        }

        if (coordRange.getLatitudeMin() < latMin) {
            latMin = coordRange.getLatitudeMin();
        }
        
        if (coordRange.getLatitudeMax() > latMax) {
            latMax = coordRange.getLatitudeMax();
        }
    }

    public double getLongitudeMin() {
        return lonMin;
    }

    public double getLongitudeMax() {
        return lonMax;
    }

    public double getLatitudeMin() {
        return latMin;
    }

    public double getLatitudeMax() {
        return latMax;
    }

    /**
     * Returns the lower-left corner and then the upper-right one; on a box with nothing added
     * these are (180, 90) and (-180, -90).
     */
    public Coordinates[] getMinMaxCoords() {
        return new Coordinates[] {new Coordinates(lonMin, latMin), new Coordinates(lonMax, latMax)};
    }

}
