/*
 * Periodically pulls critical health-rule violations from an AppDynamics controller and forwards
 * them as events to a case-management service through a pooled Thrift client. On each timer tick,
 * run reloads the stored AppDynamics configuration, builds a REST client, works out a time window
 * from the last saved pull time and calls pullHealthEventFromAppDynamics. That method fetches
 * violations for every application, resolves each affected entity to AppDynamics nodes, and
 * matches those nodes to existing hosts through a HostCache. The surviving events are saved in one
 * batch, and the window's end is written back to the config document, with retries on write
 * conflicts. The helper methods read the config and appDynamicsClient fields, which run sets at
 * its start, so they depend on run having loaded them first.
 */
package com.vi.application.apm.appdynamics.events;

import com.vi.api.application.apm.appdynamics.AppDynamicsConfig;
import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.discovery.HostCache;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.agentless.utils.DiscoveryUtils;
import com.vi.application.apm.events.AffectedVWHost;
import com.vi.application.apm.events.ApplicationHealthEvent;
import com.vi.application.utils.Utils;
import com.vi.casemanagement.AffectedVWEntity;
import com.vi.casemanagement.CaseManagement;
import com.vi.casemanagement.InputEventObj;
import com.vi.collector.IUpdateMetadata;
import com.vi.commons.security.CipherHelper;
import com.vi.commons.thrift.ThriftClientPool;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.exceptions.DocumentConflictException;
import com.vi.configstore.exceptions.NoDocumentException;
import com.vi.graph.NxNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.appdynamics.appdrestapi.RESTAccess;
import org.appdynamics.appdrestapi.data.AffectedEntityDefinition;
import org.appdynamics.appdrestapi.data.Application;
import org.appdynamics.appdrestapi.data.Applications;
import org.appdynamics.appdrestapi.data.Backend;
import org.appdynamics.appdrestapi.data.Backends;
import org.appdynamics.appdrestapi.data.BusinessTransaction;
import org.appdynamics.appdrestapi.data.BusinessTransactions;
import org.appdynamics.appdrestapi.data.EntityType;
import org.appdynamics.appdrestapi.data.IPAddress;
import org.appdynamics.appdrestapi.data.NameValue;
import org.appdynamics.appdrestapi.data.Node;
import org.appdynamics.appdrestapi.data.Nodes;
import org.appdynamics.appdrestapi.data.PolicyViolation;
import org.appdynamics.appdrestapi.data.PolicyViolations;
import org.appdynamics.appdrestapi.data.RESTAuth;
import org.appdynamics.appdrestapi.data.RESTBaseURL;
import org.appdynamics.appdrestapi.data.Tier;
import org.appdynamics.appdrestapi.data.Tiers;
import org.appdynamics.appdrestapi.queries.PolicyViolationQuery;
import org.appdynamics.appdrestapi.resources.RESTExecuter;

/**
 * This class periodically pull health rule violation events from AppDynamics and post
 * the violations into Virtual Wisdom.
 */
public class AppDynamicsPullHealthViolationTask extends TimerTask {
  private static final Logger logger = LogManager.getLogger(AppDynamicsPullHealthViolationTask.class);
  /**
   * Owned by this task alone: the constructor schedules the task on it and cancelTask cancels it.
   */
  private Timer timer;
  /**
   * Reloaded at the start of every run and replaced with a fresh copy when a save conflicts; the
   * helpers read the controller address and credentials from it.
   */
  private AppDynamicsConfig config;

  /**
   * Rebuilt on every run from the freshly loaded config, so changes to the stored connection
   * settings take effect on the next tick.
   */
  private RESTAccess appDynamicsClient;
  /**
   * Supplies the case-management client that sendHealthEventsToPersistInDB uses to send each batch
   * of events.
   */
  private ThriftClientPool<CaseManagement.Client, CaseManagement.Iface> cmClientPool =
      new ThriftClientPool<CaseManagement.Client, CaseManagement.Iface>(CaseManagement.Iface.class,
          new CaseManagement.Client.Factory(), 5);

  /**
   * Only violations whose severity equals this value, ignoring case, are forwarded; violations
   * with any other or a blank severity are skipped.
   */
  private static final String CRITICAL_SEVERITY = "Critical";

