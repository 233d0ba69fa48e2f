/*
 * Exposes agentless (SSH/WMI) discovery as a Thrift service on a fixed port. The discovery-control
 * methods load an SSHWMIConfig document by id from the config store, wrap it in an
 * AgentlessDiscoveryJob, and hand that job to the QuartzScheduler singleton to run, schedule,
 * unschedule, interrupt or query. Connection tests are passed to HostBulkConnection, sized and
 * timed by application service properties. Ignoring a suggested application builds a partial graph
 * update and publishes it through CollectorUploadService. Most failures are logged and rethrown as
 * VIException codes; TException wraps connection-test errors.
 */
package com.vi.application.agentless;

import com.vi.api.application.AgentlessService;
import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.TestConnectionResult;
import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.agentless.connection.HostBulkConnection;
import com.vi.application.agentless.discovery.AgentlessDiscoveryJob;
import com.vi.application.common.discovery.ConflictResolutionHelper;
import com.vi.application.common.discovery.DiscoveryUtils;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.application.creation.ApplicationCreationScheduler;
import com.vi.application.creation.DefaultApplicationCreationTask;
import com.vi.collector.IUpdateMetadata;
import com.vi.commons.core.Stoppable;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;
import com.vi.commons.thrift.VIException;
import com.vi.commons.thrift.Version;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.configstore.exceptions.ConfigStoreException;
import com.vi.configstore.exceptions.NoDocumentException;
import com.vi.graph.collector.upload.CollectorUploadService;
import com.vi.graph.model.app.ApplicationsModelBuilder;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxSuggestedApplication;
import com.vi.messages.VIExceptionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Server implementation for the agentless process discovery.
 *
 */

public class AgentlessServer implements AgentlessService.Iface, ThriftService, Stoppable {

    private static final Logger logger = LogManager.getLogger(AgentlessServer.class);

    /**
     * One store instance per server, shared by every discovery method that resolves an appConfigId
     * to its SSHWMIConfig.
     */
    private IDocumentStore documentStore = new ConfigStore();


    public AgentlessServer() {
    }

    @Override
    public Version getVersion() throws TException {
        return ThriftUtil.getAPIVersion(AgentlessService.Iface.class);
    }

    @Override
    public synchronized void stop() {
        // Nothing is released here; shutdown only logs.
        logger.info("Agentless process discovery server shutdown successful.");
    }

    @Override
    public int getPort() {
        return 5975;
    }

    /**
     * An empty body lets callers check that the server answers.
     */
    @Override
    public void ping() throws TException {

    }


    /**
     * Manually schedules the Process discovery using the SSHWMI config document
     * 
     * @param appConfigId
     * @throws VIException
     */
    @Override
    public void discoverNow(String appConfigId) throws VIException {
        try {
            // A missing or unreadable document falls into the catch below and becomes AM.1006.
            SSHWMIConfig sshwmiConfig = documentStore.getDocumentById(appConfigId, SSHWMIConfig.class);
            // The IS_MANUAL_DISCOVERY flag is what separates this run from scheduled runs, which
            // pass a null map.
            AgentlessDiscoveryJob discoveryJob = new AgentlessDiscoveryJob(appConfigId, sshwmiConfig,
                Collections.singletonMap("IS_MANUAL_DISCOVERY", Boolean.TRUE));
            // Runs at once through scheduleNow, without checking whether the config's schedule is
            // enabled.
            QuartzScheduler.getInstance().scheduleNow(discoveryJob);
        } catch (Exception e) {
            logger.error("Exception occurred while scheduling SSH/WMI discovery", e);
            throw VIExceptionUtils.createVIException("AM.1006", "SSH/WMI Probe");
        }
    }

    /**
     * Schedules the Process discovery using the SSHWMI config document, if its schedule is enabled.
     * 
     * @param appConfigId
     * @throws VIException
     */
    @Override
    public void scheduleDiscovery(String appConfigId) throws VIException {
        try {
            SSHWMIConfig sshwmiConfig = documentStore.getDocumentById(appConfigId, SSHWMIConfig.class);
            // A null or disabled schedule returns quietly without error, so callers cannot tell it
            // apart from a successful schedule.
            if (sshwmiConfig.getSchedule() == null || !sshwmiConfig.getSchedule().isEnabled()) {
                logger.warn("Discovery is not enabled. Nothing to schedule");
                return;
            }
            // Scheduled runs carry no extra job data, unlike discoverNow.
            AgentlessDiscoveryJob discoveryJob = new AgentlessDiscoveryJob(appConfigId, sshwmiConfig, null);
            QuartzScheduler.getInstance().scheduleJob(discoveryJob);
        } catch (Exception e) {
            logger.error("Exception occurred while scheduling SSH/WMI discovery", e);
            throw VIExceptionUtils.createVIException("AM.1006", "SSH/WMI Probe");
        }
    }

