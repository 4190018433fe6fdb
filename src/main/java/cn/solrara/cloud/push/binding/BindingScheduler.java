/*
 * Runs binding tasks on one daemon worker thread named THREAD_NAME, which ExecutorThreadFactory
 * creates. execute and schedule wrap each task in a TaskRunnable, whose run calls back into the
 * static run helpers to invoke it. With a single worker, queued and delayed tasks run one at a
 * time, in order, and never overlap. When the executor is shut down, or it rejects or throws on
 * submission, the task is dropped without any signal to the caller.
 */
package cn.solrara.cloud.push.binding;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class BindingScheduler implements TaskScheduler {
    public static final String THREAD_NAME = "push-binding-sm";
    public static final BindingSchedulerCompanion Companion = new BindingSchedulerCompanion(null);
    private final ScheduledExecutorService executor;

    public BindingScheduler() {
        // A single-thread scheduled executor is what keeps every task serialized, so code on the
        // worker can touch state-machine fields without locks.
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory());
        Intrinsics.checkNotNullExpressionValue(newSingleThreadScheduledExecutor, "newSingleThreadScheduledExecutor(...)");
        this.executor = newSingleThreadScheduledExecutor;
    }

    /**
     * Entry point used by TaskRunnable for kind values other than 0. It does the same thing as
     * runExecutedTask and differs only in which TaskRunnable kind calls it.
     */
    public static void runScheduledTask(Function0 task) {
        invokeScheduledTask(task);
    }

    public static void runExecutedTask(Function0 task) {
        invokeExecutedTask(task);
    }

    public static Thread newSchedulerThread(Runnable runnable) {
        return createSchedulerThread(runnable);
    }

    private static final void invokeExecutedTask(Function0 task) {
        Intrinsics.checkNotNullParameter(task, "$task");
        task.invoke();
    }

    private static final Thread createSchedulerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, THREAD_NAME);
        // A daemon thread never keeps the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }

    private static final void invokeScheduledTask(Function0 task) {
        Intrinsics.checkNotNullParameter(task, "$task");
        task.invoke();
    }

    @Override
    public void execute(Function0 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        // The isShutdown check skips most submissions after shutdown. The empty catch still
        // swallows a rejection from a shutdownNow that races with this call.
        if (!this.executor.isShutdown()) {
            try {
                this.executor.execute(new TaskRunnable(task, 0));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public boolean onSchedulerThread() {
        // The match is by name only, so THREAD_NAME must stay the name set in createSchedulerThread.
        return Intrinsics.areEqual(Thread.currentThread().getName(), THREAD_NAME);
    }

    @Override
    public void schedule(long delayMs, Function0 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (!this.executor.isShutdown()) {
            // A zero or negative delay goes through execute instead of the timed queue. For
            // example, schedule(0, t) behaves like execute(t), and schedule(-5, t) does too.
            if (delayMs <= 0) {
                execute(task);
                return;
            }
            try {
                this.executor.schedule(new TaskRunnable(task, 1), delayMs, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
        }
    }

    public final void shutdown() {
        // shutdownNow interrupts the running task and discards queued and delayed ones, such as
        // pending retries. Later execute and schedule calls are ignored.
        this.executor.shutdownNow();
    }
}