  /**
   * Schedules run immediately (delay 0) and then once per interval, converting minutes to
   * milliseconds, so 5 minutes becomes 300000 ms. A TimerTask can be scheduled only once, so each
   * instance belongs to this single timer.
   */
  public AppDynamicsPullHealthViolationTask(int intervalInMinutes) {
    timer = new Timer();
    logger.info("start to pull health violation task with interval in minutes: " + intervalInMinutes);
    timer.schedule(this, 0, intervalInMinutes * 60 * 1000);
  }

  @Override
  public void run() {
    logger.info("Start polling health violations from AppDynamics");

    ConfigStore store = new ConfigStore();
    try {
      // Any failure here, such as a missing document or a password that cannot be decrypted, ends
      // this run without pulling. The exception is caught, so the timer still fires the next run.
      config =
          store.getDocumentById("APPDYNAMICS_CONFIGURATION__ID", AppDynamicsConfig.class);
      appDynamicsClient = new RESTAccess(config.getControllerFQDN(), config.getPort(), config.isUseSSL(),
          config.getUsername(), CipherHelper.init().decrypt(config.getPassword()), config.getAccount());
    } catch (Exception ex) {
      logger.error("No AppDynamics config exists in Virtual Wisdom", ex);
      return;
    }

    long end = System.currentTimeMillis();
    // A saved time of zero means no earlier pull has been recorded.
    long start = config.getLastViolationPullingTime();

    // The first window reaches back the configured number of days. For example, 7 days becomes
    // 7*24*60 = 10080 minutes, which is 604800000 ms before now.
    if (start == 0) {
      start = end - TimeUnit.MINUTES
          .toMillis(((Long) ApplicationServiceProperties.APPDYNAMICS_VIOLATION_FIRST_PULL_DAYS.getValue())
              .intValue() * 24 * 60);
    }

    // shift the time range back by the configured retrieval delay
    long violationRetrievalDelay =
        (Long) ApplicationServiceProperties.APPDYNAMICS_VIOLATION_RETRIEVAL_DELAY_MILLISECONDS.getValue();
    // The shifted end is saved as the next run's last pulling time, so only the first window's start
    // is shifted here; each later window starts where the last one ended.
    start -= config.getLastViolationPullingTime() == 0 ? violationRetrievalDelay : 0;
    // Example with a 60000 ms delay: a first run at time N covers the span from N minus the
    // first-pull days minus 60000 up to N minus 60000. That end value is saved, so the next run
    // starts exactly there.
    end -= violationRetrievalDelay;
    // Returns null when the controller reports no applications; otherwise it returns a list that
    // may be empty.
    List<ApplicationHealthEvent> applicationHealthEventList = pullHealthEventFromAppDynamics(start, end);

    if (applicationHealthEventList != null && !applicationHealthEventList.isEmpty()) {
      sendHealthEventsToPersistInDB(applicationHealthEventList);
    } else {
      logger.debug("No health violation events are pulled from AppDynamics");
    }

    // update the last pulling time
    try {
      // On a DocumentConflictException the latest document is reloaded and the end time is set on
      // that copy, so another writer's changes are kept and only the pull time is overwritten. The
      // loop repeats until a save succeeds. A NoDocumentException or any other failure ends the
      // loop with a log entry and leaves the saved time unchanged, so the next run covers the same
      // range again.
      DocumentConflictException exception;
      do {
        try {
          config.setLastViolationPullingTime(end);
          store.saveOrUpdate(config);
          exception = null;
        } catch (DocumentConflictException ex) {
          exception = ex;
          config =
              store.getDocumentById("APPDYNAMICS_CONFIGURATION__ID", AppDynamicsConfig.class);
        }
      } while (exception != null);
    } catch (NoDocumentException ex) {
      logger.warn("Config {} does not exist: {}", "APPDYNAMICS_CONFIGURATION__ID", ex);
    } catch (Exception ex) {
      logger.error("Unable to save the config", ex);
    }

    logger.info("Finished polling health violations from AppDynamics");
  }

