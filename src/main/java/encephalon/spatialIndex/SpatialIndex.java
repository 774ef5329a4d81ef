/*
 * Stores long keys with their coordinates in a quadtree over longitude and latitude, where each
 * node covers a box and either keeps its points in a map as a leaf or hands them to four child
 * boxes split at the box's midpoints. Adding fills a leaf until it holds more than MAX_ELEMENTS
 * entries, then splits it and moves its entries down, and later adds descend by getQuadrant.
 * Queries descend the same way to a leaf, then find the nearest key there or in a sibling leaf,
 * collect the keys under an ancestor, or gather the keys of leaves whose boxes overlap a range.
 * Each child keeps a link to its parent, which the nearest-node search and the region lookup use
 * to climb back up.
 */
package main.java.encephalon.spatialIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import main.java.encephalon.dto.Coordinates;
import main.java.encephalon.profiler.CountMeter;
import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.EncephalonServer;

public class SpatialIndex<T> {
	
	/**
	 * A leaf splits once it holds more than this many keys, so on the 26th distinct key; re-adding
	 * an existing key replaces its coordinates without growing the leaf.
	 */
	final static public int MAX_ELEMENTS = 25;
	/**
	 * Slots in quadrants: the first letter is the longitude side of the midpoint and the second
	 * the latitude side, P above the midpoint and N at or below it.
	 */
	final static public int QUADRANT_PP = 1;
	final static public int QUADRANT_PN = 3;
	final static public int QUADRANT_NP = 0;
	final static public int QUADRANT_NN = 2;
	final static public double LON_MIN = -180.0;
	final static public double LON_MAX = 180.0;
	final static public double LAT_MIN = -90.0;
	final static public double LAT_MAX = 90.0;
	
	private final EncephalonServer es;
	
	private final double latMin;
	private final double latMax;
	private final double lonMin;
	private final double lonMax;
	
	/**
	 * Split points used by getQuadrant and subDivide; the lower half of each axis includes the
	 * midpoint.
	 */
	private final double latMid;
	private final double lonMid;
	
	private final SpatialIndex<Coordinates> parent;
	/**
	 * Null while this node is a leaf; once subDivide sets it, it never returns to null, and index
	 * becomes null at the same moment.
	 */
	private SpatialIndex<Coordinates>[] quadrants = null;
	private HashMap<Long,Coordinates> index;
	private final CountMeter meter;
	/**
	 * The root is depth 1 and each child is one deeper than its parent.
	 */
	private int indexDepth;
	
	
	public SpatialIndex(CountMeter meter, double lonMin, double lonMax, double latMin, double latMax, SpatialIndex<Coordinates> parent) {
		this.es = EncephalonServer.getInstance();
		this.index = new HashMap<Long, Coordinates>(MAX_ELEMENTS);
		this.latMin = latMin;
		this.latMax = latMax;
		this.lonMin = lonMin;
		this.lonMax = lonMax;
		
		this.latMid = (latMax + latMin)/2;
		this.lonMid = (lonMax + lonMin)/2;
		this.parent = parent;
		if (parent == null) {
			this.indexDepth = 1;
		} else {
			this.indexDepth = parent.getDepth() + 1;
		}
		this.meter = meter;
	}

	public void add (long key, Coordinates coords) throws Exception {
		if (quadrants == null) {
			index.put(key, coords);

			// The profiler task is started before and ended after the split, so it measures the
			// split's time.
			if(index.size() > MAX_ELEMENTS) {
				Task t = new Task(es.getProfiler(), null, "SubDivide", null);
				subDivide();
				t.end();
			}

		} else {
			// Split node: pass the entry to the child whose box contains it, which can recurse
			// through several levels.
			quadrants[getQuadrant(coords)].add(key, coords);
		}
	}
	
	public long getNearestNode(Coordinates coords) throws Exception {
		return getNearestNode(coords, 10f, 1);
	}
	
