/*
 * Wraps Google Play Billing for an activity: the constructor builds the BillingClient and
 * connects, and each public request (consume, purchase flow, purchase query, SKU details query) is
 * wrapped in a Runnable passed to executeServiceRequest, which runs it now if connected or after a
 * reconnect succeeds. Results come back asynchronously through BillingUpdatesListener,
 * QueryPurchasesResponseListener or the caller's SkuDetailsResponseListener. Purchases delivered
 * to onPurchasesUpdated build up in the shared mPurchases cache, which a successful purchase query
 * clears. The connection flag is kept by the setup listener, and destroy ends the connection,
 * after which the request methods can no longer be used.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Static, so every BillingManager shares one value, and the most recently constructed instance
     * sets it; nothing in this class reads it afterwards.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY = null;
    public static final String TAG = "BillingManager";

    public final Activity mActivity;

    public final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Set to null by destroy once a ready connection is ended; the request methods call it without
     * a null check, so they must not run after destroy.
     */
    public BillingClient mBillingClient;

    /**
     * Set true only when setup returns OK and false when the service disconnects;
     * executeServiceRequest uses it to choose between running a request now and reconnecting
     * first.
     */
    public boolean mIsServiceConnected;
    /**
     * Created on the first consumeAsync call; tokens are added here but nothing in this class
     * removes or reads them.
     */
    public Set<String> mTokensToBeConsumed;

    // Cache var for supported purchases
    public final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * コンストラクタ
     *
     * @param activity                Activity
     * @param billingUpdatesListener  コールバック
     * @param BASE_64_ENCODED_PUBLIC_KEY 公開鍵
     */
    public BillingManager(
            Activity activity,
            BillingUpdatesListener billingUpdatesListener,
            String BASE_64_ENCODED_PUBLIC_KEY) {

        Log.d(TAG, "Creating Billing client.");
        this.BASE_64_ENCODED_PUBLIC_KEY = BASE_64_ENCODED_PUBLIC_KEY;
        this.mActivity = activity;
        mBillingUpdatesListener = billingUpdatesListener;
        // Registering this instance as the listener routes every purchase flow result to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        Log.d(TAG, "Starting setup.");

        // Start connection to the service
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notify the listener
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });

    }

    /**
     * 無名クラスから{@link #executeServiceRequest(Runnable)}を使う場合は自分自身のメンバ変数はfinalにする
     */
    private void executeServiceRequest(Runnable runnable) {
        // When connected, the request runs at once on the caller's thread; otherwise it waits for
        // the setup callback and is dropped if setup does not return OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // No duplicate check: a purchase reported twice appears twice in the cache.
        mPurchases.add(purchase);
    }

    public static boolean isOkResponse(ValdefenPurchaseResult purchaseResult) {
        return isOkResponse(purchaseResult.getResponseCode());
    }

    /**
     * 購入したアイテム consume するか？ (消費型のアイテムのみ)
     *
     * @param purchaseToken Token
     * @param extra         Extra Data
     */
    public void consumeAsync(final String purchaseToken, final String extra) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        // Recorded before the request is sent, even if the connection later fails and the consume
        // never runs.
        mTokensToBeConsumed.add(purchaseToken);

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Passes the caller's extra through unchanged and reports the token as given by
                // the library callback.
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode(), extra);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // データ消費のためのコード
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.consumeAsync(consumeParams, consumeListener);
            }
        });
    }

    /**
     * APKの終了処理
     * BillingClientとの接続を切る
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // Only a ready client is disconnected and released; a client that is not ready stays
        // assigned.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * The outcome of the launched flow is not returned here; it arrives later through
     * onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String obfuscatedAccountId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. sku = " + skuDetails.getSku());
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * {@link PurchasesUpdatedListener} に実装。
     *
     * @param billingResult BillingResult
     * @param purchases     List of purchases
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        // For example, two successful flows of one purchase each give the listener a one-item list
        // and then a two-item list, because the cache is not cleared in between.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // 購入に成功した場合の処理
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            // The OK path with an empty list is reported to the listener as ERROR with a null list
            // rather than OK.
            if (mPurchases.size() > 0) {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            } else {
                Log.e(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                mBillingUpdatesListener.onPurchasesUpdated(BillingClient.BillingResponseCode.ERROR, null);
            }
        } else {
            // 購入に成功しなかった場合の処理
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
     * コンテンツを購入済みか問い合わせる
     *
     * @param queryListener 問い合わせの結果についてのコールバック
     * @param isSubscription true: サブスクリプション false: サブスクリプション以外
     */
    public void queryPurchases(
            final QueryPurchasesResponseListener queryListener,
            final boolean isSubscription) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Start time handed to PurchasesQueryListener, which logs the elapsed query time
                // when the result arrives.
                long time = System.currentTimeMillis();
                if (isSubscription) {
                    if (areSubscriptionsSupported()) {
                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesQueryListener(time, queryListener));
                    } else {
                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        // Builds a FEATURE_NOT_SUPPORTED result with an empty list so the caller
                        // still gets exactly one callback when subscriptions are unavailable.
                        BillingResult result = BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                                .build();
                        onQueryPurchasesFinished(new ValdefenPurchaseResult(result, new ArrayList<Purchase>()), queryListener);
                    }
                } else {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesQueryListener(time, queryListener));
                }
            }
        });
    }

    /**
     * Handle a callback that purchases were queried from the Billing library
     */
    private void onQueryPurchasesFinished(
            ValdefenPurchaseResult purchaseResult,
            QueryPurchasesResponseListener queryListener) {

        // On OK the purchase cache is cleared, but the queried purchases are not copied into it;
        // they reach the caller only through the result object.
        if (mBillingClient == null || purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + purchaseResult.getResponseCode() + ") was bad - quitting");
        } else {
            Log.d(TAG, "Query inventory was successful.");
            mPurchases.clear();
        }

        // The listener is called whether or not the query succeeded, so callers must check the
        // response code themselves.
        if (queryListener != null) {
            queryListener.onQueryPurchaseFinished(purchaseResult);
        }
    }

    /**
     * サブスクリプションがサポートされているか問い合わせる
     *
     * @return サブスクリプションがサポートされているなら true その他は false
     */
    public boolean areSubscriptionsSupported() {
        // Requires a non-null client, so it cannot be called after destroy.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * 商品情報を取得
     *
     * @param skuList 検索対象のアイテムID(SKU) のリスト
     * @param listener 結果の通知を飛ばす先
     */
    public void querySkuDetailsAsync(
            List<String> skuList,
            final SkuDetailsResponseListener listener) {

        // Always queries the in-app item type; subscriptions need the overload with an explicit
        // item type.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, listener);
    }

    /**
     * GPbLサービスとの接続開始
     * 初期化、あるいは切断した場合に呼ばれる
     *
     * @param executeOnSuccess BillingResponseCode.OK が帰ってきたときに実行するタスク
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener; the callback may arrive later, so the success
        // task runs asynchronously.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next request routed through executeServiceRequest
                // triggers the reconnect.
                mIsServiceConnected = false;
            }
        });
    }

    public static boolean isUserCancelled(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.USER_CANCELED;
    }

    public static boolean isOkResponse(int responseCode) {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public void querySkuDetailsAsync(
            final String itemType,
            final List<String> skuList,
            final SkuDetailsResponseListener listener) {

        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // itemType is passed straight to the library, for example SkuType.INAPP or
                // SkuType.SUBS.
                params.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Forwards the library's result and list unchanged to the caller's
                                // listener.
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * コールバック命令
     */
    public interface QueryPurchasesResponseListener {
        void onQueryPurchaseFinished(ValdefenPurchaseResult purchaseResult);
    }

    /**
     * Purchase結果を格納するクラス
     */
    public class ValdefenPurchaseResult {
        public BillingResult mBillingResult;
        public List<Purchase> mPurchaseList;

        /**
         * Pairs the library result with its purchase list; getResponseCode reads from the stored
         * BillingResult, so that result must not be null.
         */
        public ValdefenPurchaseResult(BillingResult result, List<Purchase> purchaseList) {
            mBillingResult = result;
            mPurchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }
    }

    /**
     * 課金処理の結果を受け取るコールバック
     */
    public interface BillingUpdatesListener {
        public void onBillingClientSetupFinished();
        public void onConsumeFinished(String token, int result, String extra);

        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /**
     * Extended for BillingClient.PurchasesResponseListener
     */
    public class PurchasesQueryListener implements PurchasesResponseListener {
        /**
         * Taken before the asynchronous query starts, so the logged time covers the whole round
         * trip.
         */
        public final long startTimeMillis;
        public final QueryPurchasesResponseListener queryListener;

        public PurchasesQueryListener(long startTimeMillis, QueryPurchasesResponseListener queryListener) {
            this.startTimeMillis = startTimeMillis;
            this.queryListener = queryListener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Log.i(TAG, "Querying queryPurchases() result code: " + billingResult.getResponseCode());
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTimeMillis) + "ms");

            // An error is only logged here; the result is still forwarded, and
            // onQueryPurchasesFinished then skips clearing the cache.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
            }
            onQueryPurchasesFinished(new ValdefenPurchaseResult(billingResult, purchases), queryListener);
        }
    }
}
