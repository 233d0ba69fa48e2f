package com.vi.application.itsm.servicenow;

import com.vi.api.application.ServiceNowService;
import com.vi.api.application.common.config.Schedule;
import com.vi.api.application.itsm.servicenow.ServiceNowConfigDoc;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.commons.core.Stoppable;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;
import com.vi.commons.thrift.VIException;
import com.vi.commons.thrift.Version;
import com.vi.configstore.core.ConfigStore;
import com.vi.messages.VIExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * An implementation of {@link com.vi.api.application.ServiceNowService.Iface}
 * 
 *
 */
public class ServiceNowThriftHandler implements ServiceNowService.Iface, ThriftService, Stoppable {
    private static final Logger logger = LogManager.getLogger(ServiceNowThriftHandler.class);

    @Override
    public TProcessor getProcessor() {
        // Each call wraps this same handler in a new processor, so every Thrift request is served
        // by one handler instance.
        return new ServiceNowService.Processor(this);
    }

    /**
     * Gets version information for the service
     * 
     * @return The version of the service
     */
    @Override
    public Version getVersion() throws TException {
        return ThriftUtil.getAPIVersion(ServiceNowService.Iface.class);
    }

    /**
     * Shuts down the discovery server
     */
    @Override
    public synchronized void stop() {
        // TODO Does this really need to be synchronized?
        logger.info("ServiceNowThriftService process discovery server shutdown successful.");
    }

    /**
     * To get the port number of the ServiceNowThriftService
     */
    @Override
    public int getPort() {
        // The port is fixed here and is not read from configuration.
        return 5976;
    }

    /**
     * API to discover now using Quartz scheduler
     * 
     * @param configId
     * @throws VIException
     */
    public void discoverNow(final String configId) throws VIException {
        ServiceNowConfigDoc snConfigDoc = null;
        try {
            // The document is always fetched by the fixed id servicenow-config. configId is only
            // handed to the job, so every configId is built from the same document.
            snConfigDoc = new ConfigStore().getDocumentById("servicenow-config",
                    ServiceNowConfigDoc.class);
        }
        catch (Exception e) {
            // A load failure or a missing document is raised as AM.1008, like a scheduler failure.
            logger.error("Failed to start [{}] discovery now, due to null snConfigDoc", configId, e);
            throw VIExceptionUtils.createVIException("AM.1008", configId);
        }

        if (null == snConfigDoc) {
            logger.error("Failed to schedule a new job, snConfigDoc is null.");
            return;
        }

        ServiceNowDiscoveryJob snJob = new ServiceNowDiscoveryJob(configId, snConfigDoc, null);
        try {
            QuartzScheduler.getInstance().scheduleNow(snJob);
            logger.info("Created a new discover-now job.");
        }
        catch (Exception e) {
            logger.error("Failed to schedule discover-now job", e);
            throw VIExceptionUtils.createVIException("AM.1008", configId);
        }
    }

    /**
     * API to schedule now using Quartz scheduler.
     * 
     * @param configId
     * @throws VIException 
     */
    @Override
    public void scheduleDiscovery(final String configId) throws VIException {
        logger.info("Processing one scheduler update request. configId = {}", configId);

        // load cfgdoc from configstore
        ServiceNowConfigDoc snConfigDoc = null;
        try {
            snConfigDoc = new ConfigStore().getDocumentById("servicenow-config",
                    ServiceNowConfigDoc.class);
        }
        catch (Exception e) {
            logger.error("Failed to schedule/update [{}] discovery job, due to null snConfigDoc", configId, e);
            throw VIExceptionUtils.createVIException("AM.1006", configId);
        }

        if (null == snConfigDoc) {
            logger.error("Failed to schedule/update [{}] discovery job, due to null snConfigDoc.", configId);
            return;
        }

        // default scheduler
        if (snConfigDoc.getSchedule() == null) {
            logger.info("Schedule is missing in ServiceNow config, enabling default scheduler.");
            // A document with no schedule gets this enabled default. The change exists only in
            // this in-memory copy and is not saved back, so it is applied again on every call.
            Schedule schedule = new Schedule(true, 0, 3, "EVERY_DAY");
            snConfigDoc.setSchedule(schedule);
        }

        ServiceNowDiscoveryJob snJob = new ServiceNowDiscoveryJob(configId, snConfigDoc, null);
        try {
            if (snConfigDoc.getSchedule() == null || snConfigDoc.getSchedule().isEnabled() == false) {
                logger.info("[{}] discovery is disabled, Unscheduling the discovery job.", configId);
                // A disabled schedule removes the job instead of leaving it in place, so no
                // further runs occur for this configId.
                QuartzScheduler.getInstance().unscheduleJob(snJob);
            }
            else {
                logger.info("[{}] discovery is enabled, scheduling the discovery job. Scheduler = {}", configId,
                        snConfigDoc.getSchedule().getCronExpression());
                QuartzScheduler.getInstance().scheduleJob(snJob);
            }
        }
        catch (Exception e) {
            logger.error("Failed to process [{}] scheduler update request", configId, e);
            throw VIExceptionUtils.createVIException("AM.1006", configId);
        }
    }