	private long getNearestNode(Coordinates coords, float distance, int depth) throws Exception {

		// Only a warning is printed; the search carries on.
		if (depth > 15) {
			System.out.println("Depth exceeding dangerous limits: " + coords.toString());
		}

		if (quadrants == null) {	
			// No Quadrants, therefore no sub division. We should be local
			Iterator<Map.Entry<Long, Coordinates>> iter = index.entrySet().iterator();

			double nearestDistance = Double.MAX_VALUE;
			Long nodeId = null;

			// Search through map for the point nearest to the coordinates.
			while (iter.hasNext()) {
				final Map.Entry<Long,Coordinates> entry = iter.next();
				final Coordinates position = entry.getValue();
				final double dst = position.getDistance(coords);
				// The strict comparison keeps the first entry met on a tie, in the map's iteration
				// order.
				if (dst < nearestDistance) {
					nearestDistance = dst;
					nodeId = entry.getKey();
				}
			}

			if (nodeId != null) {
				// Found result in quadrant, return it!
				return nodeId;
			} else {
				/**
				 * Nothing here, search the sibling quadrants that hold nodes; this leaf is empty, so
				 * it is never asked again.
				 */
				// An empty root leaf has no siblings, so nothing is found.
				if (parent == null) {
					// -1 marks an empty tree, since an empty leaf with no parent has nowhere else
					// to look.
					return -1;
				}
				Task t = new Task(es.getProfiler(), null, "Coordinate Space hit \"Null\"!" , null);
				// Siblings are tried in the order NN, NP, PN, PP, and the first one that holds
				// nodes gives the answer, searched within that sibling's own subtree.
				if (nodeId == null && parent.quadrants[QUADRANT_NN].holdsNodes()) {
					nodeId = parent.quadrants[QUADRANT_NN].getNearestNode(coords, distance, ++depth);
				}
				if (nodeId == null && parent.quadrants[QUADRANT_NP].holdsNodes()) {
					nodeId = parent.quadrants[QUADRANT_NP].getNearestNode(coords, distance, ++depth);
				}
				if (nodeId == null && parent.quadrants[QUADRANT_PN].holdsNodes()) {
					nodeId = parent.quadrants[QUADRANT_PN].getNearestNode(coords, distance, ++depth);
				}
				if (nodeId == null && parent.quadrants[QUADRANT_PP].holdsNodes()) {
					nodeId = parent.quadrants[QUADRANT_PP].getNearestNode(coords, distance, ++depth);
				}
				t.end();
				return nodeId;
			}

		} else {
			// Split node: descend into the child whose box contains coords.
			return quadrants[getQuadrant(coords)].getNearestNode(coords, distance, depth++);
		}
	}
	
	/**
	 * Example: from the root, if coords lands in a leaf at depth 4, the keys under its depth-3
	 * parent, covering all four sibling boxes, are returned; a root leaf returns its own keys.
	 */
	public List<Long> getNearestNodeRegion(Coordinates coords) throws Exception {
		return getNearestNodeRegion(coords, 1);
	}
	private List<Long> getNearestNodeRegion(Coordinates coords, int depth) throws Exception {
		if (quadrants == null) {
			// No Quadrants, therefore no sub division. We should be local.
			SpatialIndex<Coordinates> rootQuadrant = (SpatialIndex<Coordinates>) this;
			
			// The climb runs depth times, which is once when entered through the public method.
			if (rootQuadrant.parent != null) {
				for (int i = 0; i < depth; i++) {
					rootQuadrant = rootQuadrant.parent;
				}
			}
			List<Long> nodeList = new ArrayList<>();
			rootQuadrant.getCollectionOfNodes(nodeList);
			
			return nodeList;
		} else {
			// Still dividable, so lets dive deeper :)
			return quadrants[getQuadrant(coords)].getNearestNodeRegion(coords, depth);
		}
	}
	
	public SpatialIndex<Coordinates> getNearestNodeRegionIndex (Coordinates coords) throws Exception {
		return getNearestNodeRegionIndex(coords, 1);
	}
	private SpatialIndex<Coordinates> getNearestNodeRegionIndex(Coordinates coords, int depth) throws Exception{
		if (quadrants == null) {
			return (SpatialIndex<Coordinates>) this;
		} else {
			return quadrants[getQuadrant(coords)].getNearestNodeRegionIndex(coords, depth);
		}
	}
	
	
	/**
	 * Uses this node's own box as the range, so it returns every key under this node.
	 */
	public List<Long> getVerticesWithinBounds () throws Exception {
		Coordinates[] coordsRange = {
			new Coordinates(this.lonMin, this.latMin), new Coordinates(this.lonMax, this.latMax)
		};
		return getVerticesWithinBounds(coordsRange);
	}
	/**
	 * coordsRange[0] is the minimum corner and [1] the maximum, as getBounds returns; a box is
	 * skipped only when it lies wholly beyond the range on one axis, so touching edges count as
	 * overlap.
	 */
	public List<Long> getVerticesWithinBounds (Coordinates[] coordsRange) throws Exception {
		Coordinates[] bounds = getBounds();
		List<Long> list = new ArrayList<>();
		
		if (!(coordsRange[0].getLatitude() > bounds[1].getLatitude() ||
			coordsRange[1].getLatitude() < bounds[0].getLatitude() ||
			coordsRange[0].getLongitude() > bounds[1].getLongitude() ||
			coordsRange[1].getLongitude() < bounds[0].getLongitude())) {
			if(this.quadrants != null) {
				for (SpatialIndex<Coordinates> quadrant : this.quadrants) {
					List<Long> vertices = quadrant.getVerticesWithinBounds(coordsRange);
					list.addAll(vertices);
				}
			} else {
				// A leaf adds all its keys without testing each point, so keys outside the range
				// but inside an overlapping leaf box are included.
				list.addAll(this.index.keySet());
			}
		}

		return list;
	}
	
