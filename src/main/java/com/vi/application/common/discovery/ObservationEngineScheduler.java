/*
 * Runs submitted runnables one at a time, in submission order, on a single background thread.
 * schedule adds the runnable to a shared concurrent queue and then submits a drain loop to the
 * executor. Because the executor has one thread, drain loops run one after another, and a loop
 * that finds the queue already emptied by an earlier loop ends at once. getPendingTaskCount reads
 * the same queue, so its count includes the task that is running.
 */
package com.vi.application.common.discovery;

import com.vi.api.application.common.config.ApplicationConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scheduler for App Discovery tasks
 */

public class ObservationEngineScheduler {
    private final Logger log = LogManager.getLogger(ObservationEngineScheduler.class);
    /**
     * The single worker thread is what keeps queued tasks from running at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();

    ObservationEngineScheduler(){
    }

    public int getPendingTaskCount() {
        return taskQueue.size();
    }

    public boolean schedule(Object key, Runnable runnable, String jobMessage) {
        if (taskQueue.offer(runnable)) {
            try {
                executorService.submit(()-> {
                    while (taskQueue != null && taskQueue.size() > 0) {
                        // The task is peeked, not removed, so it still counts as pending while it
                        // runs. The poll in finally removes it whether it finishes or throws, so
                        // one failing task does not stop the loop.
                        Runnable task = taskQueue.peek();
                        try {
                            if (task != null) {
                                task.run();
                            }
                        } catch (Exception e) {
                            log.catching(e);
                        } finally {
                            taskQueue.poll();
                        }
                    }
                });
                return true;
            } catch (Exception ex) {
                // there was an error scheduling. log as error
                log.error("Problem scheduling observation task. "+jobMessage, ex);
                return false;
            }
        } else {
            log.warn("Dropped submitted observations. "+jobMessage);
            return false;
        }
    }

    public String makeJobMessage(ApplicationConfig applicationConfig) {
        return "Probe: "+applicationConfig.getType()+"."+applicationConfig.getName();
    }
}
