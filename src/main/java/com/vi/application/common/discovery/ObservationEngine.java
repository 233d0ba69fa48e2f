/*
 * Builds graph updates from host and application observations of several sources (SSH/WMI,
 * ServiceNow, AppDynamics, Dynatrace, OS discovery) and publishes them through a
 * CollectorUploadService that the constructor registers with the application graph schema. Most
 * submit methods hand a job to the shared ObservationEngineScheduler keyed by the config id, so
 * the work runs later; the ServiceNow path instead runs at once in the caller's thread with a
 * builder and host cache the caller supplies. The application sources first match their hosts to
 * existing hosts through a HostCache, then resolveConflictCreateApp skips, updates, suggests or
 * creates an application, counting new applications and suggestions in a two-slot array that feeds
 * a notification sent after a successful publish. The engine is a lazily created singleton.
 */
package com.vi.application.common.discovery;

import com.google.common.collect.Iterables;
import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.config.ApplicationConfig;
import com.vi.api.application.common.discovery.HostCache;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.api.application.itsm.servicenow.ServiceNowConfigDoc;
import com.vi.application.apm.appdynamics.config.AppDynamicsHost;
import com.vi.application.apm.appdynamics.config.AppDynamicsObservation;
import com.vi.application.apm.dynatrace.config.DynatraceObservation;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.discovery.config.IPConversation;
import com.vi.application.creation.AppCreationHelper;
import com.vi.application.creation.ApplicationCreationScheduler;
import com.vi.application.creation.DefaultApplicationCreationTask;
import com.vi.application.itsm.servicenow.Hardware;
import com.vi.application.itsm.servicenow.Service;
import com.vi.application.scoring.SuggestedApplicationScoring;
import com.vi.application.utils.Utils;
import com.vi.collector.IUpdateMetadata;
import com.vi.commons.core.Pair;
import com.vi.filtering.FilterService;
import com.vi.filtering.FilterServiceClient;
import com.vi.filtering.dto.FilterDTO;
import com.vi.filtering.request.FilterRequest;
import com.vi.graph.GraphStoreClient;
import com.vi.graph.INxNode;
import com.vi.graph.NxGraphUpdate;
import com.vi.graph.NxNode;
import com.vi.graph.collector.upload.CollectorUploadService;
import com.vi.graph.model.app.ApplicationsModelBuilder;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxIPConversation;
import com.vi.graph.model.app.NxSuggestedApplication;
import com.vi.graph.model.app.NxTier;
import com.vi.graph.model.common.NxIPAddress;
import com.vi.graph.util.EntityType;
import com.vi.model.schema.NxGraphSchema;
import com.vi.probeos.discovery.OSDiscoveryPublisher;
import com.vi.probeos.discovery.OSDiscoveryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Observation Engine takes observations and publishes them to the graph store. Jobs are submitted through the
 * ObservationEngineScheduler, keyed by the configuration id.
 */
public class ObservationEngine {
  /**
   * Shared by every scheduled submit method; each job is keyed by the config id and its boolean
   * result goes straight back to the caller.
   */
  private final ObservationEngineScheduler scheduler = new ObservationEngineScheduler();
  private final CollectorUploadService uploadService = new CollectorUploadService();
  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed engine to
   * other threads.
   */
  private static volatile ObservationEngine instance;
  private static final Logger log = LogManager.getLogger(ObservationEngine.class);
  /**
   * A named logger apart from the class logger, carrying the status lines about what was created,
   * skipped or found per discovery run.
   */
  private static final Logger auditLog = LogManager.getLogger("ApplicationDiscoveryStatus");

  /**
   * Registering the schema can throw; getInstance lets that exception reach its caller, and no
   * instance is stored in that case.
   */
  private ObservationEngine() throws Exception {
    NxGraphSchema graphSchema = ApplicationsModelBuilder.getGraphSchema();
    uploadService.register(graphSchema);
  }

