/*
 * Quartz job that pulls Dynatrace entities over REST and turns them into per-application host
 * observations. init loads the stored config and prepares an empty result list. executeJob then
 * runs discoverDynatrace, which fetches applications, hosts, processes and services in that order
 * and indexes them into id maps; createObservations joins those maps into one DynatraceObservation
 * per application. If discovery succeeds and produced results, postProcess drops applications
 * whose host sets duplicate another's and submits the rest to the ObservationEngine. Finally the
 * discovery status is written back to the config in the store.
 */
package com.vi.application.apm.dynatrace.discovery;

import com.vi.api.application.apm.dynatrace.DynatraceConfig;
import com.vi.api.application.common.discovery.CommonDiscoveryUtils;
import com.vi.api.application.common.heuristics.SSHWMIHeuristics;
import com.vi.application.apm.dynatrace.config.DynatraceObservation;
import com.vi.application.apm.dynatrace.dynatraceRestClient.Application;
import com.vi.application.apm.dynatrace.dynatraceRestClient.Host;
import com.vi.application.apm.dynatrace.dynatraceRestClient.Process;
import com.vi.application.apm.dynatrace.dynatraceRestClient.RestClient;
import com.vi.application.apm.dynatrace.dynatraceRestClient.Service;
import com.vi.application.common.discovery.DiscoveryUtils;
import com.vi.application.common.discovery.ObservationEngine;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.commons.security.CipherHelper;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;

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
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DynatraceDiscoveryJob extends ApplicationDiscoveryJob {

    /**
     * Synchronized at init and filled only by createObservations; postProcess replaces it with the
     * deduplicated plain list.
     */
    private List<DynatraceObservation> results;
    private IDocumentStore store;
    /**
     * Not set by either constructor, which only pass config fields to the superclass. init loads
     * it from the store under the fixed configuration id, so the job works on that document
     * whatever id it was built with.
     */
    private DynatraceConfig config;

    /**
     * Uses the fixed configuration id as both id and type, with no schedule or properties, so the
     * job can be created without arguments.
     */
    public DynatraceDiscoveryJob() {
        super("DYNATRACE_CONFIGURATION__ID", "DYNATRACE_CONFIGURATION__ID", null, null);
    }

    /**
     * config must be non-null here because its type and schedule are read; it is not kept in the
     * field.
     */
    public DynatraceDiscoveryJob(String id, DynatraceConfig config, Map<String, Object> properties) {
        super(id, config.getType(), config.getSchedule(), properties);
    }

    /**
     * super.init runs first. A store failure aborts the job with a JobExecutionException before
     * executeJob can run.
     */
    @Override
    protected void init(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Initializing discovery for Dynatrace");
        super.init(jobExecutionContext);
        this.results = Collections.synchronizedList(new ArrayList<DynatraceObservation>());
        this.store = new ConfigStore();
        try {
            config = store.getDocumentById("DYNATRACE_CONFIGURATION__ID", DynatraceConfig.class);
        } catch (Exception e) {
            logger.error("Discovery Failed. No Dynatrace config exists in Virtual Wisdom", e);
            throw new JobExecutionException("Dynatrace Config not found");
        }
    }

    /**
     * postProcess runs only when discovery succeeded and found at least one application, so a run
     * with no applications is recorded as successful without submitting anything. The status is
     * saved even after a failure, and a save error is logged but not rethrown.
     */
    @Override
    public void executeJob(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Begin discovery for Dynatrace");
        boolean success = discoverDynatrace();
        if (success) {
            if (!results.isEmpty()) {
                success = postProcess();
            }
        }
        DiscoveryUtils.setDiscoveryStatus(config, success);
        try {
            store.saveOrUpdate(config);
        } catch (Exception e) {
            logger.error("Unable to save the config", e);
        }
        logger.info("Successfully finished discovery for Dynatrace");
    }

    /**
     * Returns false if the token decrypt, a REST call or any fetch or join step throws. The
     * try-with-resources closes the client on every path, including the early return.
     */
    private boolean discoverDynatrace() {
        boolean success = true;
        try (RestClient client = new RestClient(config.getControllerFQDN(),
                CipherHelper.init().decrypt(config.getApiToken()))) {

            // Step 1: Fetch all applications from Dynatrace Cluster
            Map<String, Application> applicationMap = new HashMap<>();
            Map<String, Set<String>> appIDToServiceIDSetMap = new HashMap<>();
            fetchApplicationToServiceMap(client, applicationMap, appIDToServiceIDSetMap);
            // No application with outgoing service calls means there is nothing to map. This still
            // counts as success, and results stays empty.
            if (applicationMap.size() == 0) {
                return success;
            }

            // Step 2: Fetch host and hostID to host fromID/toID mapping from Dynatrace Cluster
            Map<String, Host> hostMap = fetchHostMap(client);
            Map<String, Set<String>> hostIDToHostIDMap = fetchHostToHostMap(hostMap);

            // Step 3: Fetch process and hostID to processID mapping from Dynatrace Cluster
            Map<String, Process> processMap = new HashMap<>();
            Map<String, String> processIDToHostIDMap = new HashMap<>();
            Map<String, Set<String>> hostIDToProcessIDSetMap = new HashMap<>();
            // Must run before the service step, because fetchServiceToHostMap resolves each
            // service's process ids through the processIDToHostIDMap filled here.
            fetchProcessToHostMap(client, processMap, processIDToHostIDMap, hostIDToProcessIDSetMap);

            // Step 4: Fetch service and serviceID to hostID mapping from Dynatrace Cluster
            Map<String, Service> serviceMap = new HashMap<>();
            Map<String, Set<String>> serviceIDToHostIDSetMap = new HashMap<>();
            fetchServiceToHostMap(client, serviceMap, serviceIDToHostIDSetMap, processIDToHostIDMap);

            // Step 5: Create observations by mapping information from step 1 - step 4
            createObservations(appIDToServiceIDSetMap, serviceIDToHostIDSetMap, hostMap,
                    hostIDToHostIDMap, processMap, hostIDToProcessIDSetMap, applicationMap);

        } catch (Exception ex) {
            logger.error("Failed to discoverDynatrace URL: {}", config.getControllerFQDN(), ex);
            success = false;
        }
        return success;
    }

    /**
     * Keeps only applications whose fromRelationships calls list is non-empty, keyed by entity id.
     * A repeated id keeps the last Application but unions the service id sets.
     */
    private void fetchApplicationToServiceMap(RestClient client, Map<String, Application> applicationMap, Map<String, Set<String>> appIDToServiceIDSetMap) throws Exception {
        List<Application> applications = client.queryListObjects("/api/v1/entity/applications", Application.class);
        for (Application application : applications) {
            String[] fromServices = application.getFromRelationships().getCalls();
            if (fromServices != null && fromServices.length != 0) {
                logger.debug("retrieving non-empty Dynatrace application displayName='{}', entityID='{}'",
                        application.getDisplayName(), application.getEntityId());
                applicationMap.put(application.getEntityId(), application);
                appIDToServiceIDSetMap.computeIfAbsent(application.getEntityId(), k -> new HashSet<>());
                appIDToServiceIDSetMap.get(application.getEntityId()).addAll(Arrays.asList(fromServices));
            }
        }
    }

    /**
     * Indexes every host by entity id; with duplicate ids the later host wins.
     */
    Map<String, Host> fetchHostMap(RestClient client) throws Exception {
        Map<String, Host> hostMap = new HashMap<>();
        List<Host> hosts = client.queryListObjects("/api/v1/entity/infrastructure/hosts", Host.class);
        for (Host host : hosts) {
            hostMap.put(host.getEntityId(), host);
        }
        return hostMap;
    }

    /**
     * Skips processes with no isProcessOf host. For the rest it fills both directions: process id
     * to host id, and host id to the set of its process ids, which is later used to read listen
     * ports.
     */
    private void fetchProcessToHostMap(RestClient client, Map<String, Process> processMap, Map<String, String> processIDToHostIDMap, Map<String, Set<String>> hostIDToProcessIDSetMap) throws Exception {
        List<Process> processes = client.queryListObjects("/api/v1/entity/infrastructure/processes", Process.class);
        for (Process process : processes) {
            if (process.getFromRelationships().getIsProcessOf() == null ||
                    process.getFromRelationships().getIsProcessOf().length == 0) {
                continue;
            }
            processMap.put(process.getEntityId(), process);
            processIDToHostIDMap.put(process.getEntityId(), process.getFromRelationships().getIsProcessOf()[0]);  // only the first host is used
            hostIDToProcessIDSetMap.computeIfAbsent(process.getFromRelationships().getIsProcessOf()[0], k -> new HashSet<>());
            hostIDToProcessIDSetMap.get(process.getFromRelationships().getIsProcessOf()[0]).add(process.getEntityId());
        }
    }

    /**
     * A process id with no entry in processIDToHostIDMap, such as a process skipped for lacking a
     * host, adds null to the service's host set. createObservations filters these out with
     * isNotBlank.
     */
    private void fetchServiceToHostMap(RestClient client, Map<String, Service> serviceMap, Map<String, Set<String>> serviceIDToHostIDSetMap, Map<String, String> processIDToHostIDMap) throws Exception {
        List<Service> services = client.queryListObjects("/api/v1/entity/services", Service.class);
        for (Service service : services) {
            String[] processesArray = service.getFromRelationships().getRunsOnProcessGroupInstance();
            if (processesArray == null || processesArray.length == 0) {
                continue;
            }
            serviceMap.put(service.getEntityId(), service);
            for (String processID : processesArray) {
                serviceIDToHostIDSetMap.computeIfAbsent(service.getEntityId(), k -> new HashSet<>());
                serviceIDToHostIDSetMap.get(service.getEntityId()).add(processIDToHostIDMap.get(processID));
            }
        }
    }

    /**
     * Every host gets an entry, possibly empty, holding the union of its from and to
     * isNetworkClientOfHost ids, so the relation is read in both directions. Example: host A with
     * from [B] and to [C] maps to {B, C}.
     */
    private Map<String, Set<String>> fetchHostToHostMap(Map<String, Host> hostMap) {
        Map<String, Set<String>> hostIDToHostIDMap = new HashMap<>();
        for (Map.Entry<String, Host> entry : hostMap.entrySet()) {
            String[] fromHostIDArray = entry.getValue().getFromRelationships().getIsNetworkClientOfHost();
            String[] toHostIDArray = entry.getValue().getToRelationships().getIsNetworkClientOfHost();
            Set<String> setHostID = new HashSet<>();
            if (fromHostIDArray != null && fromHostIDArray.length != 0) {
                setHostID.addAll(Arrays.asList(fromHostIDArray));
            }
            if (toHostIDArray != null && toHostIDArray.length != 0) {
                setHostID.addAll(Arrays.asList(toHostIDArray));
            }
            hostIDToHostIDMap.put(entry.getKey(), setHostID);
        }
        return hostIDToHostIDMap;
    }

    /**
     * Builds one observation per application, including applications whose host set ends up empty.
     * The hosts are those running the application's services plus their direct network neighbours,
     * one hop only. Example: app X calls service S on process P of host H1, and H1 is a network
     * client of H2; the host set is {H1, H2}, but H2's own neighbours are not added.
     */
    private void createObservations(Map<String, Set<String>> appIDToServiceIDSetMap, Map<String, Set<String>> serviceIDToHostIDSetMap, Map<String, Host> hostMap, Map<String, Set<String>> hostIDToHostIDMap, Map<String, Process> processMap, Map<String, Set<String>> hostIDToProcessIDSetMap, Map<String, Application> applicationMap) {
        for (Map.Entry<String, Set<String>> entry : appIDToServiceIDSetMap.entrySet()) {
            Set<String> hostIDSetFromService = new HashSet<>();
            // Get the set of hosts from service.
            for (String serviceID : entry.getValue()) {
                Set<String> hostIdSet = serviceIDToHostIDSetMap.get(serviceID);
                if (hostIdSet == null || hostIdSet.isEmpty()) {
                    continue;
                } else {
                    hostIDSetFromService.addAll(hostIdSet.stream().filter(t -> StringUtils.isNotBlank(t)).collect(Collectors.toSet()));
                }
            }
            // Add all connected hosts
            Set<String> hostIDSet = new HashSet<>();
            hostIDSet.addAll(hostIDSetFromService);
            for (String hostID : hostIDSetFromService) {
                Set<String> hostSet = hostIDToHostIDMap.get(hostID);
                if (hostSet == null || hostSet.isEmpty()) {
                    continue;
                } else {
                    hostIDSet.addAll(hostSet.stream().filter(t -> StringUtils.isNotBlank(t)).collect(Collectors.toSet()));
                }
            }

            // Create the hosts observations
            Set<DiscoveredHostObservation> hostObservations = new HashSet<>();
            for (String hostID : hostIDSet) {
                Host host = hostMap.get(hostID);
                // Skip unknown hosts and hosts without an agent version
                if (host == null || host.getAgentVersion() == null) {
                    continue;
                }
                DiscoveredHostObservation hostObservation = new DiscoveredHostObservation();
                // A display name equal to unknown, in any letter case, is replaced by the host's
                // entity id.
                hostObservation.setHostname(host.getDisplayName().equalsIgnoreCase("unknown") ? host.getEntityId() : host.getDisplayName());
                hostObservation.setHostId(host.getEntityId());
                hostObservation.setOsVersion(host.getOsVersion());
                hostObservation.setIpAddresses(new HashSet<>(Arrays.asList(host.getIpAddresses())));
                // Components come from looking up each listen port of the host's processes in
                // SSHWMIHeuristics.portMap. Ports without an entry are ignored, and duplicate
                // components collapse in the set.
                Set<String> components = new HashSet<>();
                if (hostIDToProcessIDSetMap.get(hostID) != null) {
                    for (String processID : hostIDToProcessIDSetMap.get(hostID)) {
                        if (processMap.get(processID) == null) {
                            continue;
                        }
                        String[] ports = processMap.get(processID).getListenPorts();
                        if (ports == null || ports.length == 0) {
                            continue;
                        }
                        for (String port : ports) {
                            if (SSHWMIHeuristics.portMap.containsKey(port)) {
                                components.add(SSHWMIHeuristics.portMap.get(port));
                            }
                        }
                    }
                }
                hostObservation.setComponents(components);
                // The role is set only when at least one component was found; otherwise it is left
                // at its default.
                if (components.size() != 0) {
                    hostObservation.setRole(CommonDiscoveryUtils.getServerRole(components));
                }
                hostObservations.add(hostObservation);
            }
            // Create DynatraceObservation result
            Application application = applicationMap.get(entry.getKey());
            DynatraceObservation observation = new DynatraceObservation(application.getEntityId(), application.getDisplayName());
            observation.setDiscoveredHostObservations(hostObservations);
            logger.debug("retrieved Dynatrace observation: {}", observation);
            results.add(observation);
        }
    }

    /**
     * Succeeds only if the engine accepts the submission. The deduplicated list replaces results
     * before it is submitted.
     */
    private boolean postProcess() {
        boolean success = false;
        try {
            ObservationEngine engine = ObservationEngine.getInstance();
            results = removeDuplicateAppHostsMapping(results);
            engine.submitDynatraceObservations(config, results);
            success = true;
        } catch (Exception e) {
            logger.error("Discovery Failed. Unable to persist Dynatrace discovery observations", e);
        }
        return success;
    }

    /**
     * Keeps one observation per distinct host set, compared by Set.equals and so by the host
     * observations' own equals. The first observation for a set is kept, except that a kept RUM
     * Default Application yields to the next application with that set. Example: RUM Default
     * Application, A and B all with {H1} give RUM first, then A replaces it, then B is skipped,
     * leaving [A]. Applications with empty host sets also collapse to one. The returned list
     * follows HashMap order, not input order, and is not synchronized.
     */
    private List<DynatraceObservation> removeDuplicateAppHostsMapping(List<DynatraceObservation> results) {
        Map<Set<DiscoveredHostObservation>, DynatraceObservation> map = new HashMap<>();
        for (DynatraceObservation observation : results) {
            if (map.containsKey(observation.getDiscoveredHostObservations())) {
                if (map.get(observation.getDiscoveredHostObservations()).getAppName().equals("RUM Default Application")) {
                    // replace the RUM Default Application when another application has the same set of hosts
                    map.put(observation.getDiscoveredHostObservations(), observation);
                    logger.info("Skipped RUM Default Application, because found an application: {} with the same set of hosts",
                            observation.getAppName());
                } else {
                    logger.info("Skipped an application: {}, because there exists another application: {} with the same set of hosts",
                            observation.getAppName(), map.get(observation.getDiscoveredHostObservations()).getAppName());
                }
            } else {
                map.put(observation.getDiscoveredHostObservations(), observation);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Throws instead of stopping, so a running discovery cannot be cancelled through interrupt.
     */
    @Override
    public void interrupt() {
        throw new UnsupportedOperationException("Dynatrace Discovery Job cannot be interrupted.");
    }
}
