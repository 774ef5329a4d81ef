/*
 * Tests the map classes working together. A SpatialIndex over the whole globe is filled with
 * MapVertex points and then split and queried. MapEdge weights are drawn from two kinds of
 * histogram input, and HistogramBase's peak, confidence and mean are checked. ClusteringManager
 * groups edges into clusters with bounding ranges. Each test builds its own data, and the
 * clustering tests call ClusteringManager.init and clearRoots first because that class is used
 * only through static calls.
 */
package main.java.encephalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import main.java.encephalon.cluster.ClusteringManager;
import main.java.encephalon.dto.CoordinateRange;
import main.java.encephalon.dto.Coordinates;
import main.java.encephalon.dto.MapEdge;
import main.java.encephalon.dto.MapVertex;
import main.java.encephalon.histogram.HistogramBase;
import main.java.encephalon.histogram.LowResolutionHistogram;
import main.java.encephalon.profiler.CountMeter;
import main.java.encephalon.spatialIndex.SpatialIndex;

import org.junit.Test;

/**
 * The map classes as a caller joins them: spatial index, road data, histograms and clusters.
 */
public class MapLibraryTest {

	/**
	 * A root index spanning the full longitude and latitude range with no parent; the meter given
	 * receives the split depth, which the first test reads through getMax.
	 */
	private static SpatialIndex<Coordinates> root(CountMeter meter) {
		return new SpatialIndex<>(meter, SpatialIndex.LON_MIN, SpatialIndex.LON_MAX, SpatialIndex.LAT_MIN, SpatialIndex.LAT_MAX, null);
	}

	/** Vertex i lies in root quadrant i % 4: PP, NP, PN, NN. */
	private static MapVertex spread(int i) {
		// For i = 5: the longitude is -6 (i is odd) and the latitude is 6 (5 % 4 = 1 < 2), so the
		// point is NP; magnitudes grow with i, so no two points coincide.
		return new MapVertex(i % 2 == 0 ? 1 + i : -1 - i, i % 4 < 2 ? 1 + i : -1 - i, i);
	}

	@Test
	public void indexSplitsPastMaxElementsAndRecordsTheDepth() throws Exception {
		CountMeter meter = new CountMeter();
		SpatialIndex<Coordinates> index = root(meter);
		// Exactly MAX_ELEMENTS vertices still fit in the root, so no split has been recorded yet.
		for (int i = 0; i < SpatialIndex.MAX_ELEMENTS; i++) {
			index.add(i, spread(i));
		}
		assertEquals(SpatialIndex.MAX_ELEMENTS, index.getIndex().size());
		assertEquals(0, meter.getMax());
		index.add(25, spread(25));
		assertNull(index.getIndex());
		assertEquals(1, meter.getMax());
		// The seven in PP are the ids with i % 4 == 0, that is 0, 4, 8, 12, 16, 20 and 24; vertex
		// 25 itself went to NP.
		assertEquals(7, index.getQuadrantByIndex(SpatialIndex.QUADRANT_PP).getIndex().size());
		// Ids 26 to 44 have longitude 126 to 144 and latitude 50 to 79, all inside PP, so PP
		// overflows and splits again, raising the recorded depth to 2.
		for (int i = 26; i < 45; i++) {
			index.add(i, new MapVertex(100 + i, 50 + i % 30, i));
		}
		assertEquals(2, meter.getMax());
	}

	@Test
	public void nearestNodeInAnOccupiedLeaf() throws Exception {
		SpatialIndex<Coordinates> index = root(new CountMeter());
		for (int i = 0; i < 40; i++) {
			index.add(i, spread(i));
		}
		// spread(9) sits at (-10, 10), the closest point to (-10.2, 10.1); spread(3) sits at (-4,
		// -4) exactly.
		assertEquals(9, index.getNearestNode(new Coordinates(-10.2, 10.1)));
		assertEquals(3, index.getNearestNode(new Coordinates(-4, -4)));
	}

