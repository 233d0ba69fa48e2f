/*
 * Starts the whole application service through main and checks three things: the four Thrift
 * services report their names and API version and answer a ping; the saved Dynatrace schedule is
 * placed in Quartz at start; and running the shutdown hook shuts the scheduler down and closes
 * every service port. The hook stops the scheduler that other test classes share, so this class is
 * ordered last.
 */
package com.vi.application.common;

import static org.junit.jupiter.api.Assertions.*;

import com.vi.api.application.AgentlessService;
import com.vi.api.application.AppDynamicsService;
import com.vi.api.application.DynatraceService;
import com.vi.api.application.ServiceNowService;
import com.vi.api.application.apm.dynatrace.DynatraceConfig;
import com.vi.api.application.common.config.Schedule;
import com.vi.application.TestPlatform;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.commons.thrift.ThriftClientPool;
import com.vi.commons.thrift.Version;
import com.vi.configstore.core.ConfigStore;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** Runs last (junit-platform.properties orders classes by @Order): its shutdown hook stops the shared scheduler. */
@Order(Integer.MAX_VALUE)
class ApplicationServiceTest {

    @Test
    void startServesFourServicesReschedulesSavedSourceAndShutdownHookStopsAll() throws Exception {
        // Clears the saved config, so the Dynatrace document saved next is the only source
        // rescheduled at start.
        TestPlatform.clearConfig();
        DynatraceConfig doc = new DynatraceConfig();
        doc.setId("DYNATRACE_CONFIGURATION__ID");
        // This schedule turns into the cron expression "0 0 3 * * ?" checked below, meaning every
        // day at 03:00:00.
        doc.setSchedule(new Schedule(true, 3, 1, "EVERY_DAY"));
        new ConfigStore().saveOrUpdate(doc);

        ApplicationService.main(new String[0]);

        // The order of these clients matches the names array used in the loop below.
        Version[] versions = {
            new ThriftClientPool<>(AgentlessService.Iface.class, new AgentlessService.Client.Factory(), 1).getClient().getVersion(),
            new ThriftClientPool<>(ServiceNowService.Iface.class, new ServiceNowService.Client.Factory(), 1).getClient().getVersion(),
            new ThriftClientPool<>(AppDynamicsService.Iface.class, new AppDynamicsService.Client.Factory(), 1).getClient().getVersion(),
            new ThriftClientPool<>(DynatraceService.Iface.class, new DynatraceService.Client.Factory(), 1).getClient().getVersion()};
        String[] names = {"AgentlessService", "ServiceNowService", "AppDynamicsService", "DynatraceService"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], versions[i].getServiceName());
            assertEquals("1.0.0", versions[i].getApiVersion());
        }
        new ThriftClientPool<>(AgentlessService.Iface.class, new AgentlessService.Client.Factory(), 1).getClient().ping();
        new ThriftClientPool<>(ServiceNowService.Iface.class, new ServiceNowService.Client.Factory(), 1).getClient().ping();
        new ThriftClientPool<>(AppDynamicsService.Iface.class, new AppDynamicsService.Client.Factory(), 1).getClient().ping();
        new ThriftClientPool<>(DynatraceService.Iface.class, new DynatraceService.Client.Factory(), 1).getClient().ping();

        // Reads the private scheduler field of the QuartzScheduler singleton to reach the
        // underlying Quartz Scheduler.
        Field f = QuartzScheduler.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        Scheduler quartz = (Scheduler) f.get(QuartzScheduler.getInstance());
        assertTrue(quartz.isStarted());
        // The trigger's name is the config id and its group is DYNATRACE_CONFIGURATION.
        CronTrigger t = (CronTrigger) quartz.getTrigger(TriggerKey.triggerKey("DYNATRACE_CONFIGURATION__ID", "DYNATRACE_CONFIGURATION"));
        assertEquals("0 0 3 * * ?", t.getCronExpression(), "saved Dynatrace source rescheduled at start");

        // The JDK keeps registered hooks in the private static map ApplicationShutdownHooks.hooks,
        // keyed by thread; reading it needs reflective access to java.lang.
        Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        hooks.setAccessible(true);
        Thread hook;
        // The JDK's own methods on that class are static synchronized, so locking the class keeps
        // the map from changing while it is read.
        synchronized (Class.forName("java.lang.ApplicationShutdownHooks")) {
            hook = ((Map<Thread, Thread>) hooks.get(null)).keySet().stream()
                .filter(h -> h.getName().equals("ApplicationService.ShutdownHook")).findFirst().get();
        }
        // Removing the hook first keeps the JVM from running it again at exit; it is then run
        // directly on this thread.
        Runtime.getRuntime().removeShutdownHook(hook);
        hook.run();

        assertTrue(quartz.isShutdown());
        // Each of the four service ports must refuse connections within 10 seconds of the hook
        // running.
        for (int port : new int[] {5975, 5976, 5977, 5979}) {
            assertTrue(TestPlatform.waitFor(10, () -> refused(port)), "port " + port + " still served");
        }
    }

    /**
     * Any failure to connect counts as refused; a successful connection is closed at once.
     */
    private static boolean refused(int port) {
        try (Socket s = new Socket("localhost", port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
