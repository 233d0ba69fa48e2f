// Stand-in for the platform's existing-host cache: alive hosts of the embedded graph store, found by name, IP address or WWN.
package com.vi.api.application.common.discovery;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.graph.EmbeddedGraph;
import com.vi.graph.NxNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

/**
 * Loads once, in the constructor, the alive Host, VirtualMachine, HyperVVM and Partition entities with their HostName,
 * WWNs (property "WWNs": a string array, or one comma-separated string) and the addresses of their alive ChildEntity
 * IPAddress entities (property "Address", else the IPAddressKey). A found host is returned as an update node of the
 * given builder.
 */
public class HostCache {
    private static final Logger log = LogManager.getLogger(HostCache.class);
    private static final List<String> HOST_TYPES = Arrays.asList("Host", "VirtualMachine", "HyperVVM", "Partition");
    private static final String QUERY = "MATCH (h) WHERE any(l IN labels(h) WHERE l IN $types) AND h.EndTime > timestamp() "
            + "WITH h, head([l IN labels(h) WHERE l IN $types]) AS type "
            + "OPTIONAL MATCH (h)-[r:ChildEntity]-(ip:IPAddress) WHERE r.EndTime > timestamp() "
            + "RETURN type, h[type + 'Key'] AS key, h.uid AS uid, h.HostName AS hostName, h.WWNs AS wwns, "
            + "collect(coalesce(ip.Address, ip.IPAddressKey)) AS ips ORDER BY type, key";

    private static final class Host {
        final String type;
        final String key;
        final String uid;

        Host(String type, String key, String uid) {
            this.type = type;
            this.key = key;
            this.uid = uid;
        }
    }

    private final ApplicationModelBuilderImpl modelBuilder;
    private final List<Host> hosts = new ArrayList<>();
    private final Map<String, Host> byName = new HashMap<>();
    private final Map<String, Host> byAddress = new HashMap<>();
    private final Map<String, Host> byWwn = new HashMap<>();

    public HostCache(ApplicationModelBuilderImpl modelBuilder) {
        this.modelBuilder = modelBuilder;
        try {
            load();
        } catch (RuntimeException e) {
            log.error("Unable to load the existing hosts from the graph store", e);
        }
    }

    private void load() {
        GraphDatabaseService db = EmbeddedGraph.get();
        try (Transaction tx = db.beginTx();
             Result result = db.execute(QUERY, Collections.singletonMap("types", HOST_TYPES))) {
            while (result.hasNext()) {
                Map<String, Object> row = result.next();
                Object key = row.get("key");
                if (key == null) {
                    continue;
                }
                Object uid = row.get("uid");
                Host host = new Host((String) row.get("type"), String.valueOf(key), uid == null ? null : String.valueOf(uid));
                hosts.add(host);
                index(byName, host, row.get("hostName"));
                for (Object ip : (Collection<?>) row.get("ips")) {
                    index(byAddress, host, ip);
                }
                Object wwns = row.get("wwns");
                if (wwns instanceof String[]) {
                    for (String wwn : (String[]) wwns) {
                        index(byWwn, host, wwn);
                    }
                } else if (wwns instanceof String) {
                    for (String wwn : ((String) wwns).split(",")) {
                        index(byWwn, host, wwn);
                    }
                }
            }
            tx.success();
        }
        log.debug("Loaded {} existing hosts", hosts.size());
    }

    private static void index(Map<String, Host> map, Host host, Object value) {
        String normal = normalise(value == null ? null : String.valueOf(value));
        if (normal != null) {
            map.putIfAbsent(normal, host);
        }
    }

    private static String normalise(String value) {
        return StringUtils.isBlank(value) ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    public NxNode getExistingHost(String hostname, Set<String> ips) {
        return getExistingHost(hostname, ips, null);
    }

    /** The host with this name (ignoring case), else with one of these addresses, else with one of these WWNs; or null. */
    public NxNode getExistingHost(String hostname, Set<String> ips, Set<String> wwns) {
        Host host = find(byName, Collections.singleton(hostname));
        if (host == null) {
            host = find(byAddress, ips);
        }
        if (host == null) {
            host = find(byWwn, wwns);
        }
        if (host == null) {
            return null;
        }
        switch (host.type) {
            case "VirtualMachine":
                return modelBuilder.updateVirtualMachine(host.key, host.uid);
            case "HyperVVM":
                return modelBuilder.updateHyperVVM(host.key, host.uid);
            case "Partition":
                return modelBuilder.updatePartition(host.key, host.uid);
            default:
                return modelBuilder.updateHost(host.key, host.uid);
        }
    }

    private static Host find(Map<String, Host> map, Collection<String> values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            String normal = normalise(value);
            if (normal != null && map.containsKey(normal)) {
                return map.get(normal);
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return hosts.isEmpty();
    }

    public int size() {
        return hosts.size();
    }
}