  /**
   * creating the model builder and submitting the
   * observations to graph store
   * @param config - agentless configuration
   * @param observations - list of discovered host information
   */
  public boolean submitSSHWMIObservations(ApplicationConfig config, final List<DiscoveredHostObservation> observations) {
    // The lambda only captures config and observations; all model building and publishing happen
    // when the scheduler runs the job, labelled by makeJobMessage.
    return scheduler.schedule(config.getId(), () -> {
      String probeId = config.getId();
      //Create the model builder
      log.info("Preparing SSH/WMI observations for submission to the graph store ");
      // One builder per job, marked as a Partial discovery update, collects every host, address
      // and conversation entity for this batch before a single publish.
      ApplicationModelBuilderImpl modelBuilder = new ApplicationModelBuilderImpl(probeId,
          IUpdateMetadata.DiscoveryType.Partial);
      if (observations != null) {
        auditLog.info("Start submitting SSH/WMI observations for {} hosts ", observations.size());
        // One cache for the whole batch, tied to this builder, so every observation and every
        // conversation endpoint is matched against the same set of existing hosts.
        HostCache hostCache = new HostCache(modelBuilder);
        //Create for each host and it's child as details
        for (DiscoveredHostObservation observation : observations) {
          // An observation with a blank host id is dropped entirely, so none of its addresses or
          // conversations reach the graph either.
          if (StringUtils.isBlank(observation.getHostId())) {
            log.warn("Observation has null id. Skipping. {}", observation);
            continue;
          }

          log.trace("Creating host in the model builer {}", observation.getHostId());
          //Create an existing host in model builder from the host cache
          NxNode vwHost = hostCache.getExistingHost(observation.getHostname(), observation.getIpAddresses(), observation.getWwns());
          NxNode host = modelBuilder.newHost(observation.getHostId(), observation.getHostname(), observation.getOsVersion(), observation.getRole(),
              observation.getDomain(), observation.getComponents(), vwHost);
          //Create and add ip address to the host
          Map<String, NxIPAddress> ipAddressMap = new HashMap<>();
          // Each address becomes a version-4 address entity whose numeric value comes from
          // ipv4StringToLong, attached as a child of the new host.
          for (String ip : observation.getIpAddresses()) {
            log.trace("Creating ip address in model builder {}", ip);
            // Example: hostname "db01" with domain "corp.local" gives "db01.corp.local"; a blank
            // domain or "WORKGROUP" in any letter case leaves "db01". The value is the same for
            // every address of the host.
            String fqdn = observation.getHostname();
            if (!StringUtils.isBlank(observation.getDomain()) && !"WORKGROUP".equalsIgnoreCase(observation.getDomain())) {
              fqdn += "." + observation.getDomain();
            }
            NxIPAddress ipAddress = modelBuilder.newIPAddress(ip, 4, ip, Utils.ipv4StringToLong(ip), fqdn);
            modelBuilder.addChildEntity(host, ipAddress);
            // Recording this host's address entities lets the conversation step below reuse them
            // instead of creating a second entity for the same address.
            ipAddressMap.put(ip, ipAddress);
          }
          // Add IP conversation entities to model builder
          addIPConversationEntitiesToModel(modelBuilder, hostCache, observation, ipAddressMap);
        }
      }

      try {
        log.debug("Publishing SSH/WMI observations for submission in the graph store {}", uploadService.getUploadRootDir());
        // A publish failure is only logged; the job still goes on to schedule application creation
        // below.
        uploadService.publish(modelBuilder.getUpdate());
        log.debug("Finished publishing SSH/WMI observations for submission in the graph store {}", uploadService.getUploadRootDir());
        auditLog.info("Finished submitting SSH/WMI observations for {} hosts ", observations.size());
      } catch (Exception ex) {
        log.error(ex.getMessage(), ex);
      }

      //Schedule application creation after publishing the graph update to graph store
      try {
        log.debug("Invoking application creation");
        // Sits in its own try block, so it is reached whether or not the publish threw, and a
        // scheduling failure is logged without ending the job with an exception.
        ApplicationCreationScheduler.getInstance().schedule(new DefaultApplicationCreationTask());
      } catch (Exception e) {
        log.error("Unable to schedule app creation", e);
      }
    }, scheduler.makeJobMessage(config));
  }

  /**
   * Runs inline rather than through the scheduler, using the caller's builder and host cache;
   * returns true for a null or empty map without publishing, and false only when publishing fails.
   */
  public boolean submitServiceNowObservations(ApplicationConfig config, Map<String, Object> snServiceMap, HostCache hostCache,
                                              ApplicationModelBuilderImpl modelBuilder) {
    if (snServiceMap == null || snServiceMap.size() == 0) {
      log.warn("ServiceNow service map is empty. Skip updating GraphStore.");
      return true;
    }
    // The config must be a ServiceNowConfigDoc; any other ApplicationConfig makes this cast throw
    // ClassCastException.
    ServiceNowConfigDoc snConfig = (ServiceNowConfigDoc) config;
    // Criticality-to-tier map used further down to place each application in a tier.
    Map<String, String> tierMap = snConfig.getCriticalityToTierMap();

    int totalAppCnt = 0;
    // Slot 0 counts newly created applications and slot 1 counts suggested applications;
    // resolveConflictCreateApp increments them through the shared array.
    int[] countNewAppsAndSuggested = new int[] {0, 0};
    for (Object obj : snServiceMap.values()) {
      // Every map value must be a Service; other types make this cast throw.
      Service service = (Service) obj;
      if (service == null) {
        log.warn("Skip one null ServiceNow service.");
        continue;
      }
      String serviceName = service.getName();
      if (StringUtils.isEmpty(serviceName)) {
        auditLog.warn("Skip creating one ServiceNow application. Service name is empty.");
        continue;
      }
      // The service name is the application key used for matching against existing applications
      // and suggestions.
      String appNodeKey = serviceName;
      // Null hardware sets become empty sets so the concatenation in getVWHostsForServiceNowApp
      // can iterate both without a null check.
      Set<Hardware> associatedHardwareSet =
          service.getAssociatedHardwareSet() != null ? service.getAssociatedHardwareSet() : new HashSet<>();
      Set<Hardware> relatedHardwareSet = service.getRelatedHardwareSet() != null ? service.getRelatedHardwareSet() : new HashSet<>();
      List<NxNode> vwHosts =
          getVWHostsForServiceNowApp(relatedHardwareSet, associatedHardwareSet, modelBuilder, hostCache, serviceName);
      resolveConflictCreateApp("ServiceNow", vwHosts, modelBuilder, appNodeKey,
          service.getCriticality(), tierMap, countNewAppsAndSuggested);
      // Counts every named service handed to resolution, including ones skipped there for size or
      // an existing match, so the audit total is services processed rather than applications
      // created.
      totalAppCnt++;
    }
    try {
      log.info("Updating new entities in graph store");
      // Publishes every entity built for all services at once; on failure the method returns false
      // and no creation notification is sent.
      uploadService.publish(modelBuilder.getUpdate());
      // Reports the new-application and suggestion counts from slots 0 and 1, sent only after the
      // publish above succeeded.
      Utils.sendAppCreationNotificationToCM(countNewAppsAndSuggested[0], countNewAppsAndSuggested[1]);
      auditLog.info("Totally updated {} ServiceNow applications in graph store.", totalAppCnt);
      return true;
    } catch (Exception e) {
      log.error("Failed to update ServiceNow entities in graph store", e);
      return false;
    }
  }