  /**
   * A violation is kept only if it is critical, has at least one affected node, and at least one
   * of those nodes matches an existing host. When applications exist but nothing survives this
   * filtering, an empty list is returned rather than null.
   */
  private List<ApplicationHealthEvent> pullHealthEventFromAppDynamics(long start, long end) {
    logger.debug("pulling all applications from AppDynamics controller: " + config.getControllerFQDN());
    Applications applications = appDynamicsClient.getApplications();
    if (applications == null || applications.getApplications().size() == 0) {
      logger.debug("No applications are pulled down from AppDynamics controller: {}",
          config.getControllerFQDN());
      return null;
    }
    ApplicationModelBuilderImpl modelBuilder =
        new ApplicationModelBuilderImpl(config.getId(), IUpdateMetadata.DiscoveryType.Partial);

    // One cache is shared by every application and violation in this call, so host lookups
    // repeated across violations go through the same instance.
    HostCache hostCache = new HostCache(modelBuilder);

    List<ApplicationHealthEvent> applicationHealthEventList = new ArrayList<>();

    for (Application app : applications.getApplications()) {
      logger.debug("pulling health violations from AppDynamics for Application: " + app.getName());
      List<PolicyViolation> policyViolationList = pullHealthRuleViolations(app, start, end);
      for (PolicyViolation each : policyViolationList) {
        logger.debug("Got a violation inside app={}, with time range start={}, end={}):", app.getName(),
            start, end);
        logger.debug(each);
        if (StringUtils.isBlank(each.getSeverity())
            || !each.getSeverity().equalsIgnoreCase(CRITICAL_SEVERITY)) {
          logger.debug("Skipping non-critical violation: " + each.getSeverity());
          continue;
        }
        // Returns null for an unknown entity type and an empty set when nothing is found; both
        // cases lead to the violation being skipped.
        Set<Node> nodes = getAffectedNodesForViolation(app, each);
        if (nodes == null || nodes.isEmpty()) {
          logger.debug("Skipping violation due to no nodes are affected");
          continue;
        }
        // The guard avoids looping over the nodes at all when debug logging is off.
        if (logger.isDebugEnabled()) {
          for (Node eachNode : nodes) {
            logger.debug("Affected Node: " + eachNode.getName());
          }
        }

        Set<AffectedVWHost> affectedVWHostSet = mapAffectedNodeToVWHost(nodes, hostCache);
        if (affectedVWHostSet.size() == 0) {
          logger.debug("Skipping violation due to no VW hosts are affected");
          continue;
        }

        // Combines the application's id and name with the violation's fields and the matched
        // hosts; the host set is later converted for case management.
        ApplicationHealthEvent event = new ApplicationHealthEvent(app.getId(), app.getName(), each.getId(),
            each.getName(), each.getDescription(), each.getStartTimeInMillis(), each.getEndTimeInMillis(),
            each.getIncidentStatus(), each.getSeverity(), each.getDeepURL(), affectedVWHostSet);

        applicationHealthEventList.add(event);
      }
    }

    return applicationHealthEventList;
  }

