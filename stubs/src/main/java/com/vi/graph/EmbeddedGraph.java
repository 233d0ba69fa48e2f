// Stand-in for the platform's graph database: the one embedded Neo4j of this JVM, on the folder vi.graph.dir.
package com.vi.graph;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;

/**
 * Opens the embedded Neo4j store once per JVM, on first use, and shuts it down with the JVM.
 * Used by GraphStoreClient, CollectorUploadService, FilterServiceClient and HostCache.
 */
public final class EmbeddedGraph {
    private static GraphDatabaseService db;

    private EmbeddedGraph() {
    }

    public static String getDirectory() {
        return System.getProperty("vi.graph.dir", "data/graph");
    }

    public static synchronized GraphDatabaseService get() {
        if (db == null) {
            GraphDatabaseService opened = new GraphDatabaseFactory()
                    .newEmbeddedDatabaseBuilder(new File(getDirectory()))
                    .setConfig("dbms.udc.enabled", "false")
                    .newGraphDatabase();
            Runtime.getRuntime().addShutdownHook(new Thread(opened::shutdown, "graph-store-shutdown"));
            db = opened;
        }
        return db;
    }

    /** A query value as plain Java (nodes and relationships as maps, arrays as lists); call inside the transaction. */
    public static Object plain(Object value) {
        if (value instanceof Node) {
            Node node = (Node) value;
            Map<String, Object> map = new LinkedHashMap<>();
            List<String> labels = new ArrayList<>();
            for (Label label : node.getLabels()) {
                labels.add(label.name());
            }
            map.put("labels", labels);
            node.getAllProperties().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Relationship) {
            Relationship rel = (Relationship) value;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", rel.getType().name());
            rel.getAllProperties().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Path) {
            return value.toString();
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }
}