  /**
   * Same scheduled flow as SSH/WMI, but each observation is one application; no criticality or
   * tier map is passed, so these applications never get a tier here.
   */
  public boolean submitAppDynamicsObservations(ApplicationConfig config, final List<AppDynamicsObservation> observations) {
    return scheduler.schedule(config.getId(), () -> {
      String probeId = config.getId();
      //Create the model builder
      log.info("Preparing AppDynamics observations for submission to the graph store ");
      ApplicationModelBuilderImpl modelBuilder = new ApplicationModelBuilderImpl(probeId,
          IUpdateMetadata.DiscoveryType.Partial);
      int [] countNewAppsAndSuggested = new int [] {0, 0};
      if (observations != null) {
        auditLog.info("Start submitting AppDynamics observations for {} hosts ", observations.size());
        HostCache hostCache = new HostCache(modelBuilder);
        //Create for each host and it's child as details
        for (AppDynamicsObservation observation : observations) {
          // The AppDynamics application name serves as the application key.
          String appNodeKey = observation.getAppName();
          List<NxNode> vwHosts = getVWHostsForAppDynamicsApp(observation.getAppDynamicsHosts(), modelBuilder, hostCache, appNodeKey);
          // Every application in the batch adds to the same builder and counters, so one publish
          // below covers them all.
          resolveConflictCreateApp("AppDynamics", vwHosts, modelBuilder, appNodeKey, null, null, countNewAppsAndSuggested);
        }
      }

      try {
        log.debug("Publishing AppDynamics observations for submission in the graph store {}", uploadService.getUploadRootDir());
        uploadService.publish(modelBuilder.getUpdate());
        log.debug("Finished publishing AppDynamics observations for submission in the graph store {}", uploadService.getUploadRootDir());
        auditLog.info("Finished submitting AppDynamics observations for {} hosts ", observations.size());
        // Sent only once the publish above succeeded.
        Utils.sendAppCreationNotificationToCM(countNewAppsAndSuggested[0], countNewAppsAndSuggested[1]);
      } catch (Exception ex) {
        log.error(ex.getMessage(), ex);
      }
    }, scheduler.makeJobMessage(config));
  }

  /**
   * Like the AppDynamics path, but host matching here also adds each host's IP conversations to
   * the model.
   */
  public boolean submitDynatraceObservations(ApplicationConfig config, final List<DynatraceObservation> observations) {
    return scheduler.schedule(config.getId(), () -> {
      String probeId = config.getId();

      //Create the model builder
      log.info("Preparing Dynatrace observations for submission to the graph store ");

      // One builder per job collects all Dynatrace applications and their hosts before the single
      // publish below.
      ApplicationModelBuilderImpl modelBuilder = new ApplicationModelBuilderImpl(probeId, IUpdateMetadata.DiscoveryType.Partial);

      // One cache for the whole batch, so hosts shared by several Dynatrace applications resolve
      // to the same existing host nodes.
      HostCache hostCache = new HostCache(modelBuilder);
      int [] countNewAppsAndSuggested = new int [] {0, 0};
      //Create for each host and it's child as details
      for (DynatraceObservation observation : observations) {
        String appNodeKey = observation.getAppName();
        List<NxNode> vwHosts = getVWHostsForDynatraceApp(observation.getDiscoveredHostObservations(), modelBuilder, hostCache, appNodeKey);
        resolveConflictCreateApp("Dynatrace", vwHosts, modelBuilder, appNodeKey, null, null, countNewAppsAndSuggested);
      }

      try {
        log.debug("Publishing Dynatrace observations for submission in the graph store {}", uploadService.getUploadRootDir());
        uploadService.publish(modelBuilder.getUpdate());
        log.debug("Finished publishing Dynatrace observations for submission in the graph store {}", uploadService.getUploadRootDir());
        auditLog.info("Finished submitting Dynatrace observations for {} hosts ", observations.size());
        Utils.sendAppCreationNotificationToCM(countNewAppsAndSuggested[0], countNewAppsAndSuggested[1]);
      } catch (Exception ex) {
        log.error(ex.getMessage(), ex);
      }
    }, scheduler.makeJobMessage(config));
  }

  //##### SECTION DEFINING UTILITY METHODS #####//

