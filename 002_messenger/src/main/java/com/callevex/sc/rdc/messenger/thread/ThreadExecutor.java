/*
 * Runs Messenger's periodic tasks on one shared scheduled pool, which is created on first use and
 * created again after a shutdown. Both methods lock the class, so scheduling and shutdown never
 * interleave. Tasks scheduled before a shutdown are dropped by it and must be scheduled again.
 */
package com.callevex.sc.rdc.messenger.thread;

import com.callevex.sc.rdc.sdk.thread.ThreadPoolBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Messenger的定时任务线程池, shutdown后再次添加任务时重新创建
 */
public class ThreadExecutor {

    public static final String FILEWATCHER_EXECUTOR_NAME = "messenger-filewatcher-";

    private static final String TIMER_EXECUTOR_NAME = "messenger-timer-";

    /**
     * Null until the first task is scheduled. The pool has one thread, so a slow task delays the
     * others.
     */
    private static ScheduledExecutorService timerExecutor;

    public static synchronized void executeAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
        if (timerExecutor == null || timerExecutor.isShutdown()) {
            timerExecutor = ThreadPoolBuilder.scheduledPool().setThreadNamePrefix(TIMER_EXECUTOR_NAME).build();
        }
        timerExecutor.scheduleAtFixedRate(task, delay, period, unit);
    }

    public static synchronized void shutdown() {
        if (timerExecutor != null) {
            // shutdownNow cancels the periodic tasks and interrupts a running one. The field keeps
            // the dead pool, and the isShutdown check in executeAtFixedRate replaces it.
            timerExecutor.shutdownNow();
        }
    }
}
