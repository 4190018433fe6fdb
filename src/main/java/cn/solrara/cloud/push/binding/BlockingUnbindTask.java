/*
 * Runs one unbind on the scheduler for a caller that is waiting on a CountDownLatch. It passes the
 * UnbindResult from attemptUnbind to finishBlockingUnbind, stores the returned boolean in the
 * shared AtomicBoolean, and then releases the latch.
 */
package cn.solrara.cloud.push.binding;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BlockingUnbindTask extends Lambda implements Function0 {
    final AtomicBoolean $succeeded;
    final PushBindingStateMachine this$0;
    final CountDownLatch $latch;

    public BlockingUnbindTask(AtomicBoolean atomicBoolean, PushBindingStateMachine pushBindingStateMachine, CountDownLatch latch) {
        super(0);
        this.$succeeded = atomicBoolean;
        this.this$0 = pushBindingStateMachine;
        this.$latch = latch;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        PushBindingStateMachine pushBindingStateMachine = this.this$0;
        // The flag is set before countDown, so once await returns the waiting thread reads the
        // final value.
        this.$succeeded.set(pushBindingStateMachine.finishBlockingUnbind(pushBindingStateMachine.attemptUnbind()));
        // Wakes the thread that is waiting for the blocking unbind
        this.$latch.countDown();
    }
}
