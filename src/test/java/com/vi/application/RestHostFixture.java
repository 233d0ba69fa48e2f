package com.vi.application;

import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.document.VIDocument;
import com.vi.stubs.rest.RestHostStandIn;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/** Test helper: the REST host stand-in in this JVM on a free port, answering JSON files the tests write; graph seeding and reads. */
public final class RestHostFixture {
    public final Path data;
    public final int port;

    /** auth: the stand-in's --user/--password or --token options. Its certificate is trusted through javax.net.ssl.trustStore. */
    public RestHostFixture(boolean https, String... auth) throws Exception {
        Path base = Files.createDirectories(Paths.get(System.getProperty("vi.config.dir")).toAbsolutePath().getParent());
        data = Files.createTempDirectory(base, "resthost");
        port = freePort();
        String keystore = base.resolve("resthost.p12").toString();
        List<String> args = new ArrayList<>(List.of("--port", "" + port, "--data", data.toString(), "--keystore", keystore));
        if (https) {
            args.add("--https");
        }
        args.addAll(List.of(auth));
        RestHostStandIn.main(args.toArray(new String[0]));
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The answer to GET /path; single quotes stand for double quotes. */
    public void put(String path, String json) throws Exception {
        Path file = data.resolve(path + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.replace('\'', '"'));
    }

    /** Waits until Quartz runs nothing and holds no one-off job. */
    public static void awaitIdle() throws Exception {
        Scheduler q = quartz();
        TestPlatform.waitFor(60, () -> {
            try {
                return q.getCurrentlyExecutingJobs().isEmpty() && q.getJobKeys(GroupMatcher.groupEndsWith("_manual")).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** After awaitIdle, empties peers, graph and config store and seeds alive Hosts (key = name) with one address each. */
    public static void reset(String... nameAndIp) throws Exception {
        awaitIdle();
        TestPlatform.resetPeers();
        TestPlatform.clearGraph();
        TestPlatform.clearConfig();
        for (int i = 0; i < nameAndIp.length; i += 2) {
            TestPlatform.cypher("CREATE (:Host {HostKey:$n, HostName:$n, Type:'Host', uid:'u-'+$n, EndTime:$e})-[:ChildEntity {EndTime:$e}]->"
                    + "(:IPAddress {IPAddressKey:$ip, Type:'IPAddress', uid:'u-'+$ip, EndTime:$e})",
                    Map.of("n", nameAndIp[i], "ip", nameAndIp[i + 1], "e", Long.MAX_VALUE));
        }
    }

    /** The Quartz scheduler behind QuartzScheduler, started. */
    public static Scheduler quartz() throws Exception {
        QuartzScheduler.getInstance().start();
        return new StdSchedulerFactory().getScheduler();
    }

    /** Waits until Quartz no longer holds the job. */
    public static boolean awaitGone(JobKey key) throws Exception {
        Scheduler q = quartz();
        return TestPlatform.waitFor(30, () -> {
            try {
                return !q.checkExists(key);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Alive applications -> keys of their hosts. */
    public static Map<String, Set<String>> apps() {
        Map<String, Set<String>> apps = new TreeMap<>();
        for (Map<String, Object> row : TestPlatform.cypher("MATCH (a:Application)-[r:ChildEntity]->(h:Host) WHERE a.EndTime > timestamp() "
                + "AND r.EndTime > timestamp() RETURN a.ApplicationKey AS a, h.HostKey AS h", Map.of())) {
            apps.computeIfAbsent((String) row.get("a"), k -> new TreeSet<>()).add((String) row.get("h"));
        }
        return apps;
    }

    public static Object hostProperty(String hostKey, String property) {
        return TestPlatform.cypher("MATCH (h:Host {HostKey:$k}) RETURN h[$p] AS v", Map.of("k", hostKey, "p", property)).get(0).get("v");
    }

    public static <T extends VIDocument> T doc(String id, Class<T> type) {
        try {
            return new ConfigStore().getDocumentById(id, type);
        } catch (Exception e) {
            return null;
        }
    }
}