  private void resolveConflictCreateApp(String discoveredBy,
                                        List<NxNode> vwHosts,
                                        ApplicationModelBuilderImpl modelBuilder,
                                        String appNodeKey,
                                        String criticality,
                                        Map<String, String> tierMap,
                                        int [] countNewAppsAndSuggested) {
    // Hosts outside the configured bounds skip the application with nothing added to the builder
    // and counters unchanged. Example: with a minimum of 2 and a maximum of 50, a one-host or
    // 51-host application is skipped and 2 to 50 hosts go on.
    if ((vwHosts.size() < (Long) ApplicationServiceProperties.APPLICATION_SIZE_MIN.getValue())
        || (vwHosts.size() > (Long) ApplicationServiceProperties.APPLICATION_SIZE_MAX.getValue())) {
      log.debug("Skip creating {} application <{}>, which contains {} hosts. " +
              "An application must contain minimum {} and maximum {} hosts.", discoveredBy, appNodeKey, vwHosts.size(),
          ApplicationServiceProperties.APPLICATION_SIZE_MIN.getValue(), ApplicationServiceProperties.APPLICATION_SIZE_MAX.getValue());
      auditLog.warn("Skip creating {} application <{}>, which contains {} hosts. " +
              "An application must contain minimum {} and maximum {} hosts.", discoveredBy, appNodeKey, vwHosts.size(),
          ApplicationServiceProperties.APPLICATION_SIZE_MIN.getValue(), ApplicationServiceProperties.APPLICATION_SIZE_MAX.getValue());
      return;
    }

    // Label building is guarded so the loop runs only at debug level; each host is shown by
    // display label, else name, else type key.
    if (log.isDebugEnabled()) {
      StringBuilder nodeNames = new StringBuilder();
      for (NxNode node : vwHosts) {
        nodeNames.append((org.apache.commons.lang.StringUtils.isBlank(node.getDisplayLabel()) ?
            (org.apache.commons.lang.StringUtils.isBlank(node.getName()) ?
                node.getTypeKey() : node.getName()) : node.getDisplayLabel())).append(" ");
      }
      log.debug("Now checking the connected app with size={},  nodes: {}", vwHosts.size(), nodeNames.toString());
    }

    // The client and both caches are built anew on every call; nothing is reused between
    // applications of the same batch.
    GraphStoreClient graphStoreClient = new GraphStoreClient();
    ApplicationCache vwAppCache = new ApplicationCache(); //existing VW apps
    ApplicationCache suggestedAppCache = new ApplicationCache(graphStoreClient, true, false, null); //existing suggested apps

    //Before create this application, check its host nodes to see if all hosts and same hosts as any existing VW application in graph
    Pair<String, Boolean> matchKeyAndPerfection = ConflictResolutionHelper.getMatchAppKey(vwHosts, vwAppCache, true);
    // matchKey is the key of an existing application whose hosts match these hosts, possibly null;
    // the boolean says whether the match is perfect.
    String matchKey = matchKeyAndPerfection.first();
    boolean perfectMatch = matchKeyAndPerfection.second();
    // A perfect match is skipped when the matched application came from another source or has the
    // same key. Example: AppDynamics "Billing" whose hosts exactly equal those of a
    // ServiceNow-discovered "Payments" is skipped; a same-source match under a different key falls
    // through to the branches below.
    if (perfectMatch && (!discoveredBy.equalsIgnoreCase(vwAppCache.getApplicationDiscoveredBy(matchKey))
            || appNodeKey.equalsIgnoreCase(matchKey))) {
      //hosts with the same hosts app discovered either by itself or same-named app discovered earlier and exists in VW already, skip creating
      log.info("found the same existing vw Application key={} for this {} application {}, " +
          "skip creating Application/SuggestedApplication for it", matchKey, discoveredBy, appNodeKey);
      // A leftover suggestion under this key would duplicate the existing application, so it is
      // removed in the same update.
      if (suggestedAppCache.getApplicationMap().containsKey(appNodeKey)) {
        //the same application already exists as SuggestedApplication, remove it first
        String suggestedAppUid = suggestedAppCache.getApplicationUid(appNodeKey);
        AppCreationHelper.removeNxSuggestedApplicationByKey(modelBuilder, appNodeKey, suggestedAppUid,
            matchKey, log, auditLog);
      }
      // Already present in VW run criticality part of the ServiceNow algorithm
      if (StringUtils.isNotBlank(criticality) && discoveredBy.equalsIgnoreCase(vwAppCache.getApplicationDiscoveredBy(matchKey))
          && appNodeKey.equalsIgnoreCase(matchKey))  {
        // Criticality is refreshed only for a same-source, same-key match; the uid lets the
        // builder emit an update for the existing node rather than a new one.
        String appUid = vwAppCache.getApplicationUid(matchKey);
        NxApplication app = modelBuilder.updateApplication(matchKey, appUid);
        updateAppCriticalityAndTier(modelBuilder, app, matchKey, criticality, tierMap);
      }
      // Returning here also bypasses the host loop at the end, so the existing application's host
      // membership is left as it is.
      return;
    }

    //check node names for existing application
    INxNode node;
    // A key match takes priority over a host match: an existing application with this key is
    // updated whatever source discovered it, while criticality below is applied only for the same
    // source.
    if (vwAppCache.getApplicationMap().containsKey(appNodeKey)) {
      /*there is already an application in VW, may contain different hosts, update it so that the new hosts
      replace the old ones*/
      log.info("found an existing vw Application with the same key={} for this {} application {}, " +
              "but different hosts composition. Will just use all new {} hosts replacing old ones and " +
              "remove any SuggestedApplication used to conflict with this one",
          appNodeKey, discoveredBy, appNodeKey, vwHosts.size());
      String appUid = vwAppCache.getApplicationUid(appNodeKey);
      node = modelBuilder.updateApplication(appNodeKey, appUid);//NxApplication edge changed in modelBuilder.addChildEntity
      //clear any conflict recorded on this application
      ((NxApplication) node).setConflictKey("");
      ((NxNode) node).addIsComplete();
      //remove any SuggestedApplication with the same key/conflict in VW
      for (ApplicationCache.ApplicationStub suggestedStub : suggestedAppCache.getApplicationMap().values()) {
        // Case-insensitive, so a suggestion conflicting with "billing" is also removed when this
        // application is "Billing".
        if (appNodeKey.equalsIgnoreCase(suggestedStub.conflictWith)) {
          //remove the suggested application with conflict to this application
          String suggestedAppUid = suggestedAppCache.getApplicationUid(suggestedStub.key);
          AppCreationHelper.removeNxSuggestedApplicationByKey(modelBuilder, suggestedStub.key, suggestedAppUid,
              appNodeKey, log, auditLog);
        }
      }
      //run criticality part of ServiceNow algorithm
      if (StringUtils.isNotBlank(criticality) && discoveredBy.equalsIgnoreCase(vwAppCache.getApplicationDiscoveredBy(appNodeKey))) {
        //only update criticality for applications discovered by the same apm/itsm
        updateAppCriticalityAndTier(modelBuilder, (NxApplication) node, appNodeKey, criticality, tierMap);
      }
    } else if (matchKey != null && !discoveredBy.equalsIgnoreCase(vwAppCache.getApplicationDiscoveredBy(matchKey))) {
      //hosts with the same hosts as one of existing apps in VW, create SuggestedApplication instead
      // create a generic score object
      Set<NxNode> setOfNodes = new HashSet<>(vwHosts);
      // The scoring sees a list holding only this one host set, and the score is for that same
      // set.
      SuggestedApplicationScoring suggestedApplicationScoring = new SuggestedApplicationScoring(Collections.singletonList(setOfNodes));
      // The score is truncated to a whole number when stored, for example 87.9 becomes 87.
      Double score = suggestedApplicationScoring.getApplicationScore(setOfNodes);
      // Both overloads record the matched key and both sources; only ServiceNow supplies a
      // criticality to store on the suggestion.
      if (StringUtils.isNotBlank(criticality)) {
        node = modelBuilder.newSuggestedApplication(appNodeKey, criticality, true,
            score.longValue(), matchKey, discoveredBy, vwAppCache.getApplicationDiscoveredBy(matchKey));
      } else {
        node = modelBuilder.newSuggestedApplication(appNodeKey, true,
            score.longValue(), matchKey, discoveredBy, vwAppCache.getApplicationDiscoveredBy(matchKey));
      }
      log.info("Created a SuggestedApplication containing hosts {} for {} application {} conflicting with " +
              "existing vw Application key={} containing hosts {}",
          ConflictResolutionHelper.convertHostNodesToKeys(vwHosts), discoveredBy, appNodeKey, matchKey,
          vwAppCache.getApplicationHosts(matchKey));
      // Carries the ignore timestamp of an existing suggestion with the same key over to the
      // rebuilt suggestion, so a user's ignore survives rediscovery until it expires.
      long ignoredOn = suggestedAppCache.getApplicationIgnoredOn(appNodeKey);
      updateIgnore(ignoredOn, (NxSuggestedApplication)node);
      // add the conflict key
      String appUid = vwAppCache.getApplicationUid(matchKey);
      // Links the new suggestion to the existing application it conflicts with, using that
      // application's key and uid.
      ConflictResolutionHelper.setApplicationConflictProperty(modelBuilder, matchKey, appUid, (NxSuggestedApplication) node);
      // Counted as a suggestion in slot 1 for the notification sent after publishing.
      countNewAppsAndSuggested[1]++;
    } else {
      //create a new NxApplication in VW
      node = createApp(discoveredBy, modelBuilder, appNodeKey, criticality, tierMap, vwHosts);
      // Counted as a new application in slot 0.
      countNewAppsAndSuggested[0]++;
    }
    // Runs for all three branches above, attaching every matched host to the updated application,
    // the suggestion or the new application.
    for (NxNode vwHost : vwHosts) {//add existing/new hosts to the discovered app instance.
      modelBuilder.addChildEntity(node, vwHost);
    }
  }

