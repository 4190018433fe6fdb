/*
 * Empty companion holder for PrefsBindingStore. The marker constructor only delegates to the
 * private one.
 */
package cn.solrara.cloud.push.binding;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PrefsBindingStoreCompanion {
    private PrefsBindingStoreCompanion() {
    }

    public PrefsBindingStoreCompanion(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
