/*
 * Starts the process's Thrift servers and its Quartz scheduler, then registers a JVM shutdown hook
 * that stops them all. Last, it asks each integration to reschedule its discovery jobs from saved
 * configuration documents. Each start method catches its own failure, logs it as fatal and returns
 * null. A broken service therefore never blocks the others, and the shutdown hook skips the null
 * entries. Startup order matters: stale SSH key files are cleared before the agentless server
 * starts, and saved jobs are scheduled only after every server and the scheduler have been
 * started.
 */
package com.vi.application.common;

import com.vi.api.application.AgentlessService;
import com.vi.api.application.AppDynamicsService;
import com.vi.api.application.DynatraceService;
import com.vi.api.application.ServiceNowService;
import com.vi.application.agentless.AgentlessServer;
import com.vi.application.apm.appdynamics.AppDynamicsServer;
import com.vi.application.apm.dynatrace.DynatraceServer;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.application.itsm.servicenow.ServiceNowThriftHandler;
import com.vi.commons.core.AWSUtils;
import com.vi.commons.core.Stoppable;
import com.vi.commons.thrift.AWSThriftClientPoolFactory;
import com.vi.commons.thrift.ApplianceThriftClientPoolFactory;
import com.vi.commons.thrift.IThriftClientPoolFactory;
import com.vi.commons.thrift.ThriftServer;
import com.vi.commons.thrift.ThriftServerFactory;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.configstore.document.VIDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.jetbrains.annotations.NotNull;

public class ApplicationService {
    private final static Logger logger = LogManager.getLogger(ApplicationService.class);

    public static void main(String[] args) throws Exception {
        logger.info("Starting Application Service");

        // The list keeps start order, so the hook stops services in that same order. It may
        // contain nulls for services that failed to start.
        List<Stoppable> servicesToStop = new ArrayList<>();
        servicesToStop.add(startAgentlessService());
        servicesToStop.add(startServiceNowService());
        servicesToStop.add(startAppDynamicsService());
        servicesToStop.add(startDynatraceService());
        servicesToStop.add(startScheduler());

        createShutdownHook(servicesToStop);
        //makes sure all the jobs saved in the db are scheduled
        initScheduledTasks();

        logger.info("Application Service is started successfully.");
    }

    /**
     * File cleanup runs inside the same try block, but it catches its own exceptions, so a cleanup
     * problem never prevents the server from starting.
     */
    private static Stoppable startAgentlessService() {
        try {
            cleanUpJcabiKeyFiles();
            ThriftServer server = ThriftServerFactory.createServer(new AgentlessServer());
            server.start();
            logger.info("AgentlessServer started on port: {}", 5975);
            return server;
        } catch (Exception e) {
            logger.fatal("Cannot start AgentlessServer", e);
            return null;
        }
    }

    /**
     * Finds the system temp directory by creating a throwaway temp file and taking its parent
     * path. It then deletes every file there whose name starts with "jcabi-ssh" and ends with
     * ".key".
     */
    private static void cleanUpJcabiKeyFiles() {

        try {

            File temp = File.createTempFile("temp-file-name", ".tmp");
            String absolutePath = temp.getAbsolutePath();
            // This cuts the path at the last separator. For example, "/tmp/temp-file-name123.tmp"
            // becomes "/tmp".
            String tempFilePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            logger.info("Temp file path : " + tempFilePath);
            //Delete temp file
            temp.delete();

            int count = 0;
            File dir = new File(tempFilePath);
            // listFiles returns null when the path is not a readable directory. Both null and an
            // empty result return early with no count logged.
            File[] files = dir.listFiles((d, name) -> name.startsWith("jcabi-ssh") && name.endsWith(".key"));
            if (files == null || files.length == 0) {
                return;
            }

            // delete leftover keyfiles
            for (File sshKeyFile : files) {
                sshKeyFile.delete();
                // The count includes every matched file, whether or not delete() succeeded,
                // because the boolean result is not checked.
                count++;
            }

            logger.info("cleaned up {} leftover /tmp/jcabi-ssh*.key files", count);

        } catch (Exception e) {
            logger.warn("Failed to delete jcabi-ssh*.key file: {}", e);
        }
    }

    private static Stoppable startServiceNowService() {
        try {
            ThriftServer server = ThriftServerFactory.createServer(new ServiceNowThriftHandler());
            server.start();
            logger.info("ServiceNow started on port: {}", 5976);
            return server;
        } catch (Exception e) {
            logger.fatal("Cannot start ServiceNow Server", e);
            return null;
        }
    }