    /**
     * API to unschedule scheduler which is schedules the next discovery,
     */
    @Override
    public void unscheduleDiscovery(final String configId) throws VIException {
        logger.info("Processing one unscheduling request. configId = {}", configId);
        // load cfgdoc from configstore
        ServiceNowConfigDoc snConfigDoc = null;
        try {
            snConfigDoc = new ConfigStore().getDocumentById("servicenow-config",
                    ServiceNowConfigDoc.class);
        }
        catch (Exception e) {
            logger.error("Failed to unschedule [{}] discovery job, due to null snConfigDoc", configId, e);
            throw VIExceptionUtils.createVIException("AM.1007", configId);
        }

        if (null == snConfigDoc) {
            logger.error("Failed to unschedule [{}] discovery job, due to null snConfigDoc.", configId);
            return;
        }

        // The document is loaded only to build the job passed to unscheduleJob. If it cannot be
        // loaded, nothing is unscheduled and AM.1007 is raised.
        ServiceNowDiscoveryJob snJob = new ServiceNowDiscoveryJob(configId, snConfigDoc, null);
        try {
            logger.info("Unscheduling the [{}] discovery job.", configId);
            QuartzScheduler.getInstance().unscheduleJob(snJob);
        }
        catch (Exception e) {
            logger.error("Failed to unschedule the [{}] discovery job.", configId, e);
            throw VIExceptionUtils.createVIException("AM.1007", configId);
        }
    }

    /**
     * API to Pause discovery api
     * 
     * @throws VIException 
     */
    @Override
    public void pauseDiscovery(final String appConfigId) throws VIException {

    }

    /**
     * This API provides whether job is running or not
     * 
     * @throws VIException
     */
    @Override
    public boolean isDiscoveryRunning(final String appConfigId) throws VIException, TException {
        ServiceNowConfigDoc snConfigDoc = null;
        try {
            snConfigDoc = new ConfigStore().getDocumentById("servicenow-config",
                    ServiceNowConfigDoc.class);
        }
        catch (Exception e) {
            logger.error("Failed to check if discovery is running, due to null snConfigDoc", appConfigId, e);
            // Unlike the other operations, a load failure here throws AM.1010. The caller
            // therefore never gets false just because the document could not be read.
            throw VIExceptionUtils.createVIException("AM.1010", appConfigId);
        }

        if (null == snConfigDoc) {
            logger.error("Failed to schedule a new job, snConfigDoc is null.");
            throw VIExceptionUtils.createVIException("AM.1010", appConfigId);
        }

        ServiceNowDiscoveryJob snJob = new ServiceNowDiscoveryJob(appConfigId, snConfigDoc, null);
        try {
            return QuartzScheduler.getInstance().isJobRunning(snJob);
        }
        catch (Exception e) {
            logger.error("Failed to check if discovery is running", e);
            throw VIExceptionUtils.createVIException("AM.1010", appConfigId);
        }
    }

    /**
     * Does nothing but can be used by the client to see if a connection is alive
     */
    @Override
    public void ping() {

    }
}
