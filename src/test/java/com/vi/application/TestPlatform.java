/*
 * Stands in for the platform around the application service: resetPeers starts three Thrift
 * servers that record what the service sends, cypher and clearGraph work on the embedded graph,
 * clearConfig empties the config-store folder and waitFor polls for asynchronous results. The
 * recorded lists and the metrics map are static and shared by every test in the JVM, so tests call
 * resetPeers before acting to start from empty records.
 */
package com.vi.application;

import com.vi.api.application.HostDetails;
import com.vi.api.metrixservicequery.EntityMetricsData;
import com.vi.api.metrixservicequery.MetrixQueryService;
import com.vi.api.probeosproxyservice.ThriftProbeOSProxyService;
import com.vi.casemanagement.CaseManagement;
import com.vi.casemanagement.InputEventObj;
import com.vi.casemanagement.NotificationObj;
import com.vi.commons.thrift.ThriftServerFactory;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;
import com.vi.graph.EmbeddedGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.thrift.TProcessor;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/** Test helper: recording platform peers (started once per JVM), graph and config-store resets, polling. */
public final class TestPlatform {
    /**
     * Copy-on-write lists, since Thrift server threads add entries while the test thread reads
     * them.
     */
    public static final List<NotificationObj> notifications = new CopyOnWriteArrayList<>();
    public static final List<InputEventObj> events = new CopyOnWriteArrayList<>();
    public static final List<HostDetails> refreshedHosts = new CopyOnWriteArrayList<>();
    /** entity uid -> metric -> value, answered by the metrics peer */
    public static final Map<String, Map<String, Double>> metrics = new ConcurrentHashMap<>();
    /**
     * Guarded by the synchronized resetPeers; the servers are started only once because a second
     * start would need the same ports.
     */
    private static boolean peersStarted;

    private TestPlatform() {
    }

    /** Starts the three recording peers once, and empties what they recorded. */
    public static synchronized void resetPeers() throws Exception {
        if (!peersStarted) {
            CaseManagement.Iface cm = new CaseManagement.Iface() {
                public void sendHealthNotification(NotificationObj n) { notifications.add(n); }
                public void saveEntityEvent(List<InputEventObj> e) { events.addAll(e); }
            };
            ThriftProbeOSProxyService.Iface proxy = refreshedHosts::addAll;
            // Answers only ids with an entry in metrics: with metrics holding u1 and a request for
            // u1 and u2, the reply holds one EntityMetricsData, for u1.
            MetrixQueryService.Iface metrix = (request, ids, data, filter, alarm) -> {
                List<EntityMetricsData> answer = new ArrayList<>();
                for (String id : ids.getEntityIds()) {
                    if (metrics.containsKey(id)) {
                        answer.add(new EntityMetricsData(id, metrics.get(id)));
                    }
                }
                return answer;
            };
            serve(new CaseManagement.Processor<>(cm), ThriftUtil.getPort(CaseManagement.Iface.class));
            serve(new ThriftProbeOSProxyService.Processor<>(proxy), ThriftUtil.getPort(ThriftProbeOSProxyService.Iface.class));
            serve(new MetrixQueryService.Processor<>(metrix), ThriftUtil.getPort(MetrixQueryService.Iface.class));
            peersStarted = true;
        }
        // Cleared on every call, the first included, so records from an earlier test never leak
        // into the next.
        notifications.clear();
        events.clear();
        refreshedHosts.clear();
        metrics.clear();
    }

    private static void serve(TProcessor processor, int port) throws Exception {
        ThriftServerFactory.createServer(new ThriftService() {
            public TProcessor getProcessor() { return processor; }
            public int getPort() { return port; }
        }).start();
    }

    /** Deletes every node and relationship of the test graph. */
    public static void clearGraph() {
        cypher("MATCH (n) DETACH DELETE n", Collections.emptyMap());
    }

    /** Runs Cypher on the test graph and returns its rows as plain maps. */
    public static List<Map<String, Object>> cypher(String query, Map<String, Object> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Resources close in reverse order, result before transaction; tx.success marks the
        // transaction to commit on close, so CREATE and DELETE queries persist.
        try (Transaction tx = EmbeddedGraph.get().beginTx(); Result result = EmbeddedGraph.get().execute(query, params)) {
            result.forEachRemaining(row -> {
                // A LinkedHashMap keeps the column order, which AgentlessDiscoveryTest.q relies on
                // to read the first column.
                Map<String, Object> plain = new java.util.LinkedHashMap<>();
                row.forEach((k, v) -> plain.put(k, EmbeddedGraph.plain(v)));
                rows.add(plain);
            });
            tx.success();
        }
        return rows;
    }

    /** Empties the test config-store folder. */
    public static void clearConfig() {
        File dir = new File(System.getProperty("vi.config.dir"));
        // mkdirs first so listFiles finds a folder on the very first run; only the folder's direct
        // entries are deleted.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    /** Waits up to the given seconds for the condition; returns whether it held. */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The long multiplication keeps large waits from overflowing int; the condition is tried
        // every 100 ms, e.g. about 100 tries for 10 seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last try after the deadline, so a condition that turns true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }
}