	/**
	 * Uses the same overlap test and leaf collection as getVerticesWithinBounds, so both return
	 * the same keys for the same range.
	 */
	public List<Long> getEdgesWithinBounds (Coordinates[] coordsRange) {
		Coordinates[] bounds = getBounds();
		List<Long> list = new ArrayList<Long>();
		
		if (!(coordsRange[0].getLatitude() > bounds[1].getLatitude() ||
			coordsRange[1].getLatitude() < bounds[0].getLatitude() ||
			coordsRange[0].getLongitude() > bounds[1].getLongitude() ||
			coordsRange[1].getLongitude() < bounds[0].getLongitude())) {
			if(this.quadrants != null) {
				for (SpatialIndex<Coordinates> quadrant : this.quadrants) {
					List<Long> vertices = quadrant.getEdgesWithinBounds(coordsRange);
					list.addAll(vertices);
				}
			} else {
				list.addAll(this.index.keySet());
			}
		}

		return list;
	}
	
	/**
	 * Collects all nodes from this node and lower.
	 */
	private void getCollectionOfNodes(List<Long> list) {
		if (quadrants == null) {
			Iterator<Map.Entry<Long, Coordinates>> iter = index.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<Long,Coordinates> entry = iter.next();
				list.add(entry.getKey());
			}
		} else {
			// Children are visited PP, PN, NP, NN, which sets the order of keys in the list.
			quadrants[QUADRANT_PP].getCollectionOfNodes(list);
			quadrants[QUADRANT_PN].getCollectionOfNodes(list);
			quadrants[QUADRANT_NP].getCollectionOfNodes(list);
			quadrants[QUADRANT_NN].getCollectionOfNodes(list);
		}
	}
	
	
	/**
	 * Dive as far as possible. Returns lowest quadrant that will be according to the coordinates provided.
	 */
	public SpatialIndex<Coordinates> dive (Coordinates coords) throws Exception {
		if (quadrants == null) {
			return (SpatialIndex<Coordinates>) this;
		} else {
			return quadrants[getQuadrant(coords)].dive(coords);
		}
	}
	
	/**
	 * A split node always holds nodes in one of its quadrants.
	 */
	private boolean holdsNodes () {
		// Tests quadrants first because a split node's index is null.
		return quadrants != null || !index.isEmpty();
	}
	
	/**
	 * Null once this node has split.
	 */
	public HashMap<Long,Coordinates> getIndex () {
		return index;
	}
	
	private void subDivide() throws Exception {
		// Built in the order NP, PP, NN, PN so that each box sits at the slot its QUADRANT_
		// constant names.
		quadrants = new SpatialIndex[] {
				new SpatialIndex<Coordinates>(meter, lonMin, lonMid, latMid, latMax, (SpatialIndex<Coordinates>) this),
				new SpatialIndex<Coordinates>(meter, lonMid, lonMax, latMid, latMax, (SpatialIndex<Coordinates>) this),
				new SpatialIndex<Coordinates>(meter, lonMin, lonMid, latMin, latMid, (SpatialIndex<Coordinates>) this),
				new SpatialIndex<Coordinates>(meter, lonMid, lonMax, latMin, latMid, (SpatialIndex<Coordinates>) this)
		};


		// Passes this node's depth to the shared meter on every split.
		meter.ceiling(this.indexDepth);

		Iterator<Map.Entry<Long, Coordinates>> iter = index.entrySet().iterator();
		while (iter.hasNext()) {
			// Iterate through all vertices in this quadrant that have yet to be reallocated.
			// Reallocates them to the sub quadrants.
			Map.Entry<Long,Coordinates> entry = iter.next();
			Coordinates coords = entry.getValue();
			// Each entry goes through the child's add, so a child that receives more than
			// MAX_ELEMENTS entries splits in turn.
			quadrants[getQuadrant(coords)].add(entry.getKey(), coords);
		}
		// No longer needed, release to Garbage Collector
		index = null;
	}
	
	public int getDepth () {
		return this.indexDepth;
	}
	
	/**
	 * Returns a new two-element array, minimum corner first, in the layout the range queries
	 * expect.
	 */
	public Coordinates[] getBounds () {
		return new Coordinates[] {
				new Coordinates(lonMin, latMin),
				new Coordinates(lonMax, latMax)
		};
	}
	
	public SpatialIndex<Coordinates> getParent () {
		return this.parent;
	}
	
	/**
	 * Example with a root box of -180..180 by -90..90, midpoints 0 and 0: lon 10, lat -5 gives PN
	 * (3), and lon 0, lat 0 gives NN (2), since a point on a midpoint belongs to the lower side.
	 */
	public int getQuadrant (Coordinates coords) throws Exception {
		final double lon = coords.getLongitude();
		final double lat = coords.getLatitude();
		if (lon > lonMid & lat > latMid) {
			return QUADRANT_PP;
		} else if (lon > lonMid & lat <= latMid) {
			return QUADRANT_PN;
		} else if (lon <= lonMid & lat > latMid) {
			return QUADRANT_NP;
		} else if (lon <= lonMid & lat <= latMid) {
			return QUADRANT_NN;
		}
		// Reached only when a coordinate is NaN, because every comparison with NaN is false.
		throw new Exception("Quadrant not found! Lon:"+lon+" Lat:"+lat);
	}
	
	/**
	 * Valid for 0 to 3 on a split node; on a leaf quadrants is null.
	 */
	public SpatialIndex<Coordinates> getQuadrantByIndex (int index) {
		return quadrants[index];
	}
	
}
