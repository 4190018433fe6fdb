/*
 * Makes one unbind attempt for a captured generation and dispatches on the UnbindResult through
 * UnbindResultSwitchMap. SUCCESS confirms the unbind and drains, RETRY schedules UnbindRetryTask
 * after a backoff, and FAILED suppresses the generation and drains. If the machine has stopped or
 * the generation has changed before the task runs, it makes no call and only clears
 * networkInFlight and drains.
 */
package cn.solrara.cloud.push.binding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UnbindAttemptTask extends Lambda implements Function0 {
    final int $attempt;
    final long $gen;
    final PushBindingStateMachine this$0;

    public UnbindAttemptTask(PushBindingStateMachine pushBindingStateMachine, long gen, int attempt) {
        super(0);
        this.this$0 = pushBindingStateMachine;
        this.$gen = gen;
        this.$attempt = attempt;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        if (this.this$0.started && this.this$0.generation.get() == this.$gen) {
            PushBindingStateMachine pushBindingStateMachine = this.this$0;
            int attempt = this.$attempt;
            UnbindResult attemptUnbind = pushBindingStateMachine.attemptUnbind();
            pushBindingStateMachine.networkInFlight.set(false);
            // If the machine stopped during the call, the task ends here without calling
            // drainPending.
            if (pushBindingStateMachine.started) {
                switch (UnbindResultSwitchMap.$EnumSwitchMapping$0[attemptUnbind.ordinal()]) {
                    case 1:
                        pushBindingStateMachine.onUnbindConfirmed();
                        pushBindingStateMachine.drainPending();
                        return;
                    case 2:
                        // Unbind has no retry cap here: every RETRY schedules another try, with
                        // the delay taken from backoff(attempt).
                        long delay = pushBindingStateMachine.backoff(attempt);
                        // UnbindRetryTask reads unbindAttempt from the machine rather than
                        // carrying it. For example, a failed attempt 1 stores 2, and the retry
                        // starts as attempt 2. This path does not call drainPending.
                        pushBindingStateMachine.unbindAttempt = attempt + 1;
                        pushBindingStateMachine.log("解绑网络失败，" + delay + "ms 后重试（pending_unbind 保留）");
                        pushBindingStateMachine.scheduler.schedule(delay, new UnbindRetryTask(pushBindingStateMachine, this.$gen));
                        return;
                    case 3:
                        pushBindingStateMachine.suppressedGeneration = this.$gen;
                        pushBindingStateMachine.log("解绑未获确认（终态）：pending_unbind 保留，等下次状态变化再试");
                        pushBindingStateMachine.drainPending();
                        return;
                    // An UnbindResult constant missing from the map reads as 0 and ends the task
                    // with no state change.
                    default:
                        return;
                }
            }
        } else {
            this.this$0.networkInFlight.set(false);
            this.this$0.drainPending();
        }
    }
}