  /**
   * Resolves the violation's affected entity to AppDynamics nodes according to its entity type. It
   * returns null when the type cannot be parsed, and an empty set when lookups return nothing or
   * the type is not one of the handled cases.
   */
  private Set<Node> getAffectedNodesForViolation(Application app, PolicyViolation violation) {
    AffectedEntityDefinition entityDefinition = violation.getAffectedEntityDefinition();

    EntityType entityType = null;
    try {
      // valueOf throws for an unrecognised name and for a null name. A null entity definition also
      // throws here. The single catch handles all of these cases.
      entityType = EntityType.valueOf(entityDefinition.getEntityType());
    } catch (Exception ex) {
      logger.error("Unknown entity type: {}, ignore its violation",
          entityDefinition != null ? entityDefinition.getEntityType() : null);
      return null;
    }
    Set<Node> nodes = new HashSet<>();
    BusinessTransactions bts;
    BusinessTransaction bt;
    Nodes nds;
    Nodes nodeWithIp;

    switch (entityType) {
      // Only the first business transaction returned is used, and its affected nodes are all the
      // nodes in that transaction's tier.
      case BUSINESS_TRANSACTION:
        bts = appDynamicsClient.getBTForApplication(app.getName(), entityDefinition.getEntityId());
        if (bts == null || bts.getBusinessTransactions().size() == 0) {
          break;
        }
        bt = bts.getBusinessTransactions().get(0);
        logger.debug("We got a rule violation affecting BUSINESS_TRANSACTION: " + bt.getName());
        nds = appDynamicsClient.getNodesFromTier(app.getId(), bt.getTierId());
        if (nds != null) {
          nodes.addAll(nds.getNodes());
        }
        break;

      // The bulk node list is queried again node by node, adding the first node of each reply.
      // This costs one REST call per node in the application.
      case APPLICATION:
        logger.debug("We got a rule violation affecting APPLICATION");
        Set<Node> noIPNodes = new HashSet<>();
        nds = appDynamicsClient.getNodesForApplication(app.getId());
        if (nds != null) {
          noIPNodes.addAll(nds.getNodes());
        }
        // if there are any nodes, query each node to find its ip addresses.
        if (noIPNodes != null && !noIPNodes.isEmpty()) {
          for (Node node : noIPNodes) {
            nodeWithIp = appDynamicsClient.getNodeForApplication(app.getId(), node.getId());
            if (nodeWithIp != null && nodeWithIp.getNodes() != null && !nodeWithIp.getNodes().isEmpty()) {
              nodes.add(nodeWithIp.getNodes().get(0));
            }
          }
        }

        break;

      // Here the entity id is itself the node id, so a single lookup returns the affected node.
      case APPLICATION_COMPONENT_NODE:
        logger.debug("We got a rule violation affecting Node");
        nds = appDynamicsClient.getNodeForApplication(app.getId(), entityDefinition.getEntityId());
        if (nds != null) {
          nodes.addAll(nds.getNodes());
        }
        break;

      // The tier is looked up first only to confirm that it exists and to log its name. The nodes
      // are then fetched using the same entity id as the tier id.
      case APPLICATION_COMPONENT:
        Tiers tiers = appDynamicsClient.getTierForApplication(app.getId(), entityDefinition.getEntityId());
        if (tiers == null || tiers.getTiers() == null || tiers.getTiers().isEmpty()) {
          break;
        }
        logger.debug("We got a rule violation affecting Tier: " + tiers.getTiers().get(0).getName());
        nds = appDynamicsClient.getNodesFromTier(app.getId(), entityDefinition.getEntityId());
        if (nds != null) {
          nodes.addAll(nds.getNodes());
        }
        break;

      // A backend is not an agent node, so a synthetic Node is built with only its name set, taken
      // from the backend's Host property. Host matching for it therefore relies on that name.
      case BACKEND:
        Backends backends = appDynamicsClient.getBackendsForApplication(app.getName());
        Backend backend = backends == null ? null : backends.getBackend().stream()
            .filter(be -> be.getId() == entityDefinition.getEntityId()).findAny().orElse(null);
        if (backend == null) {
          logger.warn("Unknown backend for entityId: {}", entityDefinition.getEntityId());
          break;
        }
        // The property name is compared ignoring case, and the first matching entry found is used.
        NameValue nameValue = backend.getProperties().getProperties().stream()
            .filter(nv -> nv.getName().equalsIgnoreCase("Host")).findAny().orElse(null);
        if (nameValue == null) {
          logger.error("Can't find HOST property for backend: {}", backend);
          break;
        }

        String nodeName = nameValue.getValue();
        logger.debug("We got a rule violation affecting Backend: " + backend.getName());
        Node node = new Node();
        node.setName(nodeName);
        nodes.add(node);
        break;
      // Any other entity type yields an empty set, so the caller skips the violation.
      default:
        logger.debug("Ignored a rule violation affecting entityType: " + entityDefinition.getEntityType());
    }

    return nodes;
  }

  /**
   * Builds its own base URL, credentials and executor from config instead of using
   * appDynamicsClient. Any exception is logged and produces an empty list, so one failing
   * application does not stop the others from being processed.
   */
  private List<PolicyViolation> pullHealthRuleViolations(Application app, long start, long end) {
    PolicyViolations policyViolations = null;

    try {
      RESTBaseURL baseURL = new RESTBaseURL(config.getControllerFQDN(), config.getPort(), config.isUseSSL());
      RESTAuth auth = new RESTAuth(config.getUsername(),
          CipherHelper.init().decrypt(config.getPassword()), config.getAccount(), true);
      RESTExecuter executor = new RESTExecuter(baseURL.getControllerURL());

      String query =
          PolicyViolationQuery.queryHealthRuleViolationsFromApps(baseURL.getControllerURL(),
              app.getId() + "", start,end);
      if (query.endsWith("'")) {
        query = query.substring(0, (query.length() - 1));
      }

      policyViolations = executor.executePolicyViolations(auth, query);
    } catch (Exception ex) {
      logger.error("Exception occurred executing REST query: " + ex.getMessage());
    }

    // An empty list is returned instead of null so the caller can loop over the result without a
    // check.
    if (policyViolations == null || policyViolations.getPolicyViolations().size() == 0) {
      return Collections.emptyList();
    }

    return policyViolations.getPolicyViolations();
  }

