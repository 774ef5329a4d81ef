/*
 * Models a road segment between map vertices, placed at the midpoint of its two end vertices, and
 * collects weight samples into three histograms: authoritative, regular and low-resolution. Each
 * new sample runs update, which takes weight and confidence from the first of the authoritative
 * and regular histograms whose confidence exceeds 0.1, and caches them. The edge also holds a
 * score counter, a marked flag and a group id, whose current root is looked up through
 * ClusteringManager on each read.
 */
package main.java.encephalon.dto;

import java.util.List;

import main.java.encephalon.cluster.ClusteringManager;
import main.java.encephalon.histogram.HistogramBase;
import main.java.encephalon.histogram.LowResolutionHistogram;

/**
 * The histograms and the group are labelled transient to prevent them from
 * being serialized and inflating the size of this class when serialized.
 *
 */
public class MapEdge extends Coordinates {

    public static enum RoadTypes {
        unknown,
        secondary,
        primary,
        tertiary,
        residential,
        service,
        motorway,
        miniature,
        preserved,
        secondary_link,
        living_street,
        tertiary_link,
        motorway_link,
        primary_link,
        trunk_link,
        footway,
        cycleway,
        path,
        steps,
        unclassified,
        pedestrian,
        track,
        trunk,
        construction,
        closed_path,
        bridleway,
        crossing,
        platform,
        raceway,
        abandoned,
        road,
        mini_roundabout,
        rest_area,
        bus_stop,
        proposed,
        traffic_island,
        kerb, traffic_signals, elevator, escalator, services, narrow_gauge, rail, monorail, tram, subway, subway_entrance, station, disused, turntable, dismantled, light_rail, razed, level_crossing

    }

    private final long id;
    private final double distance;
    private final transient HistogramBase authorativeInputList;
    private final transient HistogramBase inputList;
    private final transient LowResolutionHistogram lowResInputList;
    /**
     * Vertex ids in path order; the first and last are the edge's endpoints.
     */
    private final long[] vertices;
    private final RoadTypes mode;

    /**
     * Raw group id as last set; it may name a group since merged into another, so reads go through
     * getGroup.
     */
    private transient Long group = null;

    /**
     * confidence and weight are caches refreshed by update and by their getters.
     */
    private float confidence;
    private boolean marked = false;
    private int score = 0;
    private int weight = 0;

    public MapEdge(long id, MapVertex vertex1, MapVertex vertex2, RoadTypes mode) throws Exception {
        super((vertex1.getLongitude() + vertex2.getLongitude()) / 2, (vertex1.getLatitude() + vertex2.getLatitude()) / 2);
        this.id = id;
        this.mode = mode;
        this.authorativeInputList = new HistogramBase();
        this.inputList = new HistogramBase();
        this.lowResInputList = new LowResolutionHistogram();
        this.distance = vertex1.getDistance(vertex2);
        this.vertices = new long[]{vertex1.getId(), vertex2.getId()};
    }

    public MapEdge(long id, List<MapVertex> vertexList, List<MapEdge> edgeList, RoadTypes mode) throws Exception {
        // Position and distance use only the first and last vertex, so distance is the straight
        // span between endpoints: for vertices A, B, C it is the distance from A to C, while all
        // three ids are kept. The list must hold at least one vertex.
        super((vertexList.get(0).getLongitude() + vertexList.get(vertexList.size() - 1).getLongitude()) / 2, (vertexList.get(0).getLatitude() + vertexList.get(vertexList.size() - 1).getLatitude()) / 2);
        MapVertex vertex1 = vertexList.get(0);
        MapVertex vertex2 = vertexList.get(vertexList.size() - 1);
        this.id = id;
        this.mode = mode;
        this.authorativeInputList = new HistogramBase();
        this.inputList = new HistogramBase();
        this.lowResInputList = new LowResolutionHistogram();
        this.distance = vertex1.getDistance(vertex2);
        long[] vertexArray = new long[vertexList.size()];
        for (int i = 0; i < vertexList.size(); i++) {
            vertexArray[i] = vertexList.get(i).getId();
        }
        this.vertices = vertexArray;
    }

    /**
     * Returns the ids of every edge except the first and last: for a list of 5 edges it returns
     * the ids at indices 1 to 3, and with 2 or fewer it returns null rather than an empty array.
     */
    public static long[] getEdgesToClear(List<MapEdge> edgeList) {
        if (edgeList.size() > 2) {
            long[] l = new long[edgeList.size() - 2];
            for (int i = 1; i < edgeList.size() - 1; i++) {
                l[i - 1] = edgeList.get(i).getId();
            }
            return l;
        }

        return null;
    }

