/*
 * Runs a scheduled job that discovers applications from an AppDynamics controller and records the
 * result. init loads the stored AppDynamics configuration and builds the REST client with the
 * decrypted password. executeJob relies on those fields, so it must follow init. For each
 * application, executeJob turns nodes and backends into hosts on one observation and collects the
 * observations in results. postProcess then submits them to the ObservationEngine, and the job
 * finally saves the success flag on the configuration, retrying when the save hits a document
 * conflict.
 */
package com.vi.application.apm.appdynamics.discovery;

import com.vi.api.application.apm.appdynamics.AppDynamicsConfig;
import com.vi.application.apm.appdynamics.config.AppDynamicsObservation;
import com.vi.application.common.discovery.DiscoveryUtils;
import com.vi.application.common.discovery.ObservationEngine;
import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.application.utils.Utils;
import com.vi.commons.security.CipherHelper;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.configstore.exceptions.DocumentConflictException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.appdynamics.appdrestapi.RESTAccess;
import org.appdynamics.appdrestapi.data.Applications;
import org.appdynamics.appdrestapi.data.Backend;
import org.appdynamics.appdrestapi.data.Backends;
import org.appdynamics.appdrestapi.data.IPAddress;
import org.appdynamics.appdrestapi.data.NameValue;
import org.appdynamics.appdrestapi.data.Node;
import org.appdynamics.appdrestapi.data.Nodes;
import org.appdynamics.appdrestapi.data.Tiers;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

import sun.net.util.IPAddressUtil;

public class AppDynamicsDiscoveryJob extends ApplicationDiscoveryJob {
    /**
     * Holds one observation per application. init replaces it with a new synchronized list on each
     * run.
     */
    private List<AppDynamicsObservation> results;
    private IDocumentStore store;
    private AppDynamicsConfig config;
    private RESTAccess appDynamicsClient;

    public AppDynamicsDiscoveryJob() {
        super("APPDYNAMICS_CONFIGURATION__ID", "APPDYNAMICS_CONFIGURATION", null , null);
    }

    /**
     * The config argument only supplies the type and schedule; the config field itself is loaded
     * from the store in init.
     */
    public AppDynamicsDiscoveryJob(String id, AppDynamicsConfig config, Map<String, Object> properties) {
        super(id, config.getType(), config.getSchedule(), properties);
    }

    @Override
    protected void init(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Initializing discovery for app-dynamics");

        super.init(jobExecutionContext);

        results = Collections.synchronizedList(new ArrayList<>());
        store = new ConfigStore();

        try {
            // Any failure here, whether a missing document, a failed decrypt or a failed client
            // construction, is reported as a missing configuration.
            config = store.getDocumentById("APPDYNAMICS_CONFIGURATION__ID", AppDynamicsConfig.class);
            appDynamicsClient = new RESTAccess(config.getControllerFQDN(), config.getPort(), config.isUseSSL(),
                    config.getUsername(), CipherHelper.init().decrypt(config.getPassword()), config.getAccount());
        } catch (Exception e) {
            logger.error("Discovery Failed. No appdynamics config exists in Virtual Wisdom", e);
            throw new JobExecutionException("AppDynamics Config not found");
        }
    }

