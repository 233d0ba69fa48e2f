/*
 * Wraps one shared Quartz Scheduler, reached through getInstance, that runs
 * ApplicationDiscoveryJob instances either on a cron schedule or once on demand. Each job uses its
 * id as the key name and its type as the key group. On-demand runs add a "_manual" suffix to the
 * group, so a cron job and a manual run of the same application keep separate job and trigger
 * keys. The job's id, type, schedule and properties travel to the running job in the job data map.
 * Failures in job operations are logged and rethrown as VIException with a fixed code.
 */
package com.vi.application.common.scheduler;

import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.application.common.scheduler.listener.QuartzSchedulerListener;
import com.vi.commons.core.Stoppable;
import com.vi.commons.thrift.VIException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzScheduler implements IScheduler, Stoppable {
    private Scheduler scheduler;
    private static volatile QuartzScheduler instance;
    private static final Logger logger = LogManager.getLogger(QuartzScheduler.class);


    /**
     * StdSchedulerFactory builds the scheduler from Quartz's standard configuration. The listener
     * is attached before start so that it receives the scheduler's events from the beginning.
     */
    private QuartzScheduler() throws SchedulerException {
        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
        this.scheduler = schedulerFactory.getScheduler();
        this.scheduler.getListenerManager().addSchedulerListener(new QuartzSchedulerListener(this.scheduler));
    }

    @Override
    public void start() {
        try {
            // A start failure is only logged, so callers cannot tell from this method whether the
            // scheduler is running.
            this.scheduler.start();
            logger.info("Started scheduler successfully");
        } catch (SchedulerException e) {
            logger.warn("Unable to gracefully start scheduler", e);
        }
    }

    @Override
    public void stop() {
        try {
            // shutdown() without an argument does not wait for running jobs. After it, the next
            // getInstance call builds a fresh scheduler.
            this.scheduler.shutdown();
            logger.info("Stopped scheduler successfully");
        } catch (SchedulerException e) {
            logger.warn("Unable to gracefully shutdown scheduler", e);

        }
    }

    @Override
    public void scheduleJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException {
        try {
            JobDetail jobDetail = buildJobDetail(applicationDiscoveryJob);
            CronTrigger trigger = buildTrigger(jobDetail, applicationDiscoveryJob);

            JobKey jobKey = getJobKey(applicationDiscoveryJob);

            // If a job is already registered under the same key, only its cron trigger is
            // replaced. Calling scheduleJob again would make Quartz reject the duplicate.
            if (!scheduler.checkExists(jobKey)) {
                scheduler.scheduleJob(jobDetail, trigger);
            } else {
                scheduler.rescheduleJob(getTriggerKey(applicationDiscoveryJob), trigger);
            }
        } catch (Exception e) {
            logger.error("Unable to schedule instance for application id: {} and scheduler: {}", applicationDiscoveryJob.getId(), applicationDiscoveryJob.getSchedule(), e);
            throw new VIException("SCHED.7017");
        }
    }

    @Override
    public void unscheduleJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException {
        try {
            TriggerKey key = getTriggerKey(applicationDiscoveryJob);
            // Only the cron trigger key is checked, so a pending manual trigger is not touched. A
            // missing trigger is only logged and is not treated as an error.
            if (scheduler.checkExists(key))
                scheduler.unscheduleJob(key);
            else
                logger.warn("Scheduled job instance doesn't exist for {} and type {}", applicationDiscoveryJob.getId(), applicationDiscoveryJob.getType());
        } catch (Exception e) {
            logger.error("Unable to schedule instance for application id: {} and type {}", applicationDiscoveryJob.getId(), applicationDiscoveryJob.getType(), e);
            throw new VIException("SCHED.7017");
        }
    }

    /**
     * Schedule manual probe for probes to be run immediately
     *
     * @param applicationDiscoveryJob job
     * @throws VIException exception object
     */
    @Override
    public void scheduleNow(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException {
        try {
            // The manual job key keeps this one-off run from clashing with the job's cron
            // registration.
            JobDetail jobDetail = buildJobDetail(applicationDiscoveryJob, getJobKey(applicationDiscoveryJob, true));
            Trigger trigger = buildTriggerNow(jobDetail, applicationDiscoveryJob);
            //  now try to schedule the job now
            if (isJobRunning(applicationDiscoveryJob)) {
                throw new VIException("SCHED.7022");
            }
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            logger.error("Unable to schedule instance for application id: {} and scheduler: {}", applicationDiscoveryJob.getId(), applicationDiscoveryJob.getSchedule(), e);
            // All the Exception to be captured while submitting job has SCHED.7022 exception code
            throw new VIException("SCHED.7022");
        }
    }

    /**
     * Interrupt job
     */
    @Override
    public void interruptJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException {
        try {
            JobKey jobKeyManual = getJobKey(applicationDiscoveryJob, true);
            JobKey jobKeyScheduled = getJobKey(applicationDiscoveryJob);
            // The manual key is tried first, so if both keys exist only the manual run is
            // interrupted. checkExists only tests registration, so a registered job that is not
            // executing gets the interrupt call, but no running instance receives it.
            if (scheduler.checkExists(jobKeyManual)) {
                logger.info("Attempting to pause manual job");
                scheduler.interrupt(jobKeyManual);
            } else {
                if (scheduler.checkExists(jobKeyScheduled)) {
                    logger.info("Attempting to pause scheduled job");
                    scheduler.interrupt(jobKeyScheduled);
                } else
                    throw new VIException("SCHED.7023");
            }
        } catch (Exception e) {
            logger.error("Unable to interrupt/pause schedule instance for application id: {} and scheduler: {}", applicationDiscoveryJob.getId(), applicationDiscoveryJob.getSchedule(), e);
            // All the Exception to be captured while submitting job has SCHED.7023 exception code
            throw new VIException("SCHED.7023");
        }
    }

    private JobDetail buildJobDetail(ApplicationDiscoveryJob applicationDiscoveryJob) {
        return buildJobDetail(applicationDiscoveryJob, getJobKey(applicationDiscoveryJob));
    }

    private JobDetail buildJobDetail(ApplicationDiscoveryJob applicationDiscoveryJob,JobKey key) {
        JobDataMap jobDataMap = buildJobDataMap(applicationDiscoveryJob);

        // The job class is the runtime subclass of the given object. Quartz builds its own
        // instance of that class for each run, so per-job values have to travel through the data
        // map rather than through this object.
        JobDetail jobDetail = JobBuilder.newJob(applicationDiscoveryJob.getClass())
                .withIdentity(key)
                .usingJobData(jobDataMap)
                .build();
        return jobDetail;
    }

    /**
     * ApplicationDiscoveryJob.init reads these values back under the same four keys. Renaming a
     * key on one side leaves the matching field null on the other.
     */
    private JobDataMap buildJobDataMap(ApplicationDiscoveryJob applicationDiscoveryJob) {
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("id", applicationDiscoveryJob.getId());
        jobDataMap.put("type", applicationDiscoveryJob.getType());
        jobDataMap.put("schedule", applicationDiscoveryJob.getSchedule());
        jobDataMap.put("properties", applicationDiscoveryJob.getProperties());
        return jobDataMap;
    }

    /**
     * Compares the keys of all jobs executing in this scheduler against both the cron and manual
     * keys of the job. Any error makes it answer false, so callers go ahead with a run.
     */
    public boolean isJobRunning(ApplicationDiscoveryJob job) {
        try {
            List<JobExecutionContext> currentlyExecutingJobs = scheduler.getCurrentlyExecutingJobs();
            if (currentlyExecutingJobs == null) {
                return false;
            }
            Set<JobKey> executingJobKeys = currentlyExecutingJobs.stream().map(j -> j.getJobDetail().getKey()).collect(Collectors.toSet());
            if (executingJobKeys.contains(getJobKey(job)) || executingJobKeys.contains(getJobKey(job, true)))
                return true;
            else
                return false;
        } catch (Exception e) {
            logger.error("Unable to verify if job is already running {}", job.getId());
            // No way to verify, so treat the job as not running
            return false;
        }
    }

    private static JobKey getJobKey(ApplicationDiscoveryJob job) {
        return getJobKey(job, false);
    }

    private static JobKey getJobKey(ApplicationDiscoveryJob job, boolean now) {
        // Example: id "app1" with type "disc" gives name app1 in group disc for cron runs, and
        // name app1 in group disc_manual for manual runs.
        return JobKey.jobKey(job.getId(), job.getType() + (!now ? "" : "_manual"));
    }

    private static TriggerKey getTriggerKey(ApplicationDiscoveryJob job) {
        return getTriggerKey(job, false);
    }

    private static TriggerKey getTriggerKey(ApplicationDiscoveryJob job, boolean now) {
        // Trigger keys mirror the job keys, which lets rescheduleJob and unscheduleJob find the
        // cron trigger from the job alone.
        return TriggerKey.triggerKey(job.getId(), job.getType() + (!now ? "" : "_manual"));  // use app id and job type
    }

    private CronTrigger buildTrigger(JobDetail jobDetail, ApplicationDiscoveryJob applicationDiscoveryJob) {
        CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                .withIdentity(getTriggerKey(applicationDiscoveryJob))
                .withSchedule(CronScheduleBuilder.cronSchedule(applicationDiscoveryJob.getSchedule().getCronExpression()))
                .forJob(jobDetail)
                .build();

        return cronTrigger;
    }

    private Trigger buildTriggerNow(JobDetail jobDetail, ApplicationDiscoveryJob applicationDiscoveryJob) {
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(getTriggerKey(applicationDiscoveryJob, true))
                .forJob(jobDetail)
                .startNow()
                .build();
        return trigger;
    }

    public static QuartzScheduler getInstance() throws SchedulerException {
        // Double-checked locking on the volatile field. A shut-down scheduler is replaced by a new
        // one, and that new scheduler is not started, so start must be called again.
        if (instance == null || instance.scheduler.isShutdown()) {
            synchronized (QuartzScheduler.class) {
                if (instance == null || instance.scheduler.isShutdown()) {
                    instance = new QuartzScheduler();
                }
            }
        }
        return instance;
    }
}
