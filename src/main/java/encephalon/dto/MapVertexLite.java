package main.java.encephalon.dto;

/**
 * A vertex's position and id, without its edges.
 */
public class MapVertexLite extends Coordinates {

    private final long id;

    /**
     * Takes floats, so the stored doubles carry only float precision.
     */
    public MapVertexLite(float lon, float lat, long id) {
        super(lon, lat);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