  /**
   * Returns the number of pending tasks to be executed by the scheduler
   */
  public int getPendingTaskCount() {
    return scheduler.getPendingTaskCount();
  }

  /**
   * Wraps the arguments in update metadata; a null customer id falls back to a fixed default
   * identifier string.
   */
  public static NxGraphUpdate.Metadata createMetadata(long discoveryTime, String customerId, String schemaFilename,
                                                      String probeType, String probeId,
                                                      IUpdateMetadata.DiscoveryType discoveryType) {
    String uuid = customerId != null ? customerId : "ExampleVendor";
    NxGraphUpdate.Metadata metadata = new NxGraphUpdate.Metadata(discoveryTime, uuid, schemaFilename, probeType,
        probeId, discoveryType);
    return metadata;
  }

  //Given a service, get all related hardware from it and populate the vw host information in model builder
  private List<NxNode> getVWHostsForServiceNowApp(Set<Hardware> relatedHardware, Set<Hardware> associatedHardware,
      ApplicationModelBuilderImpl modelBuilder, HostCache hostCache, String serviceName) {
    List<NxNode> vwHosts = new ArrayList<>();
    // Related hardware is visited before associated hardware, and both feed the same result list.
    for (Hardware hardware : Iterables.concat(relatedHardware, associatedHardware)) {
      if (hardware == null) {
        log.warn("Skip one null hardware associated with Service <{}>.", serviceName);
        continue;
      }
      // Prefers the FQDN and falls back to the hardware name when the FQDN is blank.
      String hostname = StringUtils.defaultIfBlank(hardware.getFqdn(), hardware.getName()); //getName is basically label
      String ipAddress = hardware.getIp();
      // Builds a one-element set holding the IP, which may be null or blank, since this lookup
      // takes a set of addresses.
      NxNode vwHost = hostCache.getExistingHost(hostname, Collections.singletonMap(ipAddress, null).keySet());
      log.debug("Fetched existing host from VW with hostname {} and IPAddress {}", hostname, ipAddress);
      if (vwHost != null) {
        // The matched host's name, OS and domain are overwritten with ServiceNow values, with
        // "unknown" used where ServiceNow has none.
        vwHost.setProperty("HostName", hostname);
        vwHost.setProperty("OSVersion", hardware.getOs() != null ? hardware.getOs(): "unknown");
        vwHost.setProperty("DomainName", hardware.getDomain() != null ? hardware.getDomain() : "unknown");
        if (StringUtils.isBlank(ipAddress)) {
          log.warn("ServiceNow host {} does not have ip.", hostname);
        } else {
          // The address entity carries the hardware FQDN, which may be null, and becomes a child
          // of the matched host.
          NxIPAddress nxIPAddress = modelBuilder.newIPAddress(ipAddress, 4, ipAddress, Utils.ipv4StringToLong(ipAddress), hardware.getFqdn());
          modelBuilder.addChildEntity(vwHost, nxIPAddress);
        }
        vwHosts.add(vwHost);
      } else {
        // Hardware that matches no existing host is dropped, so only known hosts count toward the
        // application size bounds.
        auditLog.warn("Skip one hardware associated with Service <{}>. Hardware <{}>/<{}> is not an existing vw host.",
            serviceName, hostname, ipAddress);
      }
    }
    auditLog.info("Found total {} existing vw hosts associated with the ServiceNow Service <{}>.", vwHosts.size(),
        serviceName);
    return vwHosts;
  }