  /**
   * Converts each event and its hosts into case-management objects tagged with the configuration's
   * id and name strings, then sends them all in one saveEntityEvent call. A failed send is only
   * logged. Because run still advances the saved pull time afterwards, those violations fall
   * outside the next window and are not pulled again.
   */
  private void sendHealthEventsToPersistInDB(List<ApplicationHealthEvent> applicationHealthEventList) {
    List<InputEventObj> inputEventObjList = new ArrayList<>();

    for (ApplicationHealthEvent each : applicationHealthEventList) {
      logger.debug(each);

      Set<AffectedVWEntity> affectedVWEntitySet = new HashSet<>();
      for (AffectedVWHost host : each.getAffectedVWHostEntityList()) {
        affectedVWEntitySet.add(new AffectedVWEntity(host.getHostType(), host.getHostTypeKeyName(),
            host.getHostTypeKeyValue(), host.getEntityUID()));
      }
      inputEventObjList
          .add(new InputEventObj(each.getEventID(), each.getEventName(), each.getEventDescription(),
              each.getStartTimeInMillis(), each.getEndTimeInMillis(), each.getStatus(), each.getSeverity(),
              each.getDeepURL(), affectedVWEntitySet, "APPDYNAMICS_CONFIGURATION__ID",
              "APPDYNAMICS_CONFIGURATION"));
    }
    CaseManagement.Iface cmClient = cmClientPool.getClient();
    try {
      cmClient.saveEntityEvent(inputEventObjList);

      logger.debug("Sent {} events to persist in DB", applicationHealthEventList.size());
    } catch (Exception ex) {
      logger.error("Cannot save {} AppDynamics events to case management: {}",
          applicationHealthEventList.size(), ex);
    }
  }

  /**
   * Collects each node's addresses, leaving out local and reserved ones, and asks the cache for an
   * existing host by node name and those addresses. Nodes without a match are dropped, so the
   * result can be empty, and the caller then skips the violation.
   */
  private Set<AffectedVWHost> mapAffectedNodeToVWHost(Set<Node> affectedNodes, HostCache hostCache) {
    Set<AffectedVWHost> affectedVWHostSet = new HashSet<>();
    for (Node node : affectedNodes) {
      Set<String> ipAddresses = new HashSet<>();
      if (node.getIpAddresses() != null && !node.getIpAddresses().getIpaddresses().isEmpty()) {
        ipAddresses
            .addAll(node.getIpAddresses().getIpaddresses().stream().map(IPAddress::getIpAddress)
                .filter(ip -> !DiscoveryUtils.isLocalIp(ip) && !Utils.isReservedIp(ip))
                .collect(Collectors.toSet()));
      }

      // A node with no addresses, or only filtered ones, is looked up with an empty address set.
      NxNode vwHost = hostCache.getExistingHost(node.getName(), ipAddresses);
      if (vwHost != null) {
        logger.debug("Fetched an existing host from health event affected host for hostname {} and IPAddress {}",
            node.getName(), ipAddresses);
        affectedVWHostSet.add(
            new AffectedVWHost(vwHost.getType(), vwHost.getTypeKeyName(), vwHost.getTypeKey(), vwHost.getUid()));
      } else {
        logger.debug("Skip one health affected host <{}>/<{}>, because it is not an existing vw host.",
            node.getName(), ipAddresses);
      }
    }

    logger.debug("Found total {} existing affected vw hosts.", affectedVWHostSet.size());
    return affectedVWHostSet;
  }

  /**
   * Timer.cancel stops all future runs but does not interrupt a run already in progress, which
   * finishes normally.
   */
  public void cancelTask() {
    timer.cancel();
    logger.info("Stopped pulling health violations from AppDynamics");
  }
}
