/*
 * Extends the lightweight vertex with the ids of edges meeting at it, kept in the order addEdge
 * received them.
 */
package main.java.encephalon.dto;

import java.util.ArrayList;
import java.util.List;

public class MapVertex extends MapVertexLite {

    public static final int WIDTH = 600;
    public static final int HEIGHT = 1000;

    private final List<Long> edges;

    public MapVertex(float lon, float lat, long id) {
        super(lon, lat, id);
        this.edges = new ArrayList<>(1);
    }

    public void addEdge(Long edge) {
        this.edges.add(edge);
    }

    public List<Long> getEdges() {
        return edges;
    }

    public long getEdge(int i) {
        return edges.get(i);
    }

    /**
     * Works only for a vertex joined by exactly two edges: with edges [5, 9], passing 5 gives 9
     * and passing 9 gives 5; any other edge count or id throws.
     */
    public long getOtherEdge(long edge) throws Exception {
        if (edges.size() == 2) {
            if (edge == this.edges.get(0)) {
                return edges.get(1);
            } else if (edge == this.edges.get(1)) {
                return edges.get(0);
            }
        }
        throw (new Exception("You specified a vertex that doesn't belong to this edge!"));
    }

}
