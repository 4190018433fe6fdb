/*
 * Runnable that dispatches on mode: 0 runs the retry loop, which is used on the executor; any
 * other value shows the retry dialog, which is used on the main handler.
 */
package app.web.bridge;

public final class LogoutTask implements Runnable {
    public final int mode;
    public final LogoutController controller;

    public LogoutTask(LogoutController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LogoutController.runRetryDisable(controller);
                return;
            default:
                LogoutController.runOnLogoutBlocked(controller);
                return;
        }
    }
}