	@Test
	public void nearestNodeFromAnEmptyLeafAsksTheSiblingsThatHoldNodes() throws Exception {
		SpatialIndex<Coordinates> index = root(new CountMeter());
		for (int i = 0; i < 30; i++) {
			// Every point lies in PP, between 10 and about 19.67 on both axes, so after the split
			// the NN quadrant holding the query point is empty.
			index.add(i, new MapVertex(10 + i / 3f, 10 + (i * 7 % 30) / 3f, i));
		}
		// The answer has to come from a quadrant that holds nodes, so only the id range is
		// checked.
		long nearest = index.getNearestNode(new Coordinates(-100, -45));
		assertTrue(nearest >= 0 && nearest < 30);
		// The first sibling asked answers, and its answer is the result.
		index = root(new CountMeter());
		for (int i = 0; i < 26; i++) {
			// Vertices run from (-1, -1) out to (-151, -76); ids 0 to 14 have longitude above -90
			// and latitude above -45, while ids 15 to 25 lie below both, so an answer under 15
			// shows which group it came from.
			index.add(i, new MapVertex(-1 - i * 6, -1 - i * 3, i));
		}
		nearest = index.getNearestNode(new Coordinates(100, 45));
		assertTrue(nearest >= 0 && nearest < 15);
	}

	@Test
	public void regionAndBoundsQueries() throws Exception {
		SpatialIndex<Coordinates> index = root(new CountMeter());
		HashSet<Long> pp = new HashSet<>();
		HashSet<Long> nn = new HashSet<>();
		for (int i = 0; i < 45; i++) {
			// Ids 0 to 25 are spread over the four quadrants and ids 26 to 44 crowd into PP as in
			// the first test, so PP splits while NN holds only 3, 7, 11, 15, 19 and 23.
			MapVertex vertex = i < 26 ? spread(i) : new MapVertex(100 + i, 50 + i % 30, i);
			index.add(i, vertex);
			(vertex.getLongitude() > 0 && vertex.getLatitude() > 0 ? pp : vertex.getLongitude() < 0 && vertex.getLatitude() < 0 ? nn : new HashSet<Long>()).add((long) i);
		}
		// PP split; a point in it gets every node under its parent, PP.
		assertEquals(pp, new HashSet<>(index.getNearestNodeRegion(new Coordinates(5, 5))));
		// The box from (-170, -80) to (-1, -1) covers every NN point, since spread puts them
		// between (-4, -4) and (-24, -24).
		assertEquals(nn, new HashSet<>(index.getVerticesWithinBounds(new Coordinates[] { new Coordinates(-170, -80), new Coordinates(-1, -1) })));
		// With no bounds given, all 45 vertices come back.
		assertEquals(45, index.getVerticesWithinBounds().size());
	}

	@Test
	public void edgeWeightFollowsTheSourcePriority() throws Exception {
		MapEdge edge = new MapEdge(1, new MapVertex(0, 0, 1), new MapVertex(1, 0, 2), MapEdge.RoadTypes.primary);
		// (0, 0) and (1, 0) are one degree of longitude apart on the equator; with a radius of
		// 6371000 m that is about 111195 m.
		assertEquals(111195, edge.getDistance(), 1);
		// Three low-resolution inputs of 2 and three normal inputs of 5; the normal ones decide
		// the weight, at full confidence.
		for (int i = 0; i < 3; i++) {
			edge.addWeightInputLowRes(i, 0, 2);
			edge.addWeightInput(false, i, 0, 5);
		}
		assertEquals(5, edge.getWeight());
		assertEquals(1f, edge.getConfidence(), 0);
		// After resetWeights only the low-resolution value 2 still shows, at confidence 0.01.
		edge.resetWeights();
		assertEquals(2, edge.getWeight());
		assertEquals(0.01f, edge.getConfidence(), 0);
		for (int i = 0; i < 3; i++) {
			// Input flagged true outranks input flagged false, so 7 wins over the three 5s.
			edge.addWeightInput(true, i, 0, 7);
			edge.addWeightInput(false, i, 0, 5);
		}
		assertEquals(7, edge.getWeight());
		// Inputs after a reset all count.
		assertEquals("5 -- 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0", edge.getHistogramDataString(false));
	}