    private static Stoppable startAppDynamicsService() {
        try {
            ThriftServer server = ThriftServerFactory.createServer(new AppDynamicsServer());
            server.start();
            logger.info("AppDynamics integration server started on port: {}", 5977);
            return server;
        } catch (Exception e) {
            logger.fatal("Cannot start AppDynamics Integration Server", e);
            return null;
        }
    }

    private static Stoppable startDynatraceService() {
        try {
            ThriftServer server = ThriftServerFactory.createServer(new DynatraceServer());
            server.start();
            logger.info("Dynatrace integration server started on port: {}", 5979);
            return server;
        } catch (Exception e) {
            logger.fatal("Cannot start Dynatrace Integration Server", e);
            return null;
        }
    }

    private static Stoppable startScheduler() {
        try {
            // The scheduler is returned as a Stoppable, so the shutdown hook stops it along with
            // the servers.
            QuartzScheduler scheduler = QuartzScheduler.getInstance();
            scheduler.start();
            logger.info("Application Service Scheduler started");
            return scheduler;
        } catch (Exception e) {
            logger.fatal("Cannot start Application Service Scheduler", e);
            return null;
        }
    }

    private static void initScheduledTasks() {
        logger.info("Scheduling saved jobs on application service startup");
        try {
            // The client pool implementation depends on whether the process runs on EC2. Each pool
            // below is created with size 1, and one client is taken from each.
            IThriftClientPoolFactory thriftClientPoolFactory = AWSUtils.isEC2Environment() ? new AWSThriftClientPoolFactory() : new ApplianceThriftClientPoolFactory();
            AgentlessService.Iface agentlessClient = thriftClientPoolFactory.getThriftClientPool(AgentlessService.Iface.class,
                    new AgentlessService.Client.Factory(), 1).getClient();
            ServiceNowService.Iface servicenowClient = thriftClientPoolFactory.getThriftClientPool(ServiceNowService.Iface.class,
                    new ServiceNowService.Client.Factory(), 1).getClient();
            AppDynamicsService.Iface appDClient = thriftClientPoolFactory.getThriftClientPool(AppDynamicsService.Iface.class,
                    new AppDynamicsService.Client.Factory(), 1).getClient();
            DynatraceService.Iface dynatraceClient = thriftClientPoolFactory.getThriftClientPool(DynatraceService.Iface.class,
                    new DynatraceService.Client.Factory(), 1).getClient();


            // A discovery is scheduled only when its configuration document exists. Each call has
            // its own TException catch, so one failed integration does not skip the rest. Any
            // other exception, including one thrown while creating the clients above, ends all
            // remaining scheduling and is logged once.
            IDocumentStore configStore = new ConfigStore();
            if (configStore.checkDocumentExists("SSH_WMI_CONFIGURATION__ID", VIDocument.class)) {
                try {
                    agentlessClient.scheduleDiscovery("SSH_WMI_CONFIGURATION__ID");
                } catch (TException e) {
                    logger.error("Unable to schedule saved SSH/WMI jobs in db");
                }
            }

            if (configStore.checkDocumentExists("servicenow-config", VIDocument.class)) {
                try {
                    servicenowClient.scheduleDiscovery("servicenow-config");
                } catch (TException e) {
                    logger.error("Unable to schedule saved ServiceNow jobs in db");
                }
            }

            if (configStore.checkDocumentExists("APPDYNAMICS_CONFIGURATION__ID", VIDocument.class)) {
                try {
                    appDClient.scheduleDiscovery("APPDYNAMICS_CONFIGURATION__ID");
                } catch (TException e) {
                    logger.error("Unable to schedule saved AppDynamics jobs in db");
                }
            }

            if (configStore.checkDocumentExists("DYNATRACE_CONFIGURATION__ID", VIDocument.class)) {
                try {
                    dynatraceClient.scheduleDiscovery("DYNATRACE_CONFIGURATION__ID");
                } catch (TException e) {
                    logger.error("Unable to schedule saved Dynatrace jobs in db");
                }
            }
        } catch (Exception e) {
            logger.error("Unable to schedule saved jobs on application service startup ");
        }
    }


    /**
     * The thread runs only when the JVM begins shutdown. It calls stop() on each non-null service
     * in list order. An exception from one service is logged, and the loop moves on to the next.
     */
    private static void createShutdownHook(@NotNull final List<Stoppable> servicesToStop) {
        Thread shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("Application Service is shutting down " + servicesToStop.size() + " services.");
                for (Stoppable service : servicesToStop) {
                    try {
                        if (service != null) {
                            service.stop();
                        }
                    } catch (Exception e) {
                        logger.error("Encountered error while stopping service " + service.getClass().getName(), e);
                    }
                }
                logger.info("Application Service Shutdown complete.");
            }
        });
        // Naming the thread lets shutdown activity be identified in thread dumps and logs.
        shutdownThread.setName("ApplicationService.ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
}
