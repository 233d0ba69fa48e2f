/*
 * Drives each discovery source's handler through its schedule, unschedule and running calls
 * against documents in the test config store, then asks Quartz directly whether the trigger or job
 * exists. Every test first calls with no document saved, expecting VIException codes such as
 * AM.1006 for schedule and AM.1007 for unschedule. It then saves a document with an enabled,
 * disabled or absent schedule and repeats the calls. The config folder is emptied before each
 * test, so one test's documents cannot satisfy another's lookups.
 */
package com.vi.application;

import static org.junit.jupiter.api.Assertions.*;

import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.api.application.apm.appdynamics.AppDynamicsConfig;
import com.vi.api.application.apm.dynatrace.DynatraceConfig;
import com.vi.api.application.common.config.Schedule;
import com.vi.api.application.itsm.servicenow.ServiceNowConfigDoc;
import com.vi.application.agentless.AgentlessServer;
import com.vi.application.apm.appdynamics.AppDynamicsServer;
import com.vi.application.apm.dynatrace.DynatraceServer;
import com.vi.application.common.scheduler.QuartzScheduler;
import com.vi.application.itsm.servicenow.ServiceNowThriftHandler;
import com.vi.commons.thrift.VIException;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.document.VIDocument;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** Schedule / unschedule / is-running of each source through its Thrift handler. */
class SchedulingTest {
    private final ConfigStore store = new ConfigStore();

    @BeforeEach
    void clear() {
        TestPlatform.clearConfig();
    }

    /**
     * Reads the private scheduler field of the QuartzScheduler singleton by reflection, so the
     * checks look at the same Quartz instance the handlers schedule into.
     */
    static Scheduler quartz() throws Exception {
        Field f = QuartzScheduler.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        return (Scheduler) f.get(QuartzScheduler.getInstance());
    }

    /** Whether the job's trigger (key: id, type) is scheduled. */
    static boolean scheduled(String id, String type) throws Exception {
        // The trigger name is the document id and its group the configuration type, e.g.
        // SSH_WMI_CONFIGURATION__ID in group SSH_WMI_CONFIGURATION.
        return quartz().checkExists(TriggerKey.triggerKey(id, type));
    }

    static void fails(String code, Executable call) {
        // VIException messages begin with the code and a colon, so "AM.1006" matches "AM.1006:
        // ..." but not "AM.10060: ..."; the rest of the text is not checked.
        assertTrue(assertThrows(VIException.class, call).getMessage().startsWith(code + ":"));
    }

    private <T extends VIDocument> T save(T doc, String id) throws Exception {
        // The id is set before saving so the document lands under the id the handler is asked
        // about.
        doc.setId(id);
        store.saveOrUpdate(doc);
        return doc;
    }

    @Test
    void agentlessSchedulesReschedulesAndUnschedules() throws Exception {
        AgentlessServer h = new AgentlessServer();
        String id = "SSH_WMI_CONFIGURATION__ID", type = "SSH_WMI_CONFIGURATION";
        fails("AM.1006", () -> h.scheduleDiscovery(id));
        fails("AM.1007", () -> h.unscheduleDiscovery(id));
        // Unlike the ServiceNow handler, the agentless handler answers false for a missing
        // document instead of failing.
        assertFalse(h.isDiscoveryRunning(id));

        SSHWMIConfig c = new SSHWMIConfig();
        c.setSchedule(new Schedule(false, 3, 1, "EVERY_DAY"));
        save(c, id);
        h.scheduleDiscovery(id);
        assertFalse(scheduled(id, type), "disabled schedule puts no job");

        c.setSchedule(new Schedule(true, 3, 1, "EVERY_DAY"));
        // Re-saved under the same id; the next scheduleDiscovery call is expected to act on the
        // now enabled schedule.
        store.saveOrUpdate(c);
        h.scheduleDiscovery(id);
        assertTrue(scheduled(id, type));
        assertFalse(h.isDiscoveryRunning(id));
        c.setSchedule(new Schedule(true, 0, 1, "EVERY_HOUR"));
        store.saveOrUpdate(c);
        h.scheduleDiscovery(id);
        assertTrue(scheduled(id, type), "a second schedule call keeps the job scheduled");

        h.unscheduleDiscovery(id);
        assertFalse(scheduled(id, type));
        // Unscheduling is expected to remove the job as well, not only its trigger.
        assertFalse(quartz().checkExists(JobKey.jobKey(id, type)));
    }

