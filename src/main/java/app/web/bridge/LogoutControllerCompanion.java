/*
 * Empty holder with no state; the public constructor ignores its marker and delegates to the
 * private one.
 */
package app.web.bridge;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogoutControllerCompanion {
    private LogoutControllerCompanion() {
    }

    public LogoutControllerCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
