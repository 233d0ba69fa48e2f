/*
 * Builds suggested applications from network traffic between hosts and writes them back to the
 * graph. run queries pairs of hosts that talk through IP or network conversations, turns the rows
 * into an undirected host graph, splits it into connected or biconnected components, keeps those
 * within the configured size range, and passes them to resolveConflictsAndCreateApps. That method
 * compares each component with cached suggested applications and existing applications, then
 * creates, reuses, ends or conflict-marks entries. All these changes gather in the shared
 * modelBuilder, which run publishes once at the end.
 */
package com.vi.application.creation;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.common.discovery.ApplicationCache;
import com.vi.application.common.discovery.ConflictResolutionHelper;
import com.vi.application.common.discovery.ObservationEngine;
import com.vi.application.scoring.SuggestedApplicationScoring;
import com.vi.application.utils.Utils;
import com.vi.collector.IUpdateMetadata;
import com.vi.commons.core.Pair;
import com.vi.commons.core.properties.StringProperty;
import com.vi.graph.GraphStoreClient;
import com.vi.graph.NxNode;
import com.vi.graph.Parameters;
import com.vi.graph.Results;
import com.vi.graph.collector.upload.CollectorUploadService;
import com.vi.graph.model.app.ApplicationsModelBuilder;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxSuggestedApplication;
import com.vi.model.schema.NxGraphSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.BiconnectivityInspector;
import org.jgrapht.alg.ConnectivityInspector;
import org.jgrapht.graph.DefaultEdge;

/**
 * Creates Applications from the network data
 *
 */
public class DefaultApplicationCreationTask implements IApplicationCreationTask {

    private GraphStoreClient graphStoreClient;

    private CollectorUploadService uploadService;

    /**
     * Collects every create and update made during a run; run publishes its pending update at the
     * end.
     */
    private ApplicationModelBuilderImpl modelBuilder;

    private final static Logger logger = LogManager.getLogger(DefaultApplicationCreationTask.class);
    private final static Logger auditLog = LogManager.getLogger("ApplicationDiscoveryStatus");

    public DefaultApplicationCreationTask() throws Exception {
        this(new GraphStoreClient());
    }

    /**
     * Registers the application graph schema with a new upload service, which run later uses to
     * publish the model builder's update.
     */
    public DefaultApplicationCreationTask(GraphStoreClient graphStoreClient) throws Exception {
        this.graphStoreClient = graphStoreClient;
        this.uploadService = new CollectorUploadService();
        NxGraphSchema graphSchema = ApplicationsModelBuilder.getGraphSchema();
        uploadService.register(graphSchema);

        modelBuilder = new ApplicationModelBuilderImpl("SSH_WMI_CONFIGURATION__ID",
                IUpdateMetadata.DiscoveryType.Partial);

    }

