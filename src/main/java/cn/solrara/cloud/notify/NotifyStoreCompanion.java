/*
 * Memberless class; its marker constructor only calls the private no-argument constructor.
 */
package cn.solrara.cloud.notify;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotifyStoreCompanion {
    private NotifyStoreCompanion() {}

    public NotifyStoreCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
