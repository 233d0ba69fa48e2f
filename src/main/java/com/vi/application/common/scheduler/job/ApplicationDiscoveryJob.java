/*
 * Base class for discovery jobs run by Quartz. execute first copies id, type, schedule and
 * properties from the merged job data map into the instance, then passes control to the subclass's
 * executeJob. QuartzScheduler stores those values when it schedules the job, so subclasses can
 * read them through the getters inside executeJob. Interrupt handling comes from InterruptableJob
 * and is left to subclasses.
 */
package com.vi.application.common.scheduler.job;

import com.vi.api.application.common.config.Schedule;
import com.vi.application.common.scheduler.QuartzScheduler;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class ApplicationDiscoveryJob implements InterruptableJob {
    private String id;
    private String type;
    private Schedule schedule;
    protected Map<String, Object> properties;
    protected static final Logger logger = LogManager.getLogger(ApplicationDiscoveryJob.class);


    public ApplicationDiscoveryJob(String id, String type, Schedule schedule, Map<String, Object> properties) {
        this.id = id;
        this.type = type;
        this.schedule = schedule;
        this.properties = properties;
    }

    protected void init(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The merged map joins job and trigger data, with trigger entries taking precedence. The
        // casts assume the types QuartzScheduler stored, and a missing key leaves its field null.
        setProperties((Map<String, Object>) jobExecutionContext.getMergedJobDataMap().get("properties"));
        setId((String) jobExecutionContext.getMergedJobDataMap().get("id"));
        setType((String) jobExecutionContext.getMergedJobDataMap().get("type"));
        setSchedule((Schedule) jobExecutionContext.getMergedJobDataMap().get("schedule"));
    }

    /**
     * Declared final so every subclass goes through init before its own logic runs.
     */
    public final void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        init(jobExecutionContext);
        executeJob(jobExecutionContext);
    }

    private boolean getJobStatus(){
        try{
            return QuartzScheduler.getInstance().isJobRunning(this);
        }
        catch (Exception e){
            logger.error("Unable to get the running state of the job ", e);
            return true;
        }
    }

    public abstract void executeJob(JobExecutionContext jobExecutionContext) throws JobExecutionException;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
