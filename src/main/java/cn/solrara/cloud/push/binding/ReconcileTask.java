/*
 * Task that calls reconcile on the state machine when run. It does the same as
 * ReconcileFollowUpTask and makes no started or generation check of its own.
 */
package cn.solrara.cloud.push.binding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ReconcileTask extends Lambda implements Function0 {
    final PushBindingStateMachine this$0;

    public ReconcileTask(PushBindingStateMachine pushBindingStateMachine) {
        super(0);
        this.this$0 = pushBindingStateMachine;
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
        this.this$0.reconcile();
    }
}
