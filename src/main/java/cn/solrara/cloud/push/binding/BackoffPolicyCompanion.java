/*
 * Gives access to the state machine's default backoff table by returning
 * PushBindingStateMachine.DEFAULT_BACKOFF_MS itself, so writes into the returned array change that
 * table.
 */
package cn.solrara.cloud.push.binding;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BackoffPolicyCompanion {
    private BackoffPolicyCompanion() {
    }

    public BackoffPolicyCompanion(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public final long[] getDEFAULT_BACKOFF_MS() {
        return PushBindingStateMachine.DEFAULT_BACKOFF_MS;
    }
}
