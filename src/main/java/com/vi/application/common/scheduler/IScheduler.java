/*
 * Contract for starting and stopping a job scheduler and for registering, removing, immediately
 * running and interrupting ApplicationDiscoveryJob instances. The job operations can fail with
 * VIException.
 */
package com.vi.application.common.scheduler;

import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.commons.thrift.VIException;

public interface IScheduler {
    void stop();

    void start();

    void scheduleJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException;

    void unscheduleJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException;

    void scheduleNow(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException;

    void interruptJob(ApplicationDiscoveryJob applicationDiscoveryJob) throws VIException;
}
