/*
 * Once registered with a Quartz scheduler, the hooks below receive its events and only write log
 * lines; none changes scheduler state. The scheduler given to the constructor is read solely in
 * schedulerError, to name the failing scheduler.
 */
package com.vi.application.common.scheduler.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.listeners.SchedulerListenerSupport;

/**
 * Logs the scheduler events of the application service: jobs scheduled (with their next fire time),
 * unscheduled and deleted, and scheduler errors. Other events are ignored.
 */
public class QuartzSchedulerListener extends SchedulerListenerSupport {
    private static final Logger logger = LogManager.getLogger(QuartzSchedulerListener.class);
    private final Scheduler scheduler;

    public QuartzSchedulerListener(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void jobScheduled(Trigger trigger) {
        logger.info("Scheduled job {} with trigger {}, next fire time: {}", trigger.getJobKey(), trigger.getKey(), trigger.getNextFireTime());
    }

    @Override
    public void jobUnscheduled(TriggerKey triggerKey) {
        logger.info("Unscheduled trigger {}", triggerKey);
    }

    @Override
    public void jobDeleted(JobKey jobKey) {
        logger.info("Deleted job {}", jobKey);
    }

    @Override
    public void schedulerError(String msg, SchedulerException cause) {
        String name;
        try {
            // Asking for the name can throw too; falling back to "unknown" keeps the original
            // error from going unlogged.
            name = scheduler.getSchedulerName();
        } catch (SchedulerException e) {
            name = "unknown";
        }
        // Two placeholders take name and msg, and Log4j logs the trailing SchedulerException as
        // the exception with its stack trace.
        logger.error("Scheduler {} error: {}", name, msg, cause);
    }
}
