/*
 * Drives in-app purchasing for one Activity by wrapping a BillingManager and turning its callbacks
 * into BillingResultListener calls tagged with ResultType codes. A typical purchase starts with
 * checkInventory, which sets the running flag. That call either reports CAN_START_BILLING or shows
 * a restore dialog for owned purchases. startBilling then shows a terms dialog before starting the
 * purchase flow, whose outcome comes back through onPurchasesUpdated. Flows end through
 * finishBillingRunning, which notifies onFinished and clears the flag. Product details loaded by
 * querySkuDetails live in a static map shared by all instances.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.appbase.R;
import jp.valdefen.libs.billing.gpbl.BillingManager;

public class BillingController implements BillingManager.BillingUpdatesListener {
    public static final String TAG = "BillingController";

    /**
     * Keyed by product id. It is static, so every controller sees the same entries, and each
     * successful querySkuDetails replaces its whole contents.
     */
    public static HashMap<String, SkuDetails> mSkuInfo = new HashMap<String, SkuDetails>();
    public BillingManager mBillingManager;
    public BillingResultListener mBillingResultListener;
    public Activity mActivity;
    /**
     * True while a purchase or restore flow owns the controller; checkInventory and checkPending
     * refuse new work while it is set. It is set only by checkInventory and cleared only through
     * finishBillingRunning or resetRunning.
     */
    public boolean mBillingRunning;
    /**
     * Held only while the terms dialog is showing, so resetRunning can dismiss it; each button and
     * the cancel listener set it back to null.
     */
    public AlertDialog mNewPurchaseAlertDialog = null;
    /**
     * Set by InventoryFoundDialog and cleared by its two listeners, so resetRunning can dismiss
     * the restore dialog too.
     */
    public AlertDialog mInventoryFoundAlertDialog = null;

    /**
     * Codes passed to BillingResultListener beside the raw billing response code: positive values
     * say what to do next, zero is success and negatives are failures or refusals.
     */
    public @interface ResultType {
        int NEW_PURCHASE = 1;               // 新規購入要求を取り出す
        int RESTORE = 2;                    // 復元するオプションが選ばれた時のみ要求を取り出す
        int CAN_START_BILLING = 3;          // 購入可能
        int OK = 0;                         // 問題なし
        int USER_CANCELLED = -1;            // ユーザーキャンセル案件
        int API_ERROR = -3;                 // Google系のエラー
        int CALL_QUERY_SKU_DETAILS = -2;    // 一旦アイテム情報を取得しに行く流れが必要
        int ALREADY_RUNNING = -4;           // 既に購入プロセス中
        int ITEM_NOT_FOUND = -5;            // アイテムが見つからなかった
        int NW_NOT_REACHABLE = -6;          // ネットワーク品質により購入できない
        int NO_PERMITTED = -7;              // ゲーム内で購入を禁止
        int ANOTHER_ERROR = -8;             // また別のエラー
    }

    /**
     * Only the listener is validated. The billing manager is not created here, so init must be
     * called before any method that uses mBillingManager.
     */
    public BillingController(Activity activity, BillingResultListener listener) throws Exception {
        if (listener == null) {
            throw new Exception("listener must not be null.");
        }
        mActivity = activity;
        mBillingResultListener = listener;
        mBillingRunning = false;
    }

    /**
     * Notifies onFinished before clearing the flag. It is package-private so the restore dialog
     * listeners can end the flow.
     */
    final void finishBillingRunning() {
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }

    /**
     * Keeps only purchases in the PURCHASED state; for example one PURCHASED and one PENDING
     * purchase leave a list of one, which opens the restore dialog.
     */
    private void processCheckInventoryResult(BillingManager.ValdefenPurchaseResult result, boolean skipConsume, String price, String currency) {
        ArrayList<Purchase> purchased = new ArrayList<>();
        if (result.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
            if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                for (Purchase p : result.getPurchasesList()) {
                    if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased.add(p);
                    } else {
                        Log.d(TAG, "[IABV3] skip purchase Purchase = " + p);
                    }
                }
            }
        }

        // With skipConsume the flag was never set, so the result is OK and nothing is ended here.
        // With no owned purchases, CAN_START_BILLING hands back the caller's price and currency
        // and leaves the flag set for the startBilling that follows. Otherwise the restore dialog
        // ends the flow once the user answers it.
        if (skipConsume) {
            mBillingResultListener.onInventoryChecked(purchased, ResultType.OK, result.getResponseCode(), true, "", "");
        } else if (purchased.size() == 0) {
            mBillingResultListener.onInventoryChecked(purchased, ResultType.CAN_START_BILLING, result.getResponseCode(), false, price, currency);
        } else {
            mActivity.runOnUiThread(new InventoryFoundDialog(this, purchased, result));
        }
    }

    /**
     * Asks the user to accept the terms before buying, building and showing the dialog on the UI
     * thread.
     */
    private void showPurchaseDialog(final String sku, final String developerPayload) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.dialog_title_terms_conditions)
                        .setMessage(R.string.dialog_message_terms_conditions2)
                        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining reports USER_CANCELLED with response code 0 and ends
                                // the flow.
                                mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);
                                mNewPurchaseAlertDialog = null;
                                finishBillingRunning();
                            }
                        })
                        .setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Viewing the contract also cancels the purchase, then opens the
                                // terms URL in a viewer activity.
                                mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);
                                finishBillingRunning();
                                mNewPurchaseAlertDialog = null;
                                // 規約の詳細ページに遷移する。
                                Uri uri = Uri.parse(mActivity.getString(R.string.url_terms));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The Handler is created on the UI thread, so the purchase flow
                                // starts in a later message, after this click has been handled.
                                // SkuDetails is looked up again at that point, and the running
                                // flag stays set until onPurchasesUpdated reports the outcome.
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mNewPurchaseAlertDialog = null;
                                        mBillingManager.initiatePurchaseFlow(mSkuInfo.get(sku), developerPayload);
                                    }
                                });
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Covers the back key or a touch outside the dialog. Button clicks
                            // dismiss the dialog without reaching this listener, so a cancellation
                            // is reported only once.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mNewPurchaseAlertDialog = null;
                                mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>(), ResultType.USER_CANCELLED, 0);
                                finishBillingRunning();
                            }
                        });
                // Kept so resetRunning can dismiss the dialog if the flow is torn down while it is
                // visible.
                mNewPurchaseAlertDialog = builder.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    /**
     * Informational dialog whose single button only closes it; nothing is reported back to the
     * listener.
     */
    private void showSimpleDialog(int title, String message, int button) {
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create().show();
    }

    /**
     * Queries current purchases to decide between restoring and buying. skipConsume marks a
     * check-only query: it neither sets nor clears the running flag, and owned purchases are
     * reported as OK. isPendingNeeded is passed through to the manager's query.
     */
    public void checkInventory(final boolean skipConsume, final String price, final String currency, final boolean skipDialog, boolean isPendingNeeded) {
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            // A refusal leaves the running flow's flag and dialogs untouched.
            mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.ALREADY_RUNNING, 4, skipConsume, "", "");
            return;
        }
        if (!skipConsume) {
            mBillingRunning = true;
        }

        Log.d(TAG, "[IABV3] checkInventory start querying inventory");

        mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
                // A failed query reports API_ERROR with the library's code; the flow is ended only
                // when this call set the flag.
                if (!BillingManager.isOkResponse(result)) {
                    Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                    mBillingResultListener.onInventoryChecked(new ArrayList<Purchase>(), ResultType.API_ERROR, result.getResponseCode(), skipConsume, "", "");
                    if (!skipConsume) {
                        finishBillingRunning();
                    }
                    return;
                }

                Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                processCheckInventoryResult(result, skipConsume, price, currency);
            }
        }, isPendingNeeded);
    }

    /**
     * Reports whether any purchase is still pending through onCheckedPending(pending, succeeded).
     * It never sets the running flag itself. If a flow is already running, it reports (false,
     * false) and calls finishBillingRunning, which also ends that flow.
     */
    public void checkPending() {
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            finishBillingRunning();
            return;
        }

        Log.d(TAG, "[IABV3] checkPending start querying inventory");
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }

    /**
     * Result handler for checkPending, held in a field so every call reuses the same instance.
     */
    public BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener = new BillingManager.QueryPurchasesResponseListener() {
        @Override
        public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
            if (!BillingManager.isOkResponse(result)) {
                Log.e(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " + result.getResponseCode());
                mBillingResultListener.onCheckedPending(false, false);
                finishBillingRunning();
                return;
            } else {
                Log.d(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");
            }

            // Any PENDING purchase makes the answer true; for example states PURCHASED then
            // PENDING give true. An empty or null list gives false, with success still reported.
            boolean isPendingPurchase = false;
            List<Purchase> purchaseList = result.getPurchasesList();
            if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase p : purchaseList){
                    if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        isPendingPurchase = true;
                    } else {
                        Log.e(TAG, "(checkPending) Skip Purchase p = " + p);
                    }
                }
            }
            if (mBillingResultListener != null) {
                mBillingResultListener.onCheckedPending(isPendingPurchase, true);
            }
            // Like the error branch, the success branch ends with onFinished.
            finishBillingRunning();
        }
    };

    /**
     * The outcome comes back through onConsumeFinished.
     */
    public void consumePurchase(String token, String sku) {
        mBillingManager.consumeAsync(token, sku);
    }

    public void destroy() {
        Log.e(TAG, "destroy");
        mBillingManager.destroy();
    }

    public SkuDetails getSkuDetails(String productId) {
        return mSkuInfo.get(productId);
    }

    /**
     * Registers this controller as the manager's update listener, which makes the callbacks below
     * reach it.
     */
    public void init() {
        mBillingManager = new BillingManager(mActivity, this, null);
    }

    @Override
    public void onBillingClientSetupFinished() {
        mBillingResultListener.onSetupFinished();
    }

    @Override
    public void onConsumeFinished(String token, int result, String sku) {
        // The argument order changes here: the listener receives token, sku, then the result code.
        mBillingResultListener.onConsumeFinished(token, sku, result);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "[IABV3] onPurchasesUpdated: " + responseCode + ", purchase: " + purchases);

        if (!BillingManager.isOkResponse(responseCode)) {
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + responseCode);
            // A user cancellation shows the platform's cancel title and a cancelled message. Any
            // other failure shows a network error with the response code formatted into the
            // message.
            showSimpleDialog(BillingManager.isUserCancelled(responseCode) ? android.R.string.cancel: R.string.network_error, BillingManager.isUserCancelled(responseCode) ? mActivity.getString(R.string.payment_user_cancelled) : String.format(mActivity.getString(R.string.network_purchase_error), responseCode), R.string.dialog_button_ok);
            // The unfiltered purchases list is passed on here, unlike in the success branch.
            mBillingResultListener.onPurchasesUpdated(purchases, BillingManager.isUserCancelled(responseCode) ? ResultType.USER_CANCELLED : ResultType.API_ERROR, responseCode);
            finishBillingRunning();
            return;
        } else {
            // On success the list is assumed non-null and filtered to PURCHASED. NEW_PURCHASE is
            // reported even when nothing survives, for example when the only purchase is PENDING.
            ArrayList<Purchase> purchased = new ArrayList<>();
            for (Purchase p : purchases){
                if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased.add(p);
                } else {
                    Log.d(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
                }
            }

            Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
            mBillingResultListener.onPurchasesUpdated(purchased, ResultType.NEW_PURCHASE, responseCode);

            finishBillingRunning();
        }
    }

    public void querySkuDetails(List<String> itemList) {
        // Loads product details for later startBilling calls without touching the running flag.
        mBillingManager.querySkuDetailsAsync(itemList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingResponseCode.OK) {
                    if (skuDetailsList == null) {
                        Log.e(TAG, "SkuDetails is null");
                    } else {
                        // The map is cleared only when a non-null list arrived. A failed query
                        // keeps the previous entries, while a successful one drops ids missing
                        // from the new list.
                        mSkuInfo.clear();
                        StringBuilder sb = new StringBuilder();
                        for (SkuDetails sku : skuDetailsList) {
                            mSkuInfo.put(sku.getSku(), sku);
                            sb.append(sku.toString()).append(", ");
                        }
                        Log.e(TAG, "GetSkuDetails result=" + sb);
                    }
                } else {
                    Log.e(TAG, "Unsuccessful query. Error code: " + responseCode);
                }
                // Called in every case, with the list possibly null and the raw response code.
                mBillingResultListener.onSkuDataReceived(skuDetailsList, responseCode);
            }
        });
    }

    /**
     * Force-ends a running flow and does nothing otherwise. Dismissing a dialog does not fire its
     * cancel listener, so the listener gets only onFinished and no USER_CANCELLED result.
     */
    public void resetRunning() {
        if (mBillingRunning) {
            Log.e(TAG, "resetRunning");
            // 各ダイアログが出ている時の場合もあるので強制的に閉じて、フローを完了させる。
            if (mNewPurchaseAlertDialog != null) {
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (mInventoryFoundAlertDialog != null) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    /**
     * Does not check or set the running flag. After checkInventory reported CAN_START_BILLING, the
     * flag set there is what the terms dialog or the purchase result later clears.
     */
    public void startBilling(final String sku, final String developerPayload) {

        SkuDetails skuDetails = mSkuInfo.get(sku);
        // An empty map means details were never loaded, so CALL_QUERY_SKU_DETAILS tells the caller
        // to run querySkuDetails first. Otherwise the id is unknown: asking for c when only a and
        // b were loaded gives ITEM_NOT_FOUND.
        if (skuDetails == null) {
            mBillingResultListener.onPurchasesUpdated(new ArrayList<Purchase>()
                    , (mSkuInfo.size() == 0) ?
                            ResultType.CALL_QUERY_SKU_DETAILS : ResultType.ITEM_NOT_FOUND
                    , BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
        } else {
            showPurchaseDialog(sku, developerPayload);
        }
    }

}
