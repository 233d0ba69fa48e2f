// Stand-in for the platform's collector upload: writes graph updates straight into the embedded Neo4j store.
package com.vi.graph.collector.upload;

import com.vi.graph.EmbeddedGraph;
import com.vi.graph.NxGraphUpdate;
import com.vi.graph.NxNode;
import com.vi.model.schema.NxGraphSchema;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.schema.IndexDefinition;

/**
 * publish merges each entity by label and key (or by uid when the update node has one), sets the properties the update
 * carries, creates or renews its edges (EndTime Long.MAX_VALUE) and ends the alive edges a completeness mark covers
 * but the update does not carry. One publish is one transaction.
 */
public class CollectorUploadService {
    private static final Logger log = LogManager.getLogger(CollectorUploadService.class);
    private static final Object PUBLISH_LOCK = new Object();

    public CollectorUploadService() {
    }

    public String getUploadRootDir() {
        return new File(EmbeddedGraph.getDirectory()).getAbsolutePath();
    }

    /** Indexes each entity type on its key and uid. */
    public void register(NxGraphSchema schema) {
        GraphDatabaseService db = EmbeddedGraph.get();
        synchronized (PUBLISH_LOCK) {
            try (Transaction tx = db.beginTx()) {
                for (String type : schema.getEntityTypes()) {
                    Label label = Label.label(type);
                    Set<String> indexed = new HashSet<>();
                    for (IndexDefinition index : db.schema().getIndexes(label)) {
                        index.getPropertyKeys().forEach(indexed::add);
                    }
                    for (String property : new String[] {type + "Key", "uid"}) {
                        if (!indexed.contains(property)) {
                            db.schema().indexFor(label).on(property).create();
                        }
                    }
                }
                tx.success();
            }
        }
    }

    public void publish(NxGraphUpdate update) {
        synchronized (PUBLISH_LOCK) {
            long now = System.currentTimeMillis();
            GraphDatabaseService db = EmbeddedGraph.get();
            try (Transaction tx = db.beginTx()) {
                Map<NxNode, Node> stored = new HashMap<>();
                for (NxNode node : update.getNodes()) {
                    Node entity = mergeNode(db, node);
                    if (entity != null) {
                        stored.put(node, entity);
                    }
                }
                Set<Long> carried = new HashSet<>();
                for (NxGraphUpdate.Edge edge : update.getEdges()) {
                    Node from = stored.get(edge.from);
                    Node to = stored.get(edge.to);
                    if (from == null || to == null) {
                        log.warn("Skipping edge {} {} {}: an end is not in the store", edge.from, edge.type, edge.to);
                        continue;
                    }
                    carried.add(mergeEdge(from, edge.type, to).getId());
                }
                int ended = 0;
                for (Map.Entry<NxNode, Node> entry : stored.entrySet()) {
                    for (NxNode.IsComplete mark : entry.getKey().getCompleteMarks()) {
                        ended += endUncarried(entry.getValue(), mark, carried, now);
                    }
                }
                tx.success();
                log.debug("Published {} entities and {} edges, ended {} edges ({})", stored.size(), carried.size(), ended,
                        update.getMetadata());
            }
        }
    }

    private Node mergeNode(GraphDatabaseService db, NxNode node) {
        Label label = Label.label(node.getType());
        Node entity = null;
        if (node.getUid() != null) {
            entity = first(db.findNodes(label, "uid", node.getUid()));
        }
        if (entity == null && node.getTypeKey() != null) {
            entity = first(db.findNodes(label, node.getTypeKeyName(), node.getTypeKey()));
        }
        if (entity == null) {
            if (node.getTypeKey() == null) {
                log.warn("Skipping {} without key and unknown uid {}", node.getType(), node.getUid());
                return null;
            }
            entity = db.createNode(label);
            entity.setProperty(node.getTypeKeyName(), node.getTypeKey());
            entity.setProperty("uid", node.getUid() != null ? node.getUid() : UUID.randomUUID().toString());
            entity.setProperty("EndTime", Long.MAX_VALUE);
            for (Map.Entry<String, Object> property : node.getCreateDefaults().entrySet()) {
                setValue(entity, property.getKey(), property.getValue());
            }
        } else if (!entity.hasProperty("uid")) {
            entity.setProperty("uid", UUID.randomUUID().toString());
        }
        entity.setProperty("Type", node.getType());
        for (Map.Entry<String, Object> property : node.getProperties().entrySet()) {
            setValue(entity, property.getKey(), property.getValue());
        }
        return entity;
    }

    private Relationship mergeEdge(Node from, String type, Node to) {
        RelationshipType relType = RelationshipType.withName(type);
        Relationship found = null;
        for (Relationship rel : from.getRelationships(Direction.OUTGOING, relType)) {
            if (rel.getEndNode().equals(to)) {
                found = rel;
                break;
            }
        }
        if (found == null) {
            found = from.createRelationshipTo(to, relType);
        }
        found.setProperty("EndTime", Long.MAX_VALUE);
        return found;
    }

    private int endUncarried(Node entity, NxNode.IsComplete mark, Set<Long> carried, long now) {
        int ended = 0;
        Direction direction = mark.outgoingOnly ? Direction.OUTGOING : Direction.BOTH;
        Iterable<Relationship> rels = mark.edgeType == null ? entity.getRelationships(direction)
                : entity.getRelationships(direction, RelationshipType.withName(mark.edgeType));
        for (Relationship rel : rels) {
            Object endTime = rel.getProperty("EndTime", null);
            boolean alive = endTime instanceof Number && ((Number) endTime).longValue() > now;
            boolean neighbourMatches = mark.neighbourType == null
                    || rel.getOtherNode(entity).hasLabel(Label.label(mark.neighbourType));
            if (alive && neighbourMatches && !carried.contains(rel.getId())) {
                rel.setProperty("EndTime", now);
                ended++;
            }
        }
        return ended;
    }

    private static void setValue(Node entity, String name, Object value) {
        if (value == null) {
            entity.removeProperty(name);
        } else if (value instanceof Collection) {
            entity.setProperty(name, ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value.getClass().isArray()) {
            entity.setProperty(name, value);
        } else {
            entity.setProperty(name, String.valueOf(value));
        }
    }

    private static Node first(ResourceIterator<Node> nodes) {
        try (ResourceIterator<Node> it = nodes) {
            return it.hasNext() ? it.next() : null;
        }
    }
}
