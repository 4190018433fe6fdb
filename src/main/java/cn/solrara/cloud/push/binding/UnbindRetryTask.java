/*
 * Fires after an unbind backoff delay. If the machine is still started, it calls startUnbind with
 * the captured generation and the machine's current unbindAttempt, which UnbindAttemptTask set
 * just before scheduling this task.
 */
package cn.solrara.cloud.push.binding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UnbindRetryTask extends Lambda implements Function0 {
    final long $gen;
    final PushBindingStateMachine this$0;

    public UnbindRetryTask(PushBindingStateMachine pushBindingStateMachine, long gen) {
        super(0);
        this.this$0 = pushBindingStateMachine;
        this.$gen = gen;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        if (this.this$0.started) {
            this.this$0.startUnbind(this.$gen, this.this$0.unbindAttempt);
        }
    }
}