    @Override
    public void run() {

        logger.info("Invoking the application creation thread");
        try {
            List<String> excludedServices = getExcludedList(ApplicationServiceProperties.IGNORE_NETWORK_SERVICES_FOR_APP_CREATION);
            List<String> excludedHosts = getExcludedList(ApplicationServiceProperties.IGNORE_HOSTS_FOR_APP_CREATION);

            String cypher = buildAppCreationQuery(excludedServices, excludedHosts);

            logger.trace("Executing cypher : {}", cypher);
            // Both lists are always passed as parameters, even when empty; the query text refers
            // to them only when the matching list is non-empty.
            Results results = graphStoreClient.executeCypher(cypher, new Parameters().addStrings("excludedServices", excludedServices)
                    .addStrings("excludedHosts", excludedHosts));

            // Each row describes two communicating hosts (keys, types, uids, components), and
            // UndirectedGraphConverter builds the host graph from these rows using the model
            // builder.
            UndirectedGraph<NxNode, DefaultEdge> hostGraph = (UndirectedGraph<NxNode, DefaultEdge>) results.getConvertedResults(new UndirectedGraphConverter(modelBuilder));

            // With no edges there is nothing to group, so the run ends here and nothing is
            // published.
            if (hostGraph == null || hostGraph.edgeSet() == null || hostGraph.edgeSet().size() == 0) {
                logger.info("No hosts communicating with each other currently. No applications found");
                return;
            }

            Set<Set<NxNode>> biConnectedApps = new HashSet<>();
            List<Set<NxNode>> connectedApps = new ArrayList<>();

            // Only one of the two collections is filled. Biconnected vertex components split the
            // graph at hosts whose removal would disconnect it, giving smaller groups that can
            // share such hosts, while connected sets give disjoint and larger groups.
            if ((Boolean) ApplicationServiceProperties.ENABLE_BICONNECTED_COMPONENTS.getValue()) {
                logger.info("Enabled fine grain app creation. This algorithm tends to create more granular apps");
                final BiconnectivityInspector<NxNode, DefaultEdge> biconnectivityInspector = new BiconnectivityInspector<>(hostGraph);
                biConnectedApps = biconnectivityInspector.getBiconnectedVertexComponents();
            } else {
                logger.info("Finding all the connected components in the host graph");
                final ConnectivityInspector<NxNode, DefaultEdge> connectivityInspector = new ConnectivityInspector<>(hostGraph);
                connectedApps = connectivityInspector.connectedSets();
            }

            // One of the two counts is always zero here, since only one branch above ran.
            logger.debug("Discovered {} connected components and {} bi-connected components ", connectedApps.size(), biConnectedApps.size());
            if (biConnectedApps.size() > 0) {
                // Merging into one list lets the rest of the run treat both algorithms alike.
                connectedApps.addAll(biConnectedApps); // Add all the other suggested applications to the connected components list
            }
            if (logger.isDebugEnabled()) {
                for (Set<NxNode> hosts : connectedApps) {
                    StringBuilder nodeNames = new StringBuilder();
                    for (NxNode node : hosts) {
                        // Each host is labelled by its display label, falling back to its name and
                        // then its type key when those are blank.
                        nodeNames.append(StringUtils.isBlank(node.getDisplayLabel()) ? StringUtils.isBlank(node.getName()) ? node.getTypeKey() : node.getName() : node.getDisplayLabel()).append(" ");
                    }
                    logger.debug("Discovered a connected app with size={},  nodes: {}", hosts.size(), nodeNames.toString());
                }
            }


            // Keeps components whose size lies within both bounds inclusive; with a minimum of 2
            // and a maximum of 10, a set of 12 hosts is dropped and a set of 2 is kept.
            connectedApps = connectedApps.parallelStream().filter((set) -> {
                return set.size() <= (long) ApplicationServiceProperties.APPLICATION_SIZE_MAX.getValue() && set.size() >= (long) ApplicationServiceProperties.APPLICATION_SIZE_MIN.getValue();
            }).collect(Collectors.toList());


            logger.debug("Discovered {} connected components with the right size(bigger than or equal to {} and smaller than  or equal to {})", connectedApps.size(), ApplicationServiceProperties.APPLICATION_SIZE_MIN.getValue(), ApplicationServiceProperties.APPLICATION_SIZE_MAX.getValue());
            if (connectedApps != null && connectedApps.size() != 0) {
                resolveConflictsAndCreateApps(connectedApps);
            }

            // Publishing has its own catch so its failure is logged on its own. It runs even when
            // no component passed the size filter, sending whatever the model builder holds.
            try {
                uploadService.publish(modelBuilder.getUpdate());
            } catch (Exception ex) {

                logger.error("Application Creation Failed on publishing suggested applications to the graph");
                logger.error(ex.getMessage(), ex);
            }

            logger.info("Finished the application creation thread");
        } catch (Exception e) {
            // Catches everything so that no exception leaves run.
            logger.error("Application creation failed", e);
        }


    }