    @Test
    void serviceNowDefaultScheduleAndDisabledUnschedules() throws Exception {
        ServiceNowThriftHandler h = new ServiceNowThriftHandler();
        String id = "servicenow-config", type = "SERVICENOW_CONFIGURATION";
        // missing document: each request fails
        fails("AM.1008", () -> h.discoverNow(id));
        fails("AM.1006", () -> h.scheduleDiscovery(id));
        fails("AM.1007", () -> h.unscheduleDiscovery(id));
        fails("AM.1010", () -> h.isDiscoveryRunning(id));
        assertFalse(scheduled(id, type));

        ServiceNowConfigDoc doc = save(new ServiceNowConfigDoc(), id);
        h.scheduleDiscovery(id);
        assertTrue(scheduled(id, type), "a document without a schedule gets the default one");
        assertFalse(h.isDiscoveryRunning(id));
        doc.setSchedule(new Schedule(false, 0, 3, "EVERY_DAY"));
        store.saveOrUpdate(doc);
        h.scheduleDiscovery(id);
        assertFalse(scheduled(id, type), "a disabled schedule unschedules the job");

        doc.setSchedule(new Schedule(true, 2, 1, "EVERY_WEEK"));
        store.saveOrUpdate(doc);
        h.scheduleDiscovery(id);
        assertTrue(scheduled(id, type));
        h.unscheduleDiscovery(id);
        assertFalse(scheduled(id, type));
    }

    @Test
    void appDynamicsSchedulesAndUnschedules() throws Exception {
        // not the fixed id, so the health-violation pull task the schedule call starts finds no document
        AppDynamicsServer h = new AppDynamicsServer();
        String id = "appd", type = "APPDYNAMICS_CONFIGURATION";
        fails("AM.1006", () -> h.scheduleDiscovery(id));
        fails("AM.1007", () -> h.unscheduleDiscovery(id));
        assertFalse(h.isDiscoveryRunning(id));

        AppDynamicsConfig c = new AppDynamicsConfig();
        c.setSchedule(new Schedule(true, 4, 1, "EVERY_DAY"));
        save(c, id);
        try {
            h.scheduleDiscovery(id);
            assertTrue(scheduled(id, type));
            assertFalse(h.isDiscoveryRunning(id));
            h.unscheduleDiscovery(id);
            assertFalse(scheduled(id, type));
        } finally {
            // Stopping the handler in finally ends the pull task that scheduleDiscovery started,
            // even when an assertion fails.
            h.stop();
        }
    }

    @Test
    void dynatraceSchedulesReportsRunningAndUnschedules() throws Exception {
        DynatraceServer h = new DynatraceServer();
        String id = "DYNATRACE_CONFIGURATION__ID", type = "DYNATRACE_CONFIGURATION";
        fails("AM.1006", () -> h.scheduleDiscovery(id));
        fails("AM.1007", () -> h.unscheduleDiscovery(id));
        assertFalse(h.isDiscoveryRunning(id));

        try (ServerSocket silent = new ServerSocket(0)) { // accepts connections, never answers
            DynatraceConfig c = new DynatraceConfig();
            // Pointing the controller at a socket that never answers keeps a started discovery
            // waiting, so its running state can be observed.
            c.setControllerFQDN("localhost:" + silent.getLocalPort());
            save(c, id);
            h.scheduleDiscovery(id);
            assertFalse(scheduled(id, type), "no schedule puts no job");

            c.setSchedule(new Schedule(true, 5, 1, "EVERY_WEEK"));
            store.saveOrUpdate(c);
            h.scheduleDiscovery(id);
            assertTrue(scheduled(id, type));

            // Quartz must be started for the one-off job from discoverNow to fire; scheduling
            // alone does not need a started scheduler.
            QuartzScheduler.getInstance().start();
            h.discoverNow(id);
            assertTrue(TestPlatform.waitFor(10, () -> running(h, id)));
            // Closing the silent socket ends the wait; the discovery is then expected to stop
            // within 40 seconds.
            silent.close();
            assertTrue(TestPlatform.waitFor(40, () -> !running(h, id)));
        } finally {
            // Unscheduling in finally keeps a failing test from leaving its job in the shared
            // Quartz instance.
            h.unscheduleDiscovery(id);
        }
        assertFalse(scheduled(id, type));
    }

    /**
     * Wraps the checked exception of isDiscoveryRunning so the call fits the BooleanSupplier that
     * waitFor takes.
     */
    private static boolean running(DynatraceServer h, String id) {
        try {
            return h.isDiscoveryRunning(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
