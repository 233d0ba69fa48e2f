package com.vi.application.common.discovery;

import com.vi.api.graph._ResultField;
import com.vi.api.graph._ResultRow;
import com.vi.graph.GraphStoreClient;
import com.vi.graph.Parameters;
import com.vi.graph.Results;
import com.vi.graph.converters.IResultsConverter;
import com.vi.graph.converters.IRowVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads application-to-host links from the graph once, in the constructor, and never reloads them.
 * Map keys are application keys.
 */
public class ApplicationCache {
    private boolean isSuggestedApplication;
    private String[] discoveredBy = null;
    private boolean includeUserCreatedApps = false;
    private Map<String, ApplicationStub> appMap = new HashMap<>();
    private final Logger logger = LogManager.getLogger(ApplicationCache.class);

    public ApplicationCache() {
        // discoveredBy is null here, so no DiscoveredBy condition is added and the
        // includeUserCreatedApps flag has no effect.
        this(new GraphStoreClient(), false, true, (String[]) null);
    }


    /**
     * Caches either Discovered Applications or Suggested Applications based on the passed attributes
     *
     * @param graphStoreClient         NxGraph client
     * @param isSuggestedApplication   flag to indicate whether to cache Suggested Application Data
     * @param includeUserCreatedApps   flag to indicate user created applications are also be cached
     * @param discoveredBy             Name of the source by which Applications should be picked from cache
     */
    public ApplicationCache(GraphStoreClient graphStoreClient, boolean isSuggestedApplication, boolean includeUserCreatedApps, String... discoveredBy) {
        this.isSuggestedApplication = isSuggestedApplication;
        this.discoveredBy = discoveredBy;
        this.includeUserCreatedApps = includeUserCreatedApps;
        // If the query fails, the error is only logged and the map stays empty.
        init(graphStoreClient);
    }


    public Map<String, ApplicationStub> getApplicationMap() {
        return appMap;
    }

    public Set<String> getApplicationHosts(String appKey) {
        // An unknown key gets a fresh empty set that is not stored, so adding to it does not
        // change the cache.
        return appMap.getOrDefault(appKey, new ApplicationStub()).hosts;
    }

    public String getApplicationUid(String appKey) {
        return appMap.getOrDefault(appKey, new ApplicationStub()).uid;
    }

    public Long getApplicationIgnoredOn(String appKey) {
        // Gives 0 for an unknown key, because the default stub has ignoredOn 0.
        return appMap.getOrDefault(appKey, new ApplicationStub()).ignoredOn;
    }

    public String getApplicationConflictWith(String appKey) {
        return appMap.getOrDefault(appKey, new ApplicationStub()).conflictWith;
    }

    public String getApplicationDiscoveredBy(String appKey) {
        // Never returns null. A missing key or a null DiscoveredBy gives "".
        ApplicationStub applicationStub = appMap.getOrDefault(appKey, new ApplicationStub());
        if (applicationStub.discoveredBy != null) {
            return applicationStub.discoveredBy;
        }
        return "";
    }