    /**
     * Each component is checked in turn, and an exception on one is logged before the loop moves
     * on to the next. vwAppCache serves lookups of existing applications and suggestedAppCache
     * those of suggested applications. The number of newly created suggested apps is reported at
     * the end.
     */
    private void resolveConflictsAndCreateApps(List<Set<NxNode>> connectedApps) {

        int newSuggestedAppCount = 0;
        ApplicationCache vwAppCache = new ApplicationCache();

        ApplicationCache suggestedAppCache = new ApplicationCache(graphStoreClient, true, false, "VirtualWisdom");

        // Scoring is built over the whole filtered list before the loop, and each component's
        // score is then looked up from it.
        SuggestedApplicationScoring suggestedApplicationScoring = new SuggestedApplicationScoring(connectedApps);

        for (Set<NxNode> hosts : connectedApps) {

            if (logger.isDebugEnabled()) {
                StringBuilder nodeNames = new StringBuilder();
                for (NxNode node : hosts) {
                    nodeNames.append(StringUtils.isBlank(node.getDisplayLabel()) ? StringUtils.isBlank(node.getName()) ? node.getTypeKey() : node.getName() : node.getDisplayLabel()).append(" ");
                }
                logger.debug("Now checking the connected app with size={},  nodes: {}", hosts.size(), nodeNames.toString());
            }

            try {
                Set<String> hostKeySet = ConflictResolutionHelper.convertHostNodesToKeys(hosts);
                Double score = suggestedApplicationScoring.getApplicationScore(hosts);


                // To check against suggested application, determine if there are indeed a match suggested app key
                Pair<String, Boolean> matchKeyAndPerfectionForSuggested = ConflictResolutionHelper.getMatchAppKey(hosts, suggestedAppCache, true);
                String suggestedConflictingAppKey = matchKeyAndPerfectionForSuggested.first();

                // To check against application, determine if there are indeed a match app key
                Pair<String, Boolean> matchKeyAndPerfectionForVWApp = ConflictResolutionHelper.getMatchAppKeyByHostKeys(hostKeySet, vwAppCache, true);
                String vwConflictingAppKey = matchKeyAndPerfectionForVWApp.first();

                NxSuggestedApplication nxSuggestedApplication = null;
                // first holds the key of a matching suggested app or null, and second is true only
                // for a perfect match, which gives three cases: perfect match, partial match or
                // none.
                if (matchKeyAndPerfectionForSuggested.second()) {
                    // If there exists a perfect match suggested app
                    String suggestedAppUid = suggestedAppCache.getApplicationUid(suggestedConflictingAppKey);
                    // The existing entry is reused through the model builder instead of creating a
                    // new one, and its ignore state is restored from the cache before deciding
                    // whether to skip it.
                    NxSuggestedApplication existingSuggestedApp = modelBuilder.updateSuggestedApplication(suggestedConflictingAppKey, suggestedAppUid);
                    //Set ignoreOn property to udpate ignore status in graph model
                    long ignoredOn = suggestedAppCache.getApplicationIgnoredOn(suggestedConflictingAppKey);
                    ObservationEngine.updateIgnore(ignoredOn, existingSuggestedApp);
                    if (existingSuggestedApp.getIgnore()) {
                        // If the suggested app is already ignored, skip it without doing other conflict checking
                        logger.debug("There already exists an ignored suggested application: {} with same set of hosts, do nothing", matchKeyAndPerfectionForSuggested.first());
                        continue;
                    } else {
                        // If perfect match is found for suggested app and it is not ignored, update this particular suggested app
                        nxSuggestedApplication = existingSuggestedApp;
                    }
                } else if (suggestedConflictingAppKey != null) {
                    // If there is no perfect matching suggested app, but there are conflicting suggested app,
                    // Remove conflict key for conflicting apps to see whether it conflicts with other apps
                    String suggestedAppUid = suggestedAppCache.getApplicationUid(suggestedConflictingAppKey);

                    // This is read before the old suggested app is ended, so any application it
                    // pointed to can have its conflict key cleared below.
                    String conflictingAppKey = suggestedAppCache.getApplicationConflictWith(suggestedConflictingAppKey);

                    // The log lines appear only when the helper reports success; the application
                    // clean-up below runs either way.
                    if (AppCreationHelper.removeNxSuggestedApplicationByKey(modelBuilder, suggestedConflictingAppKey, suggestedAppUid, logger)) {
                        logger.info("Removed an existing SuggestedApplication key=={}, because we have a newer suggested app with similar set of hosts to be created", suggestedConflictingAppKey);

                        auditLog.info("Removed an existing SuggestedApplication key=={}, because we have a newer suggested app with similar set of hosts to be created", suggestedConflictingAppKey);
                    }
                    if (StringUtils.isNotBlank(conflictingAppKey)) {
                        String appUid = vwAppCache.getApplicationUid(conflictingAppKey);
                        NxApplication existingVWApp = modelBuilder.updateApplication(conflictingAppKey, appUid);
                        // An empty conflict key lets the check further down mark this application
                        // again for a new suggested app.
                        existingVWApp.setConflictKey("");
                    }
                }

                // A perfect match with an existing application means no suggested app is needed: a
                // reused suggested app is ended and nothing new is created.
                if (matchKeyAndPerfectionForVWApp.second()) {
                    logger.debug("There already exists an application(key={}) with the same host set. No need to create a suggested application", vwConflictingAppKey);
                    if (nxSuggestedApplication != null) {
                        nxSuggestedApplication.setEndTime(System.currentTimeMillis());
                        logger.info("Removed an existing SuggestedApplication key=={}, because it is not conflicting with Application key={} any more", nxSuggestedApplication.getSuggestedApplicationKey(), vwConflictingAppKey);
                        auditLog.info("Removed an existing SuggestedApplication key=={}, because it is not conflicting with Application key={} any more", nxSuggestedApplication.getSuggestedApplicationKey(), vwConflictingAppKey);
                    }
                    continue;
                }

                // Reached either with a reused perfect match that is not ignored or with no
                // suggested app at all; only the second case counts as new.
                if (nxSuggestedApplication == null) {
                    newSuggestedAppCount++;
                    nxSuggestedApplication = modelBuilder.newSuggestedApplication(hosts);

                    nxSuggestedApplication.setDiscoveredBy("VirtualWisdom");

                    for (NxNode each : hosts) {
                        modelBuilder.addChildEntity(nxSuggestedApplication, each);
                    }

                    logger.info("Created SuggestedApplication key={}, contains hosts {}", nxSuggestedApplication.getSuggestedApplicationKey(), hostKeySet);

                    auditLog.info("SuggestedApplication key={}, contains hosts {} created in VW", nxSuggestedApplication.getSuggestedApplicationKey(), hostKeySet);
                } else {

                    // Conflict fields are reset so stale conflicts are dropped; they are set again
                    // below if a partial match with an application still exists.
                    nxSuggestedApplication.setConflict(false);
                    nxSuggestedApplication.setConflictsWith("");
                    nxSuggestedApplication.setConflictDiscoveredBy("");
                    logger.debug("Clean up conflict for existing SuggestedApplication key={} before checking again", nxSuggestedApplication.getSuggestedApplicationKey());
                }
                // longValue truncates, so a score of 7.9 is stored as 7.
                nxSuggestedApplication.setScore(score.longValue());
                // A non-null key here can only be a partial match, because a perfect match already
                // hit continue above.
                if (vwConflictingAppKey != null) { // Add the conflict info for suggested app


                    nxSuggestedApplication.setConflict(true);
                    nxSuggestedApplication.setConflictsWith(vwConflictingAppKey);
                    nxSuggestedApplication.setConflictDiscoveredBy(vwAppCache.getApplicationDiscoveredBy(vwConflictingAppKey));

                    String appUid = vwAppCache.getApplicationUid(vwConflictingAppKey);
                    NxApplication existingVWApp = modelBuilder.updateApplication(vwConflictingAppKey, appUid);

                    // The application's own conflict marker is overwritten only when it is blank
                    // or equals VirtualWisdom ignoring case. Any other value is left alone,
                    // although the suggested app still records the conflict.
                    if (StringUtils.isBlank(existingVWApp.getConflictKey()) || !StringUtils.isNotBlank(existingVWApp.getConflictKey()) || "VirtualWisdom".equalsIgnoreCase(existingVWApp.getConflictKey())) {
                        ConflictResolutionHelper.setApplicationConflictProperty(modelBuilder, vwConflictingAppKey, appUid, nxSuggestedApplication);
                        logger.info("Marked conflict for SuggestedApplication key={} containing hosts {} conflicted with Application key={} containing hosts {}", nxSuggestedApplication.getSuggestedApplicationKey(), hostKeySet, vwConflictingAppKey, vwAppCache.getApplicationHosts(vwConflictingAppKey));

                        auditLog.info("SuggestedApplication key={} marked for conflict with Application {}", nxSuggestedApplication.getSuggestedApplicationKey(), vwConflictingAppKey);
                    }
                }
            } catch (Exception e) {
                logger.error("Application creation failed for instance of hosts : {}", ConflictResolutionHelper.convertHostNodesToKeys(hosts), e);
            }
        }

        logger.debug("Totally created {} suggested application", newSuggestedAppCount);

        // Reports zero as the first count and the number of new suggested apps as the second.
        Utils.sendAppCreationNotificationToCM(0, newSuggestedAppCount);


    }


