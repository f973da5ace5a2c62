/*
 * Builds scheduled executors with named daemon threads. scheduledPool returns a fresh builder
 * whose name prefix can be set before build.
 */
package com.callevex.sc.rdc.sdk.thread;

import cn.hutool.core.thread.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 线程池构建器
 */
public class ThreadPoolBuilder {

    public static ScheduledPoolBuilder scheduledPool() {
        return new ScheduledPoolBuilder();
    }

    /**
     * 单线程定时线程池, 线程为守护线程, 不阻止程序退出
     */
    public static class ScheduledPoolBuilder {

        private String threadNamePrefix = "scheduled-";

        public ScheduledPoolBuilder setThreadNamePrefix(String threadNamePrefix) {
            this.threadNamePrefix = threadNamePrefix;
            return this;
        }

        /**
         * Each call makes a new pool whose single thread runs all scheduled tasks in turn, so a
         * long task delays the rest.
         */
        public ScheduledExecutorService build() {
            return Executors.newSingleThreadScheduledExecutor(
                    ThreadFactoryBuilder.create().setNamePrefix(threadNamePrefix).setDaemon(true).build());
        }
    }
}
