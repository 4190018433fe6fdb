/*
 * Forwards every click of the dialog's positive button to the controller's retry path, ignoring
 * which dialog and button; no retry starts if one is already in flight.
 */
package app.web.bridge;

import android.content.DialogInterface;

public final class RetryClickListener implements DialogInterface.OnClickListener {
    public final LogoutController controller;

    public RetryClickListener(LogoutController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LogoutController.onRetryClicked(controller, dialogInterface, i);
    }
}