    /**
     * Matches pairs of hosts, Hyper-V VMs, virtual machines or partitions, each owning an IP
     * address joined to a common IP or network conversation node. The filters use the {name}
     * parameter syntax under the Cypher 3.2 prefix, and a conversation with no NetworkService
     * always passes the service filter. Each host key is read from the property named by the
     * node's Type plus Key, so a Type of Host reads HostKey.
     */
    private String buildAppCreationQuery(List<String> excludedServices, List<String> excludedHosts) {

        StringBuilder sb = new StringBuilder("CYPHER 3.2 MATCH (h1)-[:ChildEntity]-(:IPAddress)-[]-(n)-[]-(:IPAddress)-[:ChildEntity]-(h2) where (n:IPConversation or n:NetworkConversation) and " +
                "(h1:Host or h1:HyperVVM or h1:VirtualMachine or h1:Partition) and (h2:Host or h2:HyperVVM or h2:VirtualMachine or h2:Partition) ");

        if (excludedServices != null && !excludedServices.isEmpty()) {
            sb.append(" and (n.NetworkService is null OR NOT(n.NetworkService in {excludedServices})) ");
        }

        if (excludedHosts != null && !excludedHosts.isEmpty()) {
            sb.append(" and NOT(h1.DisplayLabel in {excludedHosts}) and NOT(h2.DisplayLabel in {excludedHosts}) ");
        }


        sb.append(" return h1[h1.Type + 'Key'] as key1, h2[h2.Type + 'Key'] as key2, h1.Type, h2.Type, h1.uid, h2.uid, h1.Components, h2.Components order by key1");

        return sb.toString();
    }


    /**
     * Splits on commas with any surrounding whitespace and drops blank entries, so "ssh, ,dns"
     * gives [ssh, dns]. The asList result is copied into an ArrayList because its fixed-size list
     * does not support removal. Any failure, such as a null value, yields an empty list, and the
     * query then leaves that filter out.
     */
    private List<String> getExcludedList(StringProperty property) {
        List<String> result = new ArrayList<>();
        try {
            result = new ArrayList<>(Arrays.asList(((String) property.getValue()).split("\\s*,\\s*")));
            result.removeIf(h -> StringUtils.isBlank(h));
        } catch (Exception e) {
            logger.error("Unable to fetch excluded property {}", property, e);
        }
        return result;
    }


}