    @Override
    public void unscheduleDiscovery(String appConfigId) throws VIException {
        try {
            // The config is loaded to rebuild the same job as scheduleDiscovery; if the document
            // is gone, the catch reports AM.1007 instead.
            SSHWMIConfig sshwmiConfig = documentStore.getDocumentById(appConfigId, SSHWMIConfig.class);
            AgentlessDiscoveryJob discoveryJob = new AgentlessDiscoveryJob(appConfigId, sshwmiConfig, null);
            QuartzScheduler.getInstance().unscheduleJob(discoveryJob);
        } catch (Exception e) {
            logger.error("Exception occurred during job scheduling", e);
            throw VIExceptionUtils.createVIException("AM.1007", appConfigId);
        }
    }

    @Override
    public void pauseDiscovery(String appConfigId) throws VIException {
        try {
            SSHWMIConfig sshwmiConfig = documentStore.getDocumentById(appConfigId, SSHWMIConfig.class);
            AgentlessDiscoveryJob discoveryJob = new AgentlessDiscoveryJob(appConfigId, sshwmiConfig, null);
            // Interrupting only signals the running job; the loop below waits for it to stop.
            QuartzScheduler.getInstance().interruptJob(discoveryJob);
            // The wait grows by 4 s each round: sleeps of 4, 8, 12, 16 and 20 s, so at most 60 s
            // in total before returning whether or not the job stopped.
            long sleep = 0;
            while (QuartzScheduler.getInstance().isJobRunning(discoveryJob) && sleep < 20000) {
                sleep += 4000;
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps looping until the job stops or the
                    // wait limit is reached.
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            logger.error("Exception occurred during pausing job ", e);
            throw VIExceptionUtils.createVIException("AM.1007", appConfigId);
        }
    }

    @Override
    public boolean isDiscoveryRunning(String appConfigId) throws VIException {
        try {
            // Builds the same job shape as the other methods so the scheduler can be asked about
            // it.
            SSHWMIConfig sshwmiConfig = documentStore.getDocumentById(appConfigId, SSHWMIConfig.class);
            AgentlessDiscoveryJob discoveryJob = new AgentlessDiscoveryJob(appConfigId, sshwmiConfig, null);
            return QuartzScheduler.getInstance().isJobRunning(discoveryJob);
        } catch (NoDocumentException | ConfigStoreException e) {
            return false;
        } catch (Exception e) {
            logger.error("Exception occurred during checking job status ", e);
            throw VIExceptionUtils.createVIException("AM.1010", appConfigId);
        }
    }

    @Override
    public TProcessor getProcessor() {
        return new AgentlessService.Processor(this);
    }

    @Override
    public List<TestConnectionResult> testConnection(List<HostDetails> hostDetails) throws TException {
        logger.debug("testHostConnections {}", hostDetails);
        logger.debug("Obtaining instance of HostBulkConnections class");
        logger.info("Testing connections to hosts");
        // The property holds a Long; it is narrowed to int for the pool size, and the timeout is
        // in seconds.
        int maxThreadCount = ((Long) ApplicationServiceProperties.TEST_CONNECTION_THREAD_POOL_SIZE.getValue())
            .intValue();
        int timeOutInterval = ((Long) ApplicationServiceProperties.TEST_CONNECTION_TIMEOUT.getValue()).intValue();
        // Uses the constructor without credentials, so hosts must carry their own username and
        // password.
        HostBulkConnection testConnection = new HostBulkConnection(hostDetails, maxThreadCount, timeOutInterval);
        List<TestConnectionResult> testConnectionResults = null;

        // On failure the error is logged and thrown to the caller.
        try {
            // Any failure, including the pool's VIException, is wrapped in a TException.
            testConnectionResults = testConnection.invokeTestConnection();
        } catch (Exception exception) {
            logger.error("error in testHostConnections", exception);
            throw new TException(exception);
        }
        logger.debug("testHostConnections completed ");
        return testConnectionResults;
    }

    @Override
    public List<TestConnectionResult> testConnectionWithCredentials(List<HostDetails> hostDetails,
        Map<String, SSHWMICredential> credentialsMap) throws VIException, TException {
        logger.debug("testConnectionWithCredentials {}", hostDetails);
        logger.debug("Obtaining instance of HostBulkConnections class");
        logger.info("Testing connections to hosts");
        int maxThreadCount = ((Long) ApplicationServiceProperties.TEST_CONNECTION_THREAD_POOL_SIZE.getValue())
            .intValue();
        int timeOutInterval = ((Long) ApplicationServiceProperties.TEST_CONNECTION_TIMEOUT.getValue()).intValue();
        // Hosts with a blank password and a credential id take their login details from
        // credentialsMap.
        HostBulkConnection testConnection = new HostBulkConnection(hostDetails, credentialsMap, maxThreadCount,
            timeOutInterval);
        List<TestConnectionResult> testConnectionResults = null;

        // Same rule as testConnection: a failure is thrown to the caller.
        try {
            testConnectionResults = testConnection.invokeTestConnection();
        } catch (Exception exception) {
            logger.error("error in testConnectionWithCredentials", exception);
            throw new TException(exception);
        }
        logger.debug("testConnectionWithCredentials completed ");
        return testConnectionResults;
    }

    @Override
    public void invokeAppCreation() throws TException {
        try {
            logger.info("Invoking application creation task manually");
            // Queues a DefaultApplicationCreationTask on the creation scheduler instead of running
            // it on the caller's thread.
            ApplicationCreationScheduler.getInstance().schedule(new DefaultApplicationCreationTask());
        } catch (Exception e) {
            logger.error("Unable to schedule app creation manually", e);
            throw VIExceptionUtils.createVIException("AM.2011");
        }
    }

    @Override
    public boolean ignoreSuggestedApplication(String suggestedAppKey, boolean remove) throws TException {
        // A fresh upload service and model builder are made per call, so each call publishes
        // exactly one partial update.
        CollectorUploadService uploadService = new CollectorUploadService();
        ApplicationsModelBuilder modelBuilder = new ApplicationModelBuilderImpl(
            "SSH_WMI_CONFIGURATION__ID", IUpdateMetadata.DiscoveryType.Partial);
        // The conflict key is derived from the suggestion key; when it is blank, no application is
        // touched.
        String appKey = ConflictResolutionHelper.getConflictKey(suggestedAppKey);
        try {
            // The graph schema is registered before anything is published.
            uploadService.register(ApplicationsModelBuilder.getGraphSchema());
            NxSuggestedApplication nxSuggestedApplication = modelBuilder.newSuggestedApplication(suggestedAppKey);
            // The ignore flag is set whether the suggestion is being ignored or removed.
            nxSuggestedApplication.setIgnore(true);
            if (StringUtils.isNotBlank(appKey)) {
                String appUID = DiscoveryUtils.getAppUIDFromKey(appKey, false);
                if (StringUtils.isNotBlank(appUID)) {
                    NxApplication nxApplication = modelBuilder.updateApplication(appKey, appUID);
                    // An empty conflict key clears the conflict on the application the suggestion
                    // pointed to.
                    nxApplication.setConflictKey("");
                } else {
                    // A missing UID is only logged; the suggestion is still updated and published.
                    logger.error("can't get application uid from its ApplicationKey");
                }
            }

            long currentTime = System.currentTimeMillis();
            // remove=true closes the suggestion with an end time; otherwise ignoredOn records when
            // it was ignored.
            if (remove) {
                logger.info("Deleting suggestion {}", suggestedAppKey);
                nxSuggestedApplication.setEndTime(currentTime);
            } else {
                logger.info("Ignoring suggestion {}", suggestedAppKey);
                nxSuggestedApplication.setIgnoredOn(currentTime);
            }
            // Nothing reaches the store until this publish, so an exception before it leaves the
            // graph unchanged.
            uploadService.publish(modelBuilder.getUpdate());
            logger.info("Successfully ignored/deleted suggested application");
            return true;
        } catch (Exception e) {
            logger.error("Unable to ignore suggested application {}", suggestedAppKey, e);
            throw VIExceptionUtils.createVIException("AM.2012");
        }
    }

    @Override
    public String getRolePriorityOrder() {
        try {
            return (String) ApplicationServiceProperties.ROLE_PRIORITY_ORDER.getValue();
        } catch (Exception e) {
            logger.error("Unable to fetch the role priority order", e);
            // If reading the configured value fails, the property's default is returned instead of
            // an error.
            return (String) ApplicationServiceProperties.ROLE_PRIORITY_ORDER.getDefaultValue();
        }
    }
}