  private List<NxNode> getVWHostsForAppDynamicsApp(Set<AppDynamicsHost> appDynamicsHosts,
      ApplicationModelBuilderImpl modelBuilder, HostCache hostCache, String appName) {
    List<NxNode> vwHosts = new ArrayList<>();
    // Null entries are skipped; a blank hostname falls back to the host id for both matching and
    // the stored name.
    for (AppDynamicsHost host : appDynamicsHosts) {
      if (host == null) {
        log.warn("Skip one null host associated with Application <{}>.", appName);
        continue;
      }
      String hostname = StringUtils.defaultIfBlank(host.getHostname(), host.getHostId());
      Set<String> ipAddresses = host.getIpAddresses();
      NxNode vwHost = hostCache.getExistingHost(hostname, host.getIpAddresses());
      log.debug("Fetched existing host from VW with hostname {} and IPAddress {}", hostname, ipAddresses);
      if (vwHost != null) {
        vwHost.setProperty("HostName", hostname);
        vwHost.setProperty("OSVersion",
            host.getOsVersion() != null ? host.getOsVersion() : "unknown");
        // Components are stored as the collection's string form, or a fixed message when there are
        // none.
        vwHost.setProperty("Components",
            host.getComponents() != null ? host.getComponents().toString() : "No known components found");
        // Blank addresses are logged and skipped; each other address becomes a version-4 child
        // entity of the matched host.
        for (String ipAddress : ipAddresses) {
          if (StringUtils.isBlank(ipAddress)) {
            log.warn("AppDynamics host {} does not have ip.", hostname);
          } else {
            NxIPAddress nxIPAddress = modelBuilder.newIPAddress(ipAddress, 4,
                ipAddress, Utils.ipv4StringToLong(ipAddress), null);
            modelBuilder.addChildEntity(vwHost, nxIPAddress);
          }
        }
        vwHosts.add(vwHost);
      } else {
        log.debug("Skip one host associated with Application <{}>. AppDynamicsHost <{}>/<{}> is not an existing vw " +
            "host.", appName, hostname, ipAddresses);
        auditLog.warn("Skip one host associated with Application <{}>. AppDynamicsHost <{}>/<{}> is not an existing " +
            "vw host.", appName, hostname, ipAddresses);
      }
    }
    auditLog.info("Found total {} existing vw hosts associated with the AppDynamics <{}>.", vwHosts.size(), appName);
    return vwHosts;
  }

