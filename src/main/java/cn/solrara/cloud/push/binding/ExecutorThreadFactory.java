/*
 * Thread factory for BindingScheduler's executor. Every worker comes from newSchedulerThread, so
 * each one is a daemon named THREAD_NAME.
 */
package cn.solrara.cloud.push.binding;

import java.util.concurrent.ThreadFactory;

public final class ExecutorThreadFactory implements ThreadFactory {
    public ExecutorThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return BindingScheduler.newSchedulerThread(runnable);
    }
}
