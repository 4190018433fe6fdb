/*
 * Empty companion holder for BindingScheduler. The marker constructor only delegates to the
 * private one.
 */
package cn.solrara.cloud.push.binding;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BindingSchedulerCompanion {
    private BindingSchedulerCompanion() {
    }

    public BindingSchedulerCompanion(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
