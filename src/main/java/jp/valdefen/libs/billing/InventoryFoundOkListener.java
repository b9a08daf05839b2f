/*
 * Accepting the restore dialog clears the controller's dialog reference, reports the owned
 * purchases as RESTORE for the listener to act on, and ends the running flow.
 */
package jp.valdefen.libs.billing;

import android.content.DialogInterface;

public class InventoryFoundOkListener implements DialogInterface.OnClickListener {
    public final InventoryFoundDialog dialog;

    public InventoryFoundOkListener(InventoryFoundDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.controller.mInventoryFoundAlertDialog = null;
        this.dialog.controller.mBillingResultListener.onInventoryChecked(this.dialog.list, BillingController.ResultType.RESTORE, this.dialog.result.getResponseCode(), false, "", "");

        this.dialog.controller.finishBillingRunning();
    }
}
