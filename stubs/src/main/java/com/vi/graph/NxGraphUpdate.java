// Stand-in for the platform's graph update: the entities and edges one publish writes to the graph store.
package com.vi.graph;

import com.vi.collector.IUpdateMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NxGraphUpdate {

    public static class Metadata {
        private final long discoveryTime;
        private final String probeId;
        private final IUpdateMetadata.DiscoveryType discoveryType;

        /** The builder passes no customer, schema file or probe type. */
        public Metadata(long discoveryTime, String customerUuid, String schemaFilename, String probeType, String probeId,
                        IUpdateMetadata.DiscoveryType discoveryType) {
            this.discoveryTime = discoveryTime;
            this.probeId = probeId;
            this.discoveryType = discoveryType;
        }

        @Override
        public String toString() {
            return "probeId=" + probeId + " discoveryType=" + discoveryType + " discoveryTime=" + discoveryTime;
        }
    }

    /** A directed edge of the update, e.g. ChildEntity from a host to an IP address. */
    public static final class Edge {
        public final NxNode from;
        public final String type;
        public final NxNode to;

        Edge(NxNode from, String type, NxNode to) {
            this.from = from;
            this.type = type;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Edge)) {
                return false;
            }
            Edge e = (Edge) o;
            return from.equals(e.from) && type.equals(e.type) && to.equals(e.to);
        }

        @Override
        public int hashCode() {
            return Objects.hash(from, type, to);
        }
    }

    private final Metadata metadata;
    private final Map<NxNode, NxNode> nodes = new LinkedHashMap<>();
    private final Set<Edge> edges = new LinkedHashSet<>();

    public NxGraphUpdate(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** Adds the node unless an equal one is there; returns the node the update holds. */
    public synchronized NxNode addNode(NxNode node) {
        NxNode held = nodes.putIfAbsent(node, node);
        if (held == null) {
            return node;
        }
        held.takeUid(node.getUid());
        return held;
    }

    public synchronized void addEdge(INxNode from, String type, INxNode to) {
        edges.add(new Edge(addNode((NxNode) from), type, addNode((NxNode) to)));
    }

    public synchronized Collection<NxNode> getNodes() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    public synchronized Set<Edge> getEdges() {
        return Collections.unmodifiableSet(edges);
    }
}
