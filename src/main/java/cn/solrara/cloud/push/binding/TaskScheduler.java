/*
 * Where binding tasks run: immediately, after a delay, and whether the caller is already on that
 * thread.
 */
package cn.solrara.cloud.push.binding;

import kotlin.jvm.functions.Function0;

public interface TaskScheduler {
    void execute(Function0 task);

    boolean onSchedulerThread();

    void schedule(long delayMs, Function0 task);
}
