/*
 * Exposes Dynatrace discovery control and connection testing as a Thrift service. Each discovery
 * call loads the DynatraceConfig stored under the given id, wraps it in a new
 * DynatraceDiscoveryJob and hands that job to the QuartzScheduler singleton to run now, schedule,
 * unschedule or check. Any failure is logged and rethrown as a VIException with a message code.
 * testConnection does not use the store: it builds a RestClient from the passed details, asks the
 * cluster for its version and turns the outcome into a DTConnectionResult. getProcessor wraps this
 * instance in the generated Thrift processor that dispatches incoming calls to these methods.
 */
package com.vi.application.apm.dynatrace;

import com.vi.api.application.DTConnectionResult;
import com.vi.api.application.DynatraceConnectionDetails;
import com.vi.api.application.DynatraceService;
import com.vi.api.application.apm.dynatrace.DynatraceConfig;
import com.vi.application.apm.dynatrace.discovery.DynatraceDiscoveryJob;
import com.vi.application.apm.dynatrace.dynatraceRestClient.RestClient;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.commons.core.Stoppable;
import com.vi.commons.security.CipherHelper;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;
import com.vi.commons.thrift.VIException;
import com.vi.commons.thrift.Version;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.configstore.exceptions.ConfigStoreException;
import com.vi.configstore.exceptions.NoDocumentException;
import com.vi.messages.VIExceptionUtils;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class DynatraceServer implements DynatraceService.Iface, ThriftService, Stoppable {

    private static final Logger logger = LogManager.getLogger(DynatraceServer.class);
    /**
     * Created once in the constructor and shared by every discovery call, so each call reads its
     * config from the store rather than from the caller.
     */
    private IDocumentStore configStore;

    public DynatraceServer() {
        this.configStore = new ConfigStore();
    }

    /**
     * Unlike the other job-building methods, which pass null properties, this passes
     * IS_MANUAL_DISCOVERY set to TRUE as the job's only property and asks the scheduler to run it
     * at once. A missing config or a scheduler failure surfaces as AM.1006.
     */
    @Override
    public void discoverNow(String id) throws VIException, TException {
        try {
            DynatraceConfig dynatraceConfig = configStore.getDocumentById(id, DynatraceConfig.class);
            ApplicationDiscoveryJob discoveryJob = new DynatraceDiscoveryJob(
                    id, dynatraceConfig, Collections.singletonMap("IS_MANUAL_DISCOVERY", Boolean.TRUE)
            );
            QuartzScheduler.getInstance().scheduleNow(discoveryJob);
        } catch (Exception e) {
            logger.error("Exception occurred while scheduling Dynatrace discovery", e);
            throw VIExceptionUtils.createVIException("AM.1006", "PROBE DYNATRACE APM");
        }
    }

    /**
     * A recurring job is registered only when the stored config has a schedule and that schedule
     * is enabled. Otherwise it logs a warning and returns normally, so the caller gets no error
     * for a disabled or absent schedule.
     */
    @Override
    public void scheduleDiscovery(String id) throws VIException, TException {
        try {
            DynatraceConfig dynatraceConfig = configStore.getDocumentById(id, DynatraceConfig.class);
            if (dynatraceConfig.getSchedule() != null && dynatraceConfig.getSchedule().isEnabled()) {
                ApplicationDiscoveryJob discoveryJob = new DynatraceDiscoveryJob(id, dynatraceConfig, null);
                QuartzScheduler.getInstance().scheduleJob(discoveryJob);
            } else {
                logger.warn("Discovery is not enabled. Nothing to schedule");
            }
        } catch (Exception e) {
            logger.error("Exception occurred while scheduling Dynatrace discovery", e);
            throw VIExceptionUtils.createVIException("AM.1006", "PROBE DYNATRACE APM");
        }
    }

    /**
     * A fresh job is built from the stored config only to identify which scheduled job to remove.
     * Failures, including a missing config, map to AM.1007 with the id as its argument.
     */
    @Override
    public void unscheduleDiscovery(String id) throws VIException, TException {
        try {
            DynatraceConfig dynatraceConfig = configStore.getDocumentById(id, DynatraceConfig.class);
            ApplicationDiscoveryJob discoveryJob = new DynatraceDiscoveryJob(id, dynatraceConfig, null);
            QuartzScheduler.getInstance().unscheduleJob(discoveryJob);
        } catch (Exception e) {
            logger.error("Exception occurred during job scheduling", e);
            throw VIExceptionUtils.createVIException("AM.1007", id);
        }
    }

    /**
     * Throws an unchecked UnsupportedOperationException rather than a VIException.
     */
    @Override
    public void pauseDiscovery(String id) throws VIException, TException {
        throw new UnsupportedOperationException("Pause discovery not supported for Dynatrace Integration");
    }

    /**
     * A missing config or a config store error counts as not running and returns false. Those
     * store exceptions are caught before the general Exception, so they never reach the AM.1010
     * path.
     */
    @Override
    public boolean isDiscoveryRunning(String id) throws VIException, TException {
        boolean isDiscoveryRunning = false;
        try {
            DynatraceConfig dynatraceConfig = configStore.getDocumentById(id, DynatraceConfig.class);
            ApplicationDiscoveryJob discoveryJob = new DynatraceDiscoveryJob(id, dynatraceConfig, null);
            isDiscoveryRunning = QuartzScheduler.getInstance().isJobRunning(discoveryJob);
        } catch (NoDocumentException | ConfigStoreException e) {
            isDiscoveryRunning = false;
        } catch (Exception e) {
            logger.error("Exception occurred during checking job status ", e);
            throw VIExceptionUtils.createVIException("AM.1010", id);
        }
        return isDiscoveryRunning;
    }

    @Override
    public Version getVersion() throws TException {
        return ThriftUtil.getAPIVersion(DynatraceService.Iface.class);
    }

    /**
     * Only logs; nothing is released here.
     */
    @Override
    public synchronized void stop() {
        logger.info("Dynatrace Integration server shutdown successful.");
    }

    /**
     * Fixed port value reported through ThriftService.
     */
    @Override
    public int getPort() {
        return 5979;
    }

    /**
     * Empty body: a normal return is the whole answer.
     */
    @Override
    public void ping() throws TException {
    }

    @Override
    public TProcessor getProcessor() {
        return new DynatraceService.Processor(this);
    }

    /**
     * Decrypts the API token and queries the cluster version endpoint. A non-blank version means
     * success with an empty error code, and a blank version gives AM.2019. The client is closed in
     * finally on every path, and a close failure is only logged, so it cannot replace the result.
     */
    @Override
    public DTConnectionResult testConnection(DynatraceConnectionDetails config) throws TException {
        RestClient client = null;
        // Stays false on every failure path, so the result's flag is true only in the non-blank
        // version branch.
        boolean success = false;
        DTConnectionResult result=null;
        try {
            client = new RestClient(
                    config.getControllerFQDN(),
                    CipherHelper.init().decrypt(config.getApiToken()));
            com.vi.application.apm.dynatrace.dynatraceRestClient.Version version = client.queryForObject(
                    "/api/v1/config/clusterversion", com.vi.application.apm.dynatrace.dynatraceRestClient.Version.class);

            if (StringUtils.isNotBlank(version.getVersion())) {
                success = true;
                logger.info("Dynatrace test connection succeeded");
                result=new DTConnectionResult(success,"");
            } else {
                logger.info("Dynatrace test connection failed");
                result=new DTConnectionResult(success,"AM.2019");
            }
        } catch (Exception e) {
            // HTTP 404 maps to AM.2017 and 401 to AM.2018. Any other status and any non-HTTP
            // exception, including a failed decrypt, map to AM.2019.
            if(e instanceof HttpResponseException) {
                if(((HttpResponseException)e).getStatusCode()==404){
                    logger.error("Incorrect FQDN ", e);
                    result=new DTConnectionResult(success,"AM.2017");

                }else if(((HttpResponseException)e).getStatusCode()==401)
                {
                    logger.error("Invalid API Token ", e);
                    result=new DTConnectionResult(success,"AM.2018");
                }else {
                    logger.error("Dynatrace test connection failed ", e);
                    result=new DTConnectionResult(success,"AM.2019");
                }
            }else {
                logger.info("Dynatrace test connection failed");
                result=new DTConnectionResult(success,"AM.2019");
            }
        } finally {
            try {
                if(client != null) {
                    client.close();
                }
            } catch (Exception e) {
                logger.error("Error to close the client");
            }
        }
// Each branch of the try and of the catch assigns result before this point.
return result;
  }
}
