package app.web.bridge;

public final class LogoutControllerCompanion {
    private LogoutControllerCompanion() {
    }

    /**
     * The argument is unused; it only delegates to the private constructor.
     */
    public LogoutControllerCompanion(Z0.c_2 $constructor_marker) {
        this();
    }
}
