/*
 * Exercises BillingController and StartActivity's purchase dialogs on top of BillingClient's
 * static catalogue and ownedPurchases collections, which the tests fill directly. The listener
 * turns each callback into a line in heard, so tests assert the exact order of reports, including
 * the "finished" that closes most flows. setUp builds and initializes one controller, idles so its
 * setup report arrives, then clears heard, so only reports caused inside a test are compared.
 * Asynchronous steps complete only when idle() runs, and some tests queue several calls before it.
 */
package jp.valdefen.libs;

import static jp.valdefen.TestSupport.idle;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.valdefen.TestSupport;
import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.billing.BillingController;
import jp.valdefen.libs.billing.BillingController.ResultType;
import jp.valdefen.libs.billing.BillingResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The one product id put in the catalogue and used by every owned purchase.
     */
    private static final String DIAMOND5 = "jp.valdefen.dpuzzle.diamond5";

    private StartActivity activity;
    private BillingController controller;
    /**
     * One string per callback in arrival order; emptied by setUp and loadCatalogue.
     */
    private final List<String> heard = new ArrayList<String>();

    /** The game's side: writes down each report as "what resultType responseCode". */
    private final BillingResultListener listener = new BillingResultListener() {
        @Override
        public void onFinished() {
            heard.add("finished");
        }

        @Override
        public void onSetupFinished() {
            heard.add("setup");
        }

        @Override
        public void onSkuDataReceived(List<SkuDetails> skuDetailsList, int responseCode) {
            // Records how many details were found, not how many were asked for.
            heard.add("skus " + skuDetailsList.size() + " " + responseCode);
        }

        @Override
        public void onInventoryChecked(List<Purchase> purchases, int resultType, int responseCode, boolean skipConsume, String price, String currency) {
            // Price and currency are joined without a space, so "120" and "JPY" give "120JPY" and
            // two empty strings leave a trailing space.
            heard.add("inventory " + purchases.size() + " " + resultType + " " + responseCode + " " + skipConsume + " " + price + currency);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases, int resultType, int responseCode) {
            // The purchase list can be null and is then written as "null".
            heard.add("purchases " + (purchases == null ? "null" : purchases.size()) + " " + resultType + " " + responseCode);
        }

        @Override
        public void onCheckedPending(boolean isPending, boolean succeeded) {
            heard.add("pending " + isPending + " " + succeeded);
        }

        @Override
        public void onConsumeFinished(String token, String sku, int responseCode) {
            heard.add("consumed " + token + " " + sku + " " + responseCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = launch();
        controller = new BillingController(activity, listener);
        controller.init();
        // Lets init's report arrive before heard is cleared.
        idle();
        heard.clear();
    }

    private void own(String token, int state) {
        // Seeds an owned purchase in the given state for inventory, pending and consume calls to
        // find.
        BillingClient.ownedPurchases.add(new Purchase(DIAMOND5, token, state));
    }

    private void loadCatalogue() {
        BillingClient.catalogue.put(DIAMOND5, new SkuDetails(DIAMOND5));
        // Only DIAMOND5 exists, so one of the two ids is found; the "skus" report is cleared so
        // tests start from loaded details.
        controller.querySkuDetails(Arrays.asList(DIAMOND5, "jp.valdefen.dpuzzle.absent"));
        idle();
        heard.clear();
    }

    private AlertDialog termsDialog() {
        // With details loaded, startBilling opens the terms dialog instead of reporting at once.
        controller.startBilling(DIAMOND5, "account-1");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the button's effects run before the caller asserts.
        idle();
    }

    @Test
    public void initReportsSetup() throws Exception {
        // A second controller reports "setup" once after idle; setUp's own report was already
        // cleared.
        BillingController other = new BillingController(activity, listener);
        other.init();
        idle();
        assertEquals(Arrays.asList("setup"), heard);
    }

    @Test
    public void rejectsAMissingListener() {
        try {
            // Construction itself rejects a null listener with this exact message.
            new BillingController(activity, null);
            throw new AssertionError("accepted a null listener");
        } catch (Exception expected) {
            assertEquals("listener must not be null.", expected.getMessage());
        }
    }

    @Test
    public void productDetailsComeFromTheCatalogue() {
        BillingClient.catalogue.put(DIAMOND5, new SkuDetails(DIAMOND5));
        // Two ids are asked for and one is found, so the report is "skus 1 0", and the found
        // details stay retrievable by id.
        controller.querySkuDetails(Arrays.asList(DIAMOND5, "jp.valdefen.dpuzzle.absent"));
        idle();
        assertEquals(Arrays.asList("skus 1 0"), heard);
        assertEquals(DIAMOND5, controller.getSkuDetails(DIAMOND5).getSku());
    }

    @Test
    public void startBillingWithoutDetailsOrForAnUnknownItem() {
        // Without loaded details the call reports CALL_QUERY_SKU_DETAILS with code 4 and finishes
        // with no idle needed; after loading, an id missing from the catalogue reports
        // ITEM_NOT_FOUND with the same code.
        controller.startBilling(DIAMOND5, "account-1");
        assertEquals(Arrays.asList("purchases 0 " + ResultType.CALL_QUERY_SKU_DETAILS + " 4", "finished"), heard);
        loadCatalogue();
        controller.startBilling("jp.valdefen.dpuzzle.unknown", "account-1");
        assertEquals(Arrays.asList("purchases 0 " + ResultType.ITEM_NOT_FOUND + " 4", "finished"), heard);
    }

    @Test
    public void termsDialogCancel() {
        loadCatalogue();
        // Cancelling the terms reports USER_CANCELLED with code 0 and drops the dialog reference.
        click(termsDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("purchases 0 " + ResultType.USER_CANCELLED + " 0", "finished"), heard);
        assertNull(controller.mNewPurchaseAlertDialog);
    }

    @Test
    public void termsDialogContractButtonOpensTheTerms() {
        loadCatalogue();
        // The neutral button opens the terms page and reports the same as a cancel.
        click(termsDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("purchases 0 " + ResultType.USER_CANCELLED + " 0", "finished"), heard);
        assertEquals("https://game.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void continuingLaunchesAPurchaseThatIsNeverPaid() {
        loadCatalogue();
        // Continuing launches the purchase flow, which returns no purchase here: the list arrives
        // null with code 1, is reported as USER_CANCELLED, and a cancellation alert is shown.
        click(termsDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("purchases null " + ResultType.USER_CANCELLED + " 1", "finished"), heard);
        assertEquals("The purchase was cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCompletedPurchaseFromPlayIsANewPurchase() {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Calls the update callback directly with code OK; of the two purchases only the PURCHASED
        // one is reported as new, the PENDING one is left out.
        controller.mBillingManager.onPurchasesUpdated(ok, Arrays.asList(
                new Purchase(DIAMOND5, "t1", Purchase.PurchaseState.PURCHASED),
                new Purchase(DIAMOND5, "t2", Purchase.PurchaseState.PENDING)));
        assertEquals(Arrays.asList("purchases 1 " + ResultType.NEW_PURCHASE + " 0", "finished"), heard);
    }

    @Test
    public void inventoryWithNothingOwnedCanStartBilling() {
        // With nothing owned the check reports CAN_START_BILLING and echoes the price and currency
        // given.
        controller.checkInventory(false, "120", "JPY", false, false);
        idle();
        assertEquals(Arrays.asList("inventory 0 " + ResultType.CAN_START_BILLING + " 0 false 120JPY"), heard);
    }

    @Test
    public void ownedPurchasesOfferARestore() {
        own("t1", Purchase.PurchaseState.PURCHASED);
        own("t2", Purchase.PurchaseState.PENDING);
        controller.checkInventory(false, "120", "JPY", false, false);
        idle();
        // The second check arrives while the first waits on its restore dialog and is refused as
        // ALREADY_RUNNING with code 4 and no price; confirming the dialog then reports RESTORE
        // with one purchase, the pending one excluded.
        controller.checkInventory(false, "120", "JPY", false, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(
                "inventory 0 " + ResultType.ALREADY_RUNNING + " 4 false ",
                "inventory 1 " + ResultType.RESTORE + " 0 false ", "finished"), heard);
    }

    @Test
    public void backingOutOfTheRestoreIsACancel() {
        own("t1", Purchase.PurchaseState.PURCHASED);
        controller.checkInventory(false, "120", "JPY", false, false);
        idle();
        // Cancelling the restore dialog reports USER_CANCELLED, still carrying the owned purchase.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList("inventory 1 " + ResultType.USER_CANCELLED + " 0 false ", "finished"), heard);
    }

    @Test
    public void silentCheckReportsWithoutADialog() {
        own("t1", Purchase.PurchaseState.PURCHASED);
        // A true first argument makes the check silent: it reports OK with skipConsume echoed as
        // true, shows no dialog, sends no "finished" and clears mBillingRunning.
        controller.checkInventory(true, "", "", true, false);
        idle();
        assertEquals(Arrays.asList("inventory 1 " + ResultType.OK + " 0 true "), heard);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertFalse(controller.mBillingRunning);
    }

    @Test
    public void subscriptionCheckIsAnApiError() {
        // A true last argument asks for subscriptions, which reports API_ERROR with code -2 and
        // finishes.
        controller.checkInventory(false, "120", "JPY", false, true);
        idle();
        assertEquals(Arrays.asList("inventory 0 " + ResultType.API_ERROR + " -2 false ", "finished"), heard);
    }

    @Test
    public void pendingPurchasesAreFound() {
        // The first check finds nothing pending, the second finds the seeded pending purchase;
        // both succeed and each is followed by "finished".
        controller.checkPending();
        idle();
        own("t2", Purchase.PurchaseState.PENDING);
        controller.checkPending();
        idle();
        assertEquals(Arrays.asList("pending false true", "finished", "pending true true", "finished"), heard);
    }

    @Test
    public void consumeRemovesOnlyAnOwnedPurchase() {
        own("t1", Purchase.PurchaseState.PURCHASED);
        // Both consumes are queued before one idle: the first removes t1 with code 0, the second
        // no longer finds it and gets code 8, and the owned list ends empty.
        controller.consumePurchase("t1", DIAMOND5);
        controller.consumePurchase("t1", DIAMOND5);
        idle();
        assertEquals(Arrays.asList("consumed t1 " + DIAMOND5 + " 0", "consumed t1 " + DIAMOND5 + " 8"), heard);
        assertEquals(Collections.emptyList(), BillingClient.ownedPurchases);
    }

    @Test
    public void resetClosesTheOpenDialog() {
        own("t1", Purchase.PurchaseState.PURCHASED);
        controller.checkInventory(false, "120", "JPY", false, false);
        idle();
        AlertDialog restore = controller.mInventoryFoundAlertDialog;
        // resetRunning dismisses the open restore dialog, reports only "finished" and clears the
        // running flag.
        controller.resetRunning();
        assertFalse(restore.isShowing());
        assertEquals(Arrays.asList("finished"), heard);
        assertFalse(controller.mBillingRunning);
    }

    @Test
    public void destroyEndsTheConnection() {
        // destroy drops the manager's client reference.
        controller.destroy();
        assertNull(controller.mBillingManager.mBillingClient);
    }

    @Test
    public void restoreShowsProgressOnce() {
        // A second restore while the progress dialog is up keeps the same dialog object rather
        // than making a new one.
        activity.restoreInventory(true);
        idle();
        ProgressDialog progress = activity.mProgressDialog;
        assertTrue(progress.isShowing());
        assertEquals("Checking your purchases…", shadowOf(progress).getMessage().toString());
        activity.restoreInventory(true);
        idle();
        assertEquals(progress, activity.mProgressDialog);
    }

    @Test
    public void consumeDialogShowsThePriceAndEndsWithUnity() {
        // Set by hand so the test can see the consume dialog clear it.
        activity.mBillingRunning = true;
        // The price string is placed into the message; the negative button sends
        // OnCompletePurchase to Unity and clears mBillingRunning.
        activity.showConsumeDialog("JPY 120");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A purchase that was not delivered was found: JPY 120. It is added to your account now.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()"), unity());
        assertFalse(activity.mBillingRunning);
    }

    @Test
    public void depositDialogContractAndBackEndWithUnity() {
        activity.showDepositDialog("JPY 120");
        // The deposit dialog's neutral button opens the terms page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://game.example/terms", terms.getDataString());

        activity.showConsumeDialog("JPY 120");
        // Cancelling the consume dialog also ends with OnCompletePurchase, so two such messages
        // are expected once both dialogs are closed.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList("NativeReceiver.OnCompletePurchase()", "NativeReceiver.OnCompletePurchase()"), unity());
    }
}
