/*
 * Runs application creation tasks one at a time, in the order they are scheduled, on a single
 * named worker thread. schedule adds the task to a shared queue and submits a drain loop to the
 * executor. Because the executor has one thread, these loops run one after another, and a loop
 * that starts after an earlier one emptied the queue exits at once. getInstance lazily creates the
 * one shared scheduler under a class-level lock.
 */
package com.vi.application.creation;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationCreationScheduler {

    private final Logger logger = LogManager.getLogger(ApplicationCreationScheduler.class);

    private final ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("ApplicationCreation-%d").build());

    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();

    private static ApplicationCreationScheduler instance;

    private ApplicationCreationScheduler() {
    }

    public int getPendingTaskCount()
    {
        // The count includes the task that is running, because the drain loop removes a task from
        // the queue only after it finishes.
        return taskQueue.size();
    }

    public boolean  schedule(IApplicationCreationTask runnable)
    {
        if(taskQueue.offer(runnable)) {

            try {
                executorService.submit(() -> {
                    while (taskQueue != null && taskQueue.size() >= 1) {

                        // The head stays queued while it runs and is polled in the finally block,
                        // so a task that throws is still removed and the loop moves on to the
                        // next.
                        Runnable task = taskQueue.peek();
                        try {
                            if (task != null) {
                                task.run();
                            }
                        } catch (Exception ex) {
                            logger.error(ex);
                        } finally {
                            taskQueue.poll();
                        }
                    }
                });
                return true;
            }catch (Exception ex)
            {
                logger.error("Problem running application creation task. ", ex);
                return false;
            }
        }
        else
            logger.warn("Skipped application creation since its already queued. ");
        return false;
    }



    /**
     * Singleton implementation where we create objects of this class if there is none available.
     */
    public static ApplicationCreationScheduler getInstance() throws Exception {
        if(instance == null)
        {
            synchronized (ApplicationCreationScheduler.class)
            {
                if(instance == null)
                {
                    instance = new ApplicationCreationScheduler();
                }
            }
        }
        return instance;
    }
}