  private List<NxNode> getVWHostsForDynatraceApp(Set<DiscoveredHostObservation> dynatraceHosts,
                                                 ApplicationModelBuilderImpl modelBuilder, HostCache hostCache, String appName) {
    List<NxNode> vwHosts = new ArrayList<>();
    // Unlike the other two lookups, this one also adds the host's IP conversations, seeded with
    // only this host's address entities.
    for (DiscoveredHostObservation host : dynatraceHosts) {
      String hostname = StringUtils.defaultIfBlank(host.getHostname(), host.getHostId());
      Set<String> ipAddresses = host.getIpAddresses();
      NxNode vwHost = hostCache.getExistingHost(hostname, ipAddresses);
      log.debug("Fetched an existing host for app={} from VW with hostname {} and IPAddress {}", appName, hostname, ipAddresses);
      if (vwHost != null) {
        vwHost.setProperty("HostName", hostname);
        vwHost.setProperty("OSVersion", host.getOsVersion() != null ? host.getOsVersion() : "unknown");
        vwHost.setProperty("Components",
            host.getComponents() != null ? host.getComponents().toString() : "unknown");
        Map<String, NxIPAddress> ipAddressMap = new HashMap<>();
        for (String ipAddress : ipAddresses ) {
          if (!StringUtils.isBlank(ipAddress)) {
            NxIPAddress nxIPAddress = modelBuilder.newIPAddress(ipAddress, 4,
                ipAddress, Utils.ipv4StringToLong(ipAddress), null);
            modelBuilder.addChildEntity(vwHost, nxIPAddress);
            ipAddressMap.put(ipAddress, nxIPAddress);
          }
        }
        // The map lets conversations reuse this host's address entities; conversation endpoints
        // not yet in the map get new entities.
        addIPConversationEntitiesToModel(modelBuilder, hostCache, host, ipAddressMap);
        vwHosts.add(vwHost);
      } else {
        log.debug("Skip one host associated with Application <{}>. DiscoveredHostObservation <{}>/<{}> is not an existing vw " +
            "host.", appName, hostname, ipAddresses);
        auditLog.warn("Skip one host associated with Application <{}>. DiscoveredHostObservation <{}>/<{}> is not an existing " +
            "vw host.", appName, hostname, ipAddresses);
      }
    }
    log.debug("Found total {} existing vw hosts associated with the Dynatrace <{}>.", vwHosts.size(), appName);
    auditLog.info("Found total {} existing vw hosts associated with the Dynatrace <{}>.", vwHosts.size(), appName);
    return vwHosts;
  }

  /**
   * Returns the keys of applications whose tier a user set, so automatic tiering leaves them
   * alone; null means the query failed.
   */
  private Set<String> getUserUpdatedAppTier() {
    Set<String> result = new HashSet<>();
    try {
      // Matches Application entities with TierSetByUser true, and the request below asks only for
      // the ApplicationKey attribute of currently existing ones.
      FilterDTO<?> userUpdatedAppFilter = FilterDTO.and(FilterDTO.property("EntityType", FilterDTO.eq("Application")),
          FilterDTO.property("TierSetByUser", FilterDTO.eq(true)));
      FilterService filterService = FilterServiceClient.getInstance();
      log.debug("Fetching applications with user defined tier");
      List<Map<String, Object>> userUpdatedApps =
          (List) filterService.executeFilter(FilterRequest.findEntities().matchingFilter(userUpdatedAppFilter)
              .requestAttributes(Arrays.asList("ApplicationKey"))
              .existingCurrently()).getContent();
      // Null content leaves the result empty. A failure returns null, so no tier is changed.
      if (userUpdatedApps != null) {
        // Each result row is read as a map and its ApplicationKey cast to String; duplicate keys
        // collapse in the set.
        result = userUpdatedApps.stream().map(app -> (String) app.get("ApplicationKey")).collect(Collectors.toSet());
      }
      log.debug("Fetched {} applications with user defined tier", result.size());
    } catch (Exception e) {
      log.error("Unable to fetch the user updated application tiers", e);
      // Null, unlike an empty set, tells updateAppCriticalityAndTier to skip tier changes
      // altogether, since user-set tiers cannot be ruled out.
      return null;
    }
    return result;
  }

  /**
   * If the ignore period has passed the suggestion is un-ignored with ignoredOn reset to -1; a
   * still-running positive ignoredOn keeps it ignored; zero or negative values leave the
   * suggestion untouched.
   */
  public static void updateIgnore(long ignoredOn, NxSuggestedApplication suggestedApplication) {
    if (ConflictResolutionHelper.shouldClearIgnore(ignoredOn)) {
      suggestedApplication.setIgnore(false);
      suggestedApplication.setIgnoredOn(-1L);
      auditLog.info("Un-Ignored an already ignored suggestion {} after the ignore period of {} days",
          suggestedApplication.getSuggestedApplicationKey(), ApplicationServiceProperties.IGNORE_APP_FOR_N_DAYS.getValue());
    } else if (ignoredOn > 0){
      suggestedApplication.setIgnore(true);
    }
  }

  /**
   * Creates the application node, applies criticality and tier, and returns it so the caller can
   * attach hosts.
   */
  private NxApplication createApp(String discoveredBy, ApplicationModelBuilderImpl modelBuilder, String appNodeKey,
      String criticality, Map<String, String> tierMap, List<NxNode> vwHosts) {
    NxApplication app = modelBuilder.newApplication(appNodeKey, "", discoveredBy);
    updateAppCriticalityAndTier(modelBuilder, app, appNodeKey, criticality, tierMap);
    log.info("created a vw Application for {} application {}, criticality {}, containing hosts {}", discoveredBy, appNodeKey, criticality,
        ConflictResolutionHelper.convertHostNodesToKeys(vwHosts));
    auditLog.info("Created a {} application <{}> with <{}> hosts.", discoveredBy, appNodeKey, vwHosts.size());
    return app;
  }