	@Test
	public void histogramPeakConfidenceAndValue() {
		HistogramBase histogram = new HistogramBase();
		assertTrue(Float.isNaN(histogram.calculateValue()));
		histogram.insertValue(4);
		assertEquals(1 / 3f, histogram.getConfidence(), 1e-6);
		histogram.insertValue(5);
		assertEquals(5, histogram.getWeight());
		histogram.insertValue(4);
		assertEquals(4, histogram.getWeight());
		// Peak 4 holds 2, bin 5 holds 1: (1 - 0.05 / 2) scaled by 2/3.
		assertEquals(0.65f, histogram.getConfidence(), 1e-6);
		// The mean of the samples 4, 5 and 4 is 13/3.
		assertEquals(13 / 3f, histogram.calculateValue(), 1e-6);
		LowResolutionHistogram lowRes = new LowResolutionHistogram();
		lowRes.clear();
		// The data string is the peak, then the count in each bin indexed by value: one sample of
		// 1 lands in bin 1 of three.
		lowRes.insertValue(1);
		assertEquals("1 -- 0, 1, 0", lowRes.getHistogramDataString());
	}

	@Test
	public void clustersStartJoinAndMerge() throws Exception {
		HashMap<Long, MapEdge> edges = new HashMap<>();
		for (long id = 1; id <= 4; id++) {
			// Edge id runs from vertex id at (id, 0) to vertex id+1 at (id+1, 0).
			edges.put(id, new MapEdge(id, new MapVertex(id, 0, id), new MapVertex(id + 1, 0, id + 1), MapEdge.RoadTypes.road));
		}
		ClusteringManager.init(null, edges);
		ClusteringManager.clearRoots();
		// A set whose only edge has no group starts a new cluster.
		ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(1L)), new CoordinateRange(new Coordinates(1, 0)));
		long first = edges.get(1L).getGroup();
		// Edge 2 joins the group that edge 1 already has.
		ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(1L, 2L)), new CoordinateRange(new Coordinates(2, 1)));
		assertEquals(first, (long) edges.get(2L).getGroup());
		ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(3L)), new CoordinateRange(new Coordinates(3, 0)));
		long second = edges.get(3L).getGroup();
		assertNotEquals(first, second);
		assertEquals(2, ClusteringManager.getRoots().size());
		// Edges 2 and 3 sit in different groups, so the merge folds one group into the other;
		// which one survives is not fixed, hence the parent and child lookup.
		ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(2L, 3L, 4L)), new CoordinateRange(new Coordinates(4, -2)));
		long parent = edges.get(4L).getGroup();
		long child = parent == first ? second : first;
		assertEquals(parent, (long) ClusteringManager.getRoot(child));
		assertEquals(parent, (long) edges.get(1L).getGroup());
		CoordinateRange range = ClusteringManager.getRoots().get(parent);
		assertEquals(1, ClusteringManager.getRoots().size());
		// The surviving range covers every point merged: (1, 0), (2, 1), (3, 0) and (4, -2) give
		// longitudes 1 to 4 and latitudes -2 to 1.
		assertEquals(Arrays.asList(1.0, 4.0, -2.0, 1.0), Arrays.asList(range.getLongitudeMin(), range.getLongitudeMax(), range.getLatitudeMin(), range.getLatitudeMax()));
	}

	@Test
	public void concurrentMergesOfOverlappingClustersEndInOneGroup() throws Exception {
		int rounds = 500;
		HashMap<Long, MapEdge> edges = new HashMap<>();
		ClusteringManager.init(null, edges);
		ClusteringManager.clearRoots();
		// This gives 1500 edges, each put alone into tryMerge so that it starts its own cluster.
		for (long id = 0; id < rounds * 3; id++) {
			edges.put(id, new MapEdge(id, new MapVertex(0, 0, 1), new MapVertex(1, 1, 2), MapEdge.RoadTypes.road));
			ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(id)), new CoordinateRange(new Coordinates(0, 0)));
		}
		// Each round, two threads at once merge edge 3r's cluster with that of 3r+1 and of 3r+2.
		AtomicInteger arrived = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		Thread[] threads = new Thread[2];
		for (int n = 0; n < threads.length; n++) {
			long other = n + 1;
			threads[n] = new Thread(() -> {
				for (long r = 0; r < rounds; r++) {
					// Both threads bump arrived and spin until it reaches 2(r+1), so the two
					// merges of each round start together and the rounds stay in step.
					arrived.incrementAndGet();
					while (arrived.get() < 2 * (r + 1)) {
						Thread.onSpinWait();
					}
					try {
						ClusteringManager.tryMerge(new HashSet<>(Arrays.asList(r * 3, r * 3 + other)), new CoordinateRange(new Coordinates(1, 1)));
					} catch (Exception e) {
						failed.incrementAndGet();
					}
				}
			});
			threads[n].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, failed.get());
		// Each round's three clusters must end as one, leaving 500 roots out of 1500.
		assertEquals(rounds, ClusteringManager.getRoots().size());
		// Edges 0 and 2 were never merged directly, so sharing a group shows that both merges of
		// round 0 landed in one cluster.
		assertEquals(edges.get(0L).getGroup(), edges.get(2L).getGroup());
	}

	@Test
	public void edgeOfSeveralVerticesGivesTheOtherEnd() throws Exception {
		// Built from a list of three vertices, the edge has ends 1 and 3; the middle vertex 2 is
		// never given as the other end.
		MapEdge edge = new MapEdge(1, Arrays.asList(new MapVertex(0, 0, 1), new MapVertex(1, 0, 2), new MapVertex(2, 0, 3)), null, MapEdge.RoadTypes.road);
		assertEquals(3, edge.getOtherVertex(1));
		assertEquals(1, edge.getOtherVertex(3));
	}

	@Test
	public void coordinateRangeGrowsByPointsAndRanges() {
		CoordinateRange range = new CoordinateRange();
		range.add(10, 5);
		range.add(new Coordinates(-3, 8));
		// Adding an empty range leaves the bounds unchanged.
		range.add(new CoordinateRange());
		assertEquals(Arrays.asList(-3.0, 10.0, 5.0, 8.0), Arrays.asList(range.getLongitudeMin(), range.getLongitudeMax(), range.getLatitudeMin(), range.getLatitudeMax()));
		CoordinateRange other = new CoordinateRange(new Coordinates(20, -40));
		range.add(other);
		// The first corner is (min longitude, min latitude) and the second is (max longitude, max
		// latitude): here (-3, -40) and (20, 8).
		Coordinates[] corners = range.getMinMaxCoords();
		assertEquals(Arrays.asList(-3.0, -40.0, 20.0, 8.0), Arrays.asList(corners[0].getLongitude(), corners[0].getLatitude(), corners[1].getLongitude(), corners[1].getLatitude()));
	}

	@Test
	public void vertexGivesTheOtherOfItsTwoEdgesOnly() throws Exception {
		MapVertex vertex = new MapVertex(0, 0, 1);
		vertex.addEdge(7L);
		vertex.addEdge(8L);
		assertEquals(8, vertex.getOtherEdge(7));
		try {
			vertex.getOtherEdge(9);
			// AssertionError is not an Exception, so the catch below cannot swallow this failure.
			throw new AssertionError("a foreign edge must throw");
		} catch (Exception e) {
			assertEquals("You specified a vertex that doesn't belong to this edge!", e.getMessage());
		}
	}
}