    public long[] getVertices() throws Exception {
        return vertices;
    }

    public double getDistance() {
        return distance;
    }

    public RoadTypes getMode() {
        return mode;
    }

    public long getId() {
        return id;
    }

    /**
     * Post-increment returns the score before the change: at score 4 it returns 4 and leaves 5,
     * whereas the int overload returns the new total.
     */
    public int addScore() {
        return (this.score++);
    }

    public int addScore(int amount) {
        return (this.score += amount);
    }

    /**
     * Only the two end vertex ids are checked, the first and the last.
     */
    public long getOtherVertex(long vertex) throws Exception {
        if (vertex == this.vertices[0]) {
            return this.vertices[this.vertices.length - 1];
        }

        if (vertex == this.vertices[this.vertices.length - 1]) {
            return this.vertices[0];
        }

        throw (new Exception("You specified a vertex that doesn't belong to this edge!"));
    }

    /**
     * Like addScore(), this returns the value before the decrement.
     */
    public int decrementScore() {
        return (this.score--);
    }

    public int getScore() {
        return score;
    }

    public void update() {
        this.updateWeight();
        this.updateConfidence();
    }

    /**
     * Example: authoritative confidence 0.05 and regular 0.3 take the regular weight; if neither
     * passes 0.1 the low-resolution weight is used.
     */
    public void updateWeight() {
        if (this.authorativeInputList.getConfidence() > 0.1) {
            this.weight = this.authorativeInputList.getWeight();
        } else if (this.inputList.getConfidence() > 0.1) {
            this.weight = this.inputList.getWeight();
        } else {
            this.weight = this.lowResInputList.getWeight();
        }
    }

    public void updateConfidence() {
        if (this.authorativeInputList.getConfidence() > 0.1) {
            this.confidence = this.authorativeInputList.getConfidence();
        } else if (this.inputList.getConfidence() > 0.1) {
            this.confidence = this.inputList.getConfidence();
        } else {
            // The low-resolution histogram never supplies confidence; when both full histograms
            // are at or below 0.1 the edge reports a fixed 0.01.
            this.confidence = 0.01f;
        }
    }

    public int getWeight() {
        // Recomputed on every read, so the result matches the histograms even if update was not
        // run.
        this.updateWeight();
        return this.weight;
    }

    public float getConfidence() {
        this.updateConfidence();
        return this.confidence;
    }

    public HistogramBase getWeightInputs() {
        return inputList;
    }

    public HistogramBase addWeightInput(boolean authorative, long inId, long inTime, int inWeight) {
        HistogramBase hb = authorative ? this.authorativeInputList : this.inputList;
        // The sample's weight goes into the chosen histogram, then update refreshes the cached
        // weight and confidence.
        hb.insertValue(inWeight);
        this.update();
        return hb;
    }

    public LowResolutionHistogram addWeightInputLowRes(long inId, long inTime, int inWeight) {
        this.lowResInputList.insertValue(inWeight);
        this.update();
        return this.lowResInputList;
    }

    public void setMarked(boolean isMarked) {
        this.marked = isMarked;
    }

    public boolean getMarked() {
        return this.marked;
    }

    public void resetWeights() {
        this.marked = false;
        // Only the regular histogram is cleared; authoritative and low-resolution samples stay, so
        // update may still take a weight from them. With group null, getGroup returns null.
        this.inputList.clear();
        this.group = null;
        this.update();
    }

    public String getHistogramDataString(boolean authorative) {
        HistogramBase hb = authorative ? this.authorativeInputList : this.inputList;
        return hb.getHistogramDataString();
    }

    public String getHistogramTimeString(boolean authorative) {
        HistogramBase hb = authorative ? this.authorativeInputList : this.inputList;
        return hb.getHistogramTimeString(false);
    }

    public String getHistogramTimeDeltaString(boolean authorative) {
        HistogramBase hb = authorative ? this.authorativeInputList : this.inputList;
        return hb.getHistogramTimeString(true);
    }

    public String getLowResHistogramDataString() {
        return this.lowResInputList.getHistogramDataString();
    }

    public int getWeightRangeCeiling(boolean authorative) {
        HistogramBase hb = authorative ? this.authorativeInputList : this.inputList;
        return hb.getHistogramRangeCeiling();
    }

    public void setGroup(long groupId) {
        // Stores the id as given; after clusters merge, getGroup follows ClusteringManager's chain
        // to the current root.
        this.group = groupId;
    }

    public Long getGroup() throws Exception {
        // Returns null when no group is set, and throws if the group chain loops back to where it
        // started.
        return ClusteringManager.getRoot(this.group);
    }

}
