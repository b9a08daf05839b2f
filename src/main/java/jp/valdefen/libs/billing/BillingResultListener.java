package jp.valdefen.libs.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * How BillingController reports to its caller. The result types are those of
 * {@link BillingController.ResultType}; the response codes are Google Play's.
 */
public interface BillingResultListener {
	/** A billing flow ended; a new one may start. */
	void onFinished();

	void onSetupFinished();

	void onSkuDataReceived(List<SkuDetails> skuDetailsList, int responseCode);

	void onInventoryChecked(List<Purchase> purchases, int resultType, int responseCode, boolean skipConsume, String price, String currency);

	/**
	 * Reports the same result types as onInventoryChecked, without its consume flag, price or
	 * currency.
	 */
	void onPurchasesUpdated(List<Purchase> purchases, int resultType, int responseCode);

	/** succeeded false: the query failed and isPending says nothing. */
	void onCheckedPending(boolean isPending, boolean succeeded);

	void onConsumeFinished(String token, String sku, int responseCode);
}
