/*
 * Builds and shows the restore dialog for purchases found by the inventory check; the controller
 * runs it on the UI thread. It carries the controller, the PURCHASED list and the query result so
 * its two listeners can report back. It also stores the dialog on the controller so resetRunning
 * can dismiss it.
 */
package jp.valdefen.libs.billing;

import android.app.AlertDialog;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import jp.valdefen.appbase.R;
import jp.valdefen.libs.billing.gpbl.BillingManager;

public class InventoryFoundDialog implements Runnable {
    public final BillingController controller;
    public final ArrayList<Purchase> list;
    public final BillingManager.ValdefenPurchaseResult result;

    public InventoryFoundDialog(BillingController controller, ArrayList<Purchase> list, BillingManager.ValdefenPurchaseResult result) {
        this.controller = controller;
        this.list = list;
        this.result = result;
    }

    @Override
    public void run() {
        String message = this.controller.mActivity.getString(R.string.dialog_message_terms_recovery2);

        // There is no cancel button, so leaving without restoring goes through the cancel
        // listener.
        this.controller.mInventoryFoundAlertDialog = new AlertDialog.Builder(this.controller.mActivity)
                .setTitle(R.string.dialog_title_terms_recovery)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new InventoryFoundOkListener(this))
                .setOnCancelListener(new InventoryFoundCancelListener(this))
                .create();

        this.controller.mInventoryFoundAlertDialog.show();
    }
}
