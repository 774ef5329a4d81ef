/*
 * Groups map edges into clusters, keeping a bounding box for each live cluster and a link from
 * each absorbed cluster to the cluster that took it in. tryMerge finds the current root groups of
 * the given edges, then starts a new group, merges several into one, or grows the single one, and
 * finally stamps every edge with the chosen group. getRoot follows those links, which is how
 * MapEdge.getGroup reports an up-to-date group after merges. All state is static and shared, and
 * init must supply the edge map before tryMerge runs.
 */
package main.java.encephalon.cluster;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import main.java.encephalon.dto.CoordinateRange;
import main.java.encephalon.dto.MapEdge;
import main.java.encephalon.profiler.Profiler;
import main.java.encephalon.profiler.Task;

public class ClusteringManager {

    private static Profiler profiler;
    /**
     * roots holds a bounding box only for groups that are still roots, while rootMap maps every
     * group created to the group it was merged into, or to null while it is a root.
     */
    private static HashMap<Long, CoordinateRange> roots = new HashMap<>();
    private static HashMap<Long, Long> rootMap = new HashMap<>();
    private static HashMap<Long, MapEdge> edgeData = new HashMap<>();

    /**
     * Group ids start at 1 and are not reused, since clearRoots does not reset this counter.
     */
    private static long id = 1;

    private ClusteringManager() {
    }

    public static void init(Profiler profiler, HashMap<Long, MapEdge> edgeData) {
        ClusteringManager.profiler = profiler;
        ClusteringManager.edgeData = edgeData;
    }

    public static synchronized long tryMerge(Set<Long> edges, CoordinateRange coordBox) throws Exception {
        if (edges.size() == 0) {
            return 0;
        }

        HashSet<Long> clusterList = new HashSet<>();
        for (long l : edges) {
            MapEdge edge = edgeData.get(l);
            if (edge.getGroup() != null && edge.getGroup() != -1) {
                clusterList.add(edge.getGroup());
            }
        }

        Long parent = null;

        synchronized (rootMap) {
            if (clusterList.size() == 0) {
                parent = id++;
                rootMap.put(parent, null);
                roots.put(parent, coordBox);
            } else if (clusterList.size() >= 2) {
                parent = clusterList.iterator().next();

                for (long groupNum : clusterList) {
                    if (parent != groupNum) {
                        rootMap.put(groupNum, parent);
                        roots.get(parent).add(roots.get(groupNum));
                        roots.remove(groupNum);
                        continue;
                    }

                    roots.get(parent).add(coordBox);
                }
            } else {
                parent = clusterList.iterator().next();
                roots.get(parent).add(coordBox);
            }
        }
        // Group reads and writes stay under the class lock, which clearRoots and getRoot share.
        for (long l : edges) {
            MapEdge edge = edgeData.get(l);
            edge.setGroup(parent);
        }

        return 0;
    }

    public static HashMap<Long, CoordinateRange> getRoots() {
        return roots;
    }

    public static synchronized HashMap<Long, CoordinateRange> clearRoots() {
        synchronized (roots) {
            roots.clear();
            rootMap.clear();
        }
        return roots;
    }

    public static synchronized Long getRoot(Long group) throws Exception {
        if (group == null) {
            return null;
        }

        Task t = new Task(profiler, null, "Root Chain", null);
        long initial = group;
        // The walk stops at a group whose rootMap entry is null, including a group absent from the
        // map, or when the chain comes back to the starting group, which then throws below.
        while (rootMap.get(group) != null && rootMap.get(group) != initial) {
            group = rootMap.get(group);
        }

        t.end();

        if (rootMap.get(group) == null) {
            return group;
        }

        throw new Exception("Infinite Loop Chain!");
    }

}
