package cn.solrara.cloud.push.binding;

import kotlin.jvm.functions.Function0;

/**
 * One Runnable class serves both the immediate and the delayed path of BindingScheduler.
 */
public final class TaskRunnable implements Runnable {
    // 0 runs the task as an immediate execution, any other value as a scheduled one
    public final int kind;
    public final Function0 task;

    public TaskRunnable(Function0 task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BindingScheduler.runExecutedTask(this.task);
                return;
            default:
                BindingScheduler.runScheduledTask(this.task);
                return;
        }
    }
}