    /**
     * Fetches the Applications from NX Graph based on the classifying the Discovered and Suggested Applications and
     * put them in a map for further evaluation
     * Key will be the application key attribute and the map value is an collection of VI entities which are associated with application as children entity
     *
     * @param graphStoreClient NxGraph client
     */
    private void init(GraphStoreClient graphStoreClient) {
        String cypher = "";
        try {

            // assuming this is discovered application
            String appType = "Application";
            String conflictKey = "ConflictKey";
            // Suggested applications use a different node label and a different conflict property
            // name.
            if (isSuggestedApplication) {
                appType = "SuggestedApplication";
                conflictKey = "ConflictsWith";
            }

            String discoveredByCondition = "";

            if (this.discoveredBy != null) {
                // including user created application picking up condition.
                discoveredByCondition = "(" + (includeUserCreatedApps ? "m.DiscoveredBy is null or " : "") + "m.DiscoveredBy in ['" + String.join("','", discoveredBy) + "']) and ";
            }

            // Query fetches the applications for each host and also attaches the attributes (ignoredOn, discoveredBy , uid) corresponding to each application
            cypher = "CYPHER 3.2 "
                    + "MATCH (n)-[rel:ChildEntity]-(m:" + appType + ") "
                    + "where rel.EndTime > timestamp() "
                    + "and " + discoveredByCondition
                    + "(n:Host or n:HyperVVM or n:Partition or n:VirtualMachine) "
                    + "and m.EndTime > timestamp() "
                    + "return n[n.Type+'Key'] as hostKey, "
                    + "m." + appType + "Key as applicationKey , "
                    + "m.uid as uid, "
                    + "m.IgnoredOn as IgnoredOn, "
                    + "m.DiscoveredBy as DiscoveredBy, "
                    + "m." + conflictKey + " as ConflictKey";

            Results results = graphStoreClient.executeCypher(cypher, new Parameters());
            // Each row is passed to ApplicationConverter.visit, which fills appMap directly.
            results.getConvertedResults(new ApplicationConverter());
        } catch (Exception e) {
            logger.error("Failed cypher query of application to hosts for caching, cypher=<{}>. Error:{}", cypher, e);
        }
    }


    public static class ApplicationStub {
        String key;
        String uid;
        Set<String> hosts = new HashSet<>();
        long ignoredOn;
        String discoveredBy = "";
        String conflictWith = "";

        public ApplicationStub() {
        }

        public ApplicationStub(final String key, final String uid, final Set<String> hosts, final long ignoredOn, final String discoveredBy, final String conflictWith) {
            this.key = key;
            this.uid = uid;
            this.hosts = hosts;
            this.ignoredOn = ignoredOn;
            this.discoveredBy = discoveredBy;
            this.conflictWith = conflictWith;
        }

        public void addHost(String hostKey) {
            this.hosts.add(hostKey);
        }

    }

    /**
     * Writes straight into the enclosing cache's appMap, and getValue returns that same map.
     */
    private class ApplicationConverter implements IResultsConverter<Map<String, ApplicationStub>>, IRowVisitor {

        public Map<String, ApplicationStub> getValue() {
            return appMap;
        }

        @Override
        public void visit(Results results) {

        }

        @Override
        public void visit(_ResultRow resultRow) {

            if (resultRow != null) {
                List<_ResultField> fields = resultRow.getFields();
                if (fields != null) {
                    try {
                        // Indexes 0 to 5 follow the order of the cypher return clause: hostKey,
                        // applicationKey, uid, IgnoredOn, DiscoveredBy, ConflictKey.
                        String hostKey = fields.get(0).getStringValue();
                        String applicationKey = fields.get(1).getStringValue();
                        String uid = fields.get(2).getStringValue();
                        Long ignoredOn = fields.get(3).getLongValue();
                        String discoveredBy = fields.get(4).getStringValue();
                        String conflictKey = fields.get(5).getStringValue();
                        // The default stub is built for every row, even when the key is already
                        // cached. If getLongValue gives null, unboxing into the long parameter
                        // throws, and the catch skips the row. The first row for a key fixes uid,
                        // ignoredOn, discoveredBy and conflict, and later rows only add hosts.
                        ApplicationStub stub = appMap.getOrDefault(applicationKey, new ApplicationStub(applicationKey, uid, new HashSet<>(), ignoredOn, discoveredBy, conflictKey));
                        // A blank host key is not added, but the application is still cached.
                        if (StringUtils.isNotBlank(hostKey)) {
                            stub.addHost(hostKey);
                        }
                        appMap.put(applicationKey, stub);
                    } catch (Exception e) {
                        logger.warn("Exception occurred in extracting the field {}", fields.toString(), e);
                    }
                }
            }
        }
    }
}