  /**
   * A blank criticality changes nothing; a missing or empty tier map sets criticality only;
   * otherwise the application also gets a tier unless a user set its tier or the user-tier query
   * failed.
   */
  private void updateAppCriticalityAndTier(ApplicationModelBuilderImpl modelBuilder, NxApplication app, String appNodeKey,
      String criticality, Map<String, String> tierMap) {
    if (StringUtils.isBlank(criticality)) {
      return;
    }
    app.setCriticality(criticality);
    if (tierMap == null || tierMap.isEmpty()) {
      return;
    }

    // Queries the filter service on every call, so each ServiceNow application with a criticality
    // costs one query.
    Set<String> userUpdatedAppTier = getUserUpdatedAppTier();
    if (userUpdatedAppTier != null && !userUpdatedAppTier.contains(appNodeKey)) {
      // Marks the Tier membership edge before the tier key is computed, so this happens even when
      // getTierKey yields a blank key and no tier is added.
      app.addIsComplete(EntityType.Tier.name(), ApplicationsModelBuilder.EdgeTypes.Member);
      String tierKey = ApplicationModelBuilderImpl.getTierKey(criticality, tierMap);
      log.debug("Updating Application: {} to tier: {}", appNodeKey, tierKey);
      auditLog.info("Updating Application: {} to tier: {}", appNodeKey, tierKey);
      if (StringUtils.isNotBlank(tierKey)) {
        // Creates or reuses the tier node in the builder and makes the application a member of it.
        NxTier tier = modelBuilder.newTier(tierKey);
        modelBuilder.addMember(tier, app);
      }
    }
  }

  /**
   * Gets the instance of ObservationEngine. Never returns null.
   */
  public static ObservationEngine getInstance() throws Exception {
    // Double-checked locking: the unsynchronized read avoids locking once the instance exists, and
    // the second check stops two threads from both constructing it.
    if (instance == null) {
      synchronized (ObservationEngine.class) {
        if (instance == null) {
          instance = new ObservationEngine();
        }
      }
    }
    return instance;
  }

  /**
   * Publishing runs as a scheduler job under the config id, with "-OSDiscovery" appended to the
   * job message. The config must be an SSHWMIConfig; a failed cast or a null results list throws
   * inside the try and returns false.
   */
  public boolean submitOSDiscoveryResults(ApplicationConfig config, List<OSDiscoveryResult> results) {
    try {
      log.info("Submitting {} OS discovery results.", results.size());
      return scheduler.schedule(config.getId(),
          new OSDiscoveryPublisher(results, auditLog, ((SSHWMIConfig)config).getHostDetails()),
          scheduler.makeJobMessage(config) + "-OSDiscovery");
    } catch (Exception ex) {
      log.error("Unable to schedule OS discovery", ex);
      return false;
    }
  }

  /**
   * Create ip conversation entities to add to model builder object
   * @param ipAddressMap a map of actual ip / NxIPAddress graph instance. These are shared between newly created
   *                    conversation entities and the host entity
   */
  private void addIPConversationEntitiesToModel(ApplicationModelBuilderImpl modelBuilder,
                                                HostCache hostCache,
                                                DiscoveredHostObservation hostObservation,
                                                Map<String, NxIPAddress> ipAddressMap) {
    // A host with no conversation set adds nothing here.
    Set<IPConversation> ipConversations = hostObservation.getIpConversations();
    if (ipConversations != null) {
      for (IPConversation conversation : ipConversations) {
        // create src ip entity
        String sip = conversation.getSourceIp();
        if (!ipAddressMap.containsKey(sip)) {
          log.trace("Creating source ip address in model builder {}", sip);
          NxIPAddress srcIpAddress = modelBuilder.newIPAddress(sip, 4,
              sip, Utils.ipv4StringToLong(sip), null);
          ipAddressMap.put(sip, srcIpAddress);
          // Looked up by address alone with an empty hostname; a new source address is attached to
          // an existing host only when one owns it.
          NxNode vwSrcHost = hostCache.getExistingHost("", new HashSet<>(Arrays.asList(sip)));
          if (vwSrcHost != null) {
            modelBuilder.addChildEntity(vwSrcHost, srcIpAddress);//add ip address into an existing host instance.
          }
        }
        String dip = conversation.getDestinationIp();
        if (!ipAddressMap.containsKey(dip)) {
          // create dest ip entity
          log.trace("Creating destination ip address in model builder {}", dip);
          NxIPAddress dstIpAddress = modelBuilder.newIPAddress(dip, 4, dip,
              Utils.ipv4StringToLong(dip), null);
          ipAddressMap.put(dip, dstIpAddress);
          // Same IP-only lookup for the destination, so a destination owned by a known host
          // becomes one of that host's addresses.
          NxNode vwDstHost = hostCache.getExistingHost("", new HashSet<>(Arrays.asList(dip)));
          if (vwDstHost != null) {
            modelBuilder.addChildEntity(vwDstHost, dstIpAddress);//add ip address into an existing host instance.
          }
        }
        // create ip conversation entity
        NxIPConversation ipConversation = modelBuilder.newIPConversation(conversation.toString(), conversation.toString(),
            conversation.getProtocol());
        //set ip conversation under src ip address and dest ip address
        modelBuilder.addClient(ipConversation, ipAddressMap.get(conversation.getSourceIp()));
        // The source address becomes the client and the destination the server; both lookups find
        // entries, since either step above adds any missing address to the map.
        modelBuilder.addServer(ipConversation, ipAddressMap.get(conversation.getDestinationIp()));
      }
    }
  }

}
