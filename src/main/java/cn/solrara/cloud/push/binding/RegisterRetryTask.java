/*
 * Fires after a register backoff delay. If the machine is still started, it calls startRegister
 * with the same generation, user and token and the next attempt number. It does not compare
 * generations itself.
 */
package cn.solrara.cloud.push.binding;

import cn.solrara.cloud.push.PushToken;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RegisterRetryTask extends Lambda implements Function0 {
    final int $attempt;
    final long $gen;
    final PushToken $pushToken;
    final long $uid;
    final PushBindingStateMachine this$0;

    public RegisterRetryTask(PushBindingStateMachine pushBindingStateMachine, long gen, long uid, PushToken pushToken, int attempt) {
        super(0);
        this.this$0 = pushBindingStateMachine;
        this.$gen = gen;
        this.$uid = uid;
        this.$pushToken = pushToken;
        this.$attempt = attempt;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        if (this.this$0.started) {
            // RegisterTask builds this task with the attempt that just failed, so the increment
            // happens here. For example, a failed attempt 0 restarts as attempt 1.
            this.this$0.startRegister(this.$gen, this.$uid, this.$pushToken, this.$attempt + 1);
        }
    }
}