    @Override
    public void executeJob(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Begin discovery for app-dynamics");
        boolean success = false;

        //grab a list of exisiting applications for given configuration
        Applications applications = appDynamicsClient.getApplications();
        // When the controller returns no application list, success stays false, postProcess is
        // skipped, and the failure status is still saved below.
        if(applications != null) {
            applications.getApplications().forEach(app -> {
                //create observation object to hold discovered results
                AppDynamicsObservation observation = new AppDynamicsObservation(String.valueOf(app.getId()), app.getName());

                //for each application retrieve host info and add to the results set
                Nodes nodes = appDynamicsClient.getNodesForApplication(app.getId());
                //for each application also grab list of backends
                Backends backends = appDynamicsClient.getBackendsForApplication(app.getName());

                if(nodes != null) {
                    for(Node node : nodes.getNodes()) {
                        // Fetches each node again by id because only this detail lookup is read
                        // for IP addresses. The machine name serves as both host id and hostname,
                        // and the tier name is the single component.
                        Nodes nodeDetails = appDynamicsClient.getNodeForApplication(app.getId(), node.getId());
                        observation.addHost(node.getMachineName(), node.getMachineName(), node.getMachineOSType(),
                                getIpAddressesFromNode(nodeDetails), new HashSet<>(Arrays.asList(node.getTierName())));
                    }
                }

                if(backends != null) {
                    for(Backend backend : backends.getBackend()) {
                        String hostNameOrIP = getHostNameOrIPAddressFromBackend(backend);

                        // Uses the first tier's name, or an empty string when the lookup returns
                        // nothing.
                        Tiers tiers = appDynamicsClient.getTierForApplication(app.getId(), backend.getTierId());
                        String tier = "";
                        if(tiers != null) {
                            if (tiers.getTiers() != null && tiers.getTiers().size() >0) {
                                tier = tiers.getTiers().get(0).getName();
                            }
                        }
                        if(StringUtils.isNotBlank(hostNameOrIP)) {
                            String [] bytes = hostNameOrIP.trim().split("\\.");
                            if(bytes.length == 4 && IPAddressUtil.isIPv4LiteralAddress(hostNameOrIP.trim())) {
                                logger.debug("retrieved back end with ip: {}", hostNameOrIP);
                                Set<String> ipAddresses = new HashSet<String>();
                                ipAddresses.add(hostNameOrIP);
                                observation.addHost(backend.getName(),  backend.getName(), backend.getExitPointType(),
                                        ipAddresses , new HashSet<>(Arrays.asList(tier)));
                            } else {
                                logger.debug("retrieved back end with host name: {}", hostNameOrIP);
                                observation.addHost(hostNameOrIP, hostNameOrIP, backend.getExitPointType(), new HashSet<>(),
                                        new HashSet<>(Arrays.asList(tier)));
                            }
                        }
                    }
                }

                //finally add to result list
                results.add(observation);
            });

            success = true;
        }

        logger.info("Begin persisting discovery results for app-dynamics");
        // An empty result list leaves success true, so a controller with no applications still
        // counts as a successful discovery.
        if(success && !results.isEmpty()) {
            success = postProcess();
        }

        // Loops until the save succeeds. On a conflict it reloads the latest configuration and
        // applies the status again. Any other exception ends the loop and is only logged.
        DocumentConflictException exception;
        try {
            do {
                try {
                    DiscoveryUtils.setDiscoveryStatus(config, success);
                    store.saveOrUpdate(config);

                    exception = null;
                } catch (DocumentConflictException ex) {
                    exception = ex;
                    config = store.getDocumentById("APPDYNAMICS_CONFIGURATION__ID", AppDynamicsConfig.class);
                }
            } while (exception != null);
        } catch (Exception e) {
            logger.error("Unable to save the config", e);
        }

        // This message is logged even when discovery or the status save failed.
        logger.info("Successfully finished discovery for app-dynamics");
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // Throws an unchecked exception rather than the declared UnableToInterruptJobException.
        throw new UnsupportedOperationException("AppDynamics Discovery Job cannot be interruped.");
    }

    /**
     * Returns true only when the engine accepts the observations without throwing. Errors are
     * logged, not rethrown.
     */
    private boolean postProcess() {

        boolean success = false;
        try{
            ObservationEngine engine = ObservationEngine.getInstance();
            engine.submitAppDynamicsObservations(config, results);
            success = true;
        } catch(Exception e) {
            logger.error("Discovery Failed. Unable to persist appdynamics discovery observations", e);
        }

        return success;
    }

    /**
     * Reads IP addresses only when the detail lookup returns exactly one node. It keeps IPv4
     * literals that Utils.isReservedIp does not flag, and it returns an empty set, not null, in
     * every other case.
     */
    private Set<String> getIpAddressesFromNode(Nodes nodes) {
        Set<String> result = new HashSet<>();

        if(nodes != null) {
            if(nodes.getNodes() != null && nodes.getNodes().size() == 1) {
                if(nodes.getNodes().get(0).getIpAddresses() != null) {
                    for (IPAddress ipAddress : nodes.getNodes().get(0).getIpAddresses().getIpaddresses()) {
                        String ip = ipAddress.getIpAddress();
                        if (IPAddressUtil.isIPv4LiteralAddress(ip) && !Utils.isReservedIp(ip)) {
                            result.add(ip);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the value of the first property named "Host", matched without regard to case, or
     * null when the backend has no such property.
     */
    private String getHostNameOrIPAddressFromBackend(Backend backend) {
        if(backend != null) {
            if(backend.getProperties() != null) {
                for(NameValue nameValue : backend.getProperties().getProperties()) {
                    if("Host".equalsIgnoreCase(nameValue.getName())) {
                        return nameValue.getValue();
                    }
                }
            }
        }

        return null;
    }
}
