/*
 * Handles the restore dialog being cancelled by the back key or an outside touch. It clears the
 * controller's dialog reference, reports the owned purchases as USER_CANCELLED, and ends the
 * running flow.
 */
package jp.valdefen.libs.billing;

import android.content.DialogInterface;

public class InventoryFoundCancelListener implements DialogInterface.OnCancelListener {
    public final InventoryFoundDialog dialog;

    public InventoryFoundCancelListener(InventoryFoundDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialog.controller.mInventoryFoundAlertDialog = null;
        this.dialog.controller.mBillingResultListener.onInventoryChecked(this.dialog.list, BillingController.ResultType.USER_CANCELLED, this.dialog.result.getResponseCode(), false, "", "");
        this.dialog.controller.finishBillingRunning();
    }
}
