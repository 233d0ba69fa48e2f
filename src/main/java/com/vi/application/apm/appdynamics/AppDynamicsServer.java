/*
 * Thrift endpoint on fixed port 5977 that controls AppDynamics discovery. Each discovery call
 * loads the AppDynamicsConfig for the given id from the document store, wraps it in an
 * AppDynamicsDiscoveryJob, and asks the QuartzScheduler singleton to run, schedule, unschedule or
 * check it. One health-violation pull task is shared by the whole server: it is created on
 * scheduling and cancelled on unscheduling or stop. Errors are logged and rethrown as VIException
 * codes. testConnection checks credentials by listing applications through the REST client.
 */
package com.vi.application.apm.appdynamics;

import com.vi.api.application.AppDConnectionDetails;
import com.vi.api.application.AppDynamicsService;
import com.vi.api.application.apm.appdynamics.AppDynamicsConfig;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.application.apm.appdynamics.discovery.AppDynamicsDiscoveryJob;
import com.vi.application.apm.appdynamics.events.AppDynamicsPullHealthViolationTask;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.appdynamics.appdrestapi.RESTAccess;
import org.appdynamics.appdrestapi.data.Applications;

public class AppDynamicsServer implements AppDynamicsService.Iface,
                                  ThriftService,
                                  Stoppable {

  private static final Logger logger = LogManager.getLogger(AppDynamicsServer.class);
  private IDocumentStore documentStore;

  /**
   * Single instance for the whole server, not one per config id; null means no pull task is
   * active.
   */
  private AppDynamicsPullHealthViolationTask pullHealthViolationTask;

  public AppDynamicsServer() {
    this.documentStore = new ConfigStore();
  }

  @Override
  public void discoverNow(String id) throws VIException, TException {
    try {
      AppDynamicsConfig config = this.documentStore.getDocumentById(id, AppDynamicsConfig.class);
      // The singleton map marks this run as manual; scheduled runs pass null job data instead.
      ApplicationDiscoveryJob job = new AppDynamicsDiscoveryJob(id, config, Collections.singletonMap("IS_MANUAL_DISCOVERY", Boolean.TRUE));
      QuartzScheduler.getInstance().scheduleNow(job);
    } catch (Exception e) {
      logger.error("Exception occurred while scheduling App Dynamics discovery", e);
      // The cause is only logged; the caller receives code AM.1006 with a fixed argument.
      throw VIExceptionUtils.createVIException("AM.1006", "PROBE APPDYNAMICS APM");
    }
  }

  @Override
  public void scheduleDiscovery(String id) throws VIException, TException {
    try {
      AppDynamicsConfig config = this.documentStore.getDocumentById(id, AppDynamicsConfig.class);
      // A missing or disabled schedule skips the job, yet the pull task below is still created,
      // since that step sits outside this if.
      if (config.getSchedule() != null && config.getSchedule().isEnabled()) {
        ApplicationDiscoveryJob job = new AppDynamicsDiscoveryJob(id, config, null);
        QuartzScheduler.getInstance().scheduleJob(job);
      } else {
        logger.warn("Discovery is not enabled. Nothing to schedule");
      }
      if (pullHealthViolationTask == null) {
        // The property is read as a Long and narrowed to an int minute count, so 5L becomes 5. The
        // null check means later ids reuse the first task.
        pullHealthViolationTask = new AppDynamicsPullHealthViolationTask(((Long) ApplicationServiceProperties.APPDYNAMICS_VIOLATION_PULL_INTERVAL_MINUTES.getValue()).intValue());
      }
    } catch (Exception e) {
      logger.error("Exception occurred while scheduling AppDynamics discovery", e);
      throw VIExceptionUtils.createVIException("AM.1006", "PROBE APPDYNAMICS APM");
    }
  }

  @Override
  public void unscheduleDiscovery(String id) throws VIException, TException {
    try {
      AppDynamicsConfig config = this.documentStore.getDocumentById(id, AppDynamicsConfig.class);
      // A new job built from the same id and config is handed to unscheduleJob.
      AppDynamicsDiscoveryJob job = new AppDynamicsDiscoveryJob(id, config, null);
      QuartzScheduler.getInstance().unscheduleJob(job);
      // Unscheduling any id cancels the shared pull task, even if other ids are still scheduled.
      if (pullHealthViolationTask != null) {
        pullHealthViolationTask.cancelTask();
        pullHealthViolationTask = null;
      }
    } catch (Exception e) {
      logger.error("Exception occurred during job scheduling", e);
      // Unlike the scheduling errors, the id itself is passed as the message argument.
      throw VIExceptionUtils.createVIException("AM.1007", id);
    }
  }

  @Override
  public void pauseDiscovery(String id) throws VIException, TException {
    throw new UnsupportedOperationException("Pause discovery not supported for AppDynamics Integration");
  }

  @Override
  public boolean isDiscoveryRunning(String id) throws VIException, TException {
    try {
      AppDynamicsConfig config = this.documentStore.getDocumentById(id, AppDynamicsConfig.class);
      AppDynamicsDiscoveryJob job = new AppDynamicsDiscoveryJob(id, config, null);
      return QuartzScheduler.getInstance().isJobRunning(job);
    } catch (NoDocumentException | ConfigStoreException e) {
      return false;
    } catch (Exception e) {
      logger.error("Exception occurred during checking job status ", e);
      throw VIExceptionUtils.createVIException("AM.1010", id);
    }
  }

  @Override
  public Version getVersion() throws TException {
    return ThriftUtil.getAPIVersion(AppDynamicsService.Iface.class);
  }

  @Override
  public synchronized void stop() {
    if (pullHealthViolationTask != null) {
      pullHealthViolationTask.cancelTask();
      pullHealthViolationTask = null;
    }
    logger.info("AppDynamics Integration server shutdown successful.");
  }

  @Override
  public int getPort() {
    return 5977;
  }

  @Override
  public void ping() throws TException {
  }

  @Override
  public TProcessor getProcessor() {
    return new AppDynamicsService.Processor(this);
  }

  @Override
  public boolean testConnection(AppDConnectionDetails connDetails) throws TException {
    try {
      // The stored password is decrypted with CipherHelper before use. Any failure here, including
      // decryption, host or authentication errors, is caught below and returns false.
      RESTAccess access = new RESTAccess(connDetails.getControllerFQDN(), connDetails.getPort(), connDetails.isUseSSL(), connDetails.getUsername(), CipherHelper.init().decrypt(connDetails.getPassword()), connDetails.getAccount());
      Applications apps = access.getApplications();
      // A null application list counts as a failed connection.
      if (apps == null) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      logger.error("AppDynamics test connection failed ", e);
      return false;
    }
  }

}
