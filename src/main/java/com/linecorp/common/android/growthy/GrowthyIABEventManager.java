/*
 * Watches in-app purchases through the platform billing API and turns each new one into a purchase
 * event in GrowthyManager's queue. It reaches two billing APIs only by reflection: a bound V2 AIDL
 * service and the V3 BillingClient library, both set up in the constructor. trackPurchaseData uses
 * V2 when it is bound and V3 otherwise. Each path reads owned in-app purchases and drops those
 * older than a day or already reported, judged by the stored purchase token. It then looks up
 * product details in a twelve-hour SharedPreferences cache or the billing API, builds the events
 * and flushes the queue. V2 runs synchronously, while V3 fetches details asynchronously and sends
 * from a listener callback, so the call and the callback share mPurchasesV3 and mSkuDetailsV3.
 */
package com.linecorp.common.android.growthy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance binds its own V2 service connection and builds its own V3 client in the
 * constructor, while the reflection caches are static and shared by all instances.
 */
public class GrowthyIABEventManager {
    public static final String TAG = "GrowthyIABEventManager";

    /**
     * Context kept from construction; the tracking methods use it for reflection, the package name
     * and preferences, while the constructor's listeners use the constructor argument directly.
     */
    public final Context appContext;

    //////////////////////////////////////////////////
    // billing library v2
    public static final String IS_BILLING_SUPPORTED_V2 = "isBillingSupported";
    public static final String GET_PURCHASES_V2 = "getPurchases";
    public static final String GET_SKU_DETAILS_V2 = "getSkuDetails";

    public static final String GET_PURCHASE_HISTORY_V2 = "getPurchaseHistory";
    public static final String AS_INTERFACE_V2 = "asInterface";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";

    /**
     * Soft cap for V2 paging in getPurchases: it is checked only after a whole page has been
     * added, so the result can exceed it.
     */
    public static final int MAX_QUERY_PURCHASE_NUM = 30;
    public static final String IN_APP_BILLING_SERVICE_V2 = "com.android.vending.billing.IInAppBillingService";
    public static final String IN_APP_BILLING_SERVICE_STUB_V2 = "com.android.vending.billing.IInAppBillingService$Stub";
    /**
     * SharedPreferences file mapping each productId to the last purchase token already reported.
     */
    public static final String PURCHASE_INAPP_STORE = "com.linecorp.growthy.internal.PURCHASE";
    /**
     * SharedPreferences file holding "fetchSeconds;detailsJson" per productId, plus the
     * LAST_CLEARED_TIME long.
     */
    public static final String SKU_DETAILS_STORE = "com.linecorp.growthy.internal.SKU_DETAILS";
    // 1 day
    public static final int PURCHASE_EXPIRE_TIME_SEC = 60 * 60 * 24;

    // half day
    public static final int SKU_DETAIL_EXPIRE_TIME_SEC = 60 * 60 * 12;

    // clear every week.
    public static final int CACHE_CLEAR_TIME_LIMIT_SEC = 60 * 60 * 24 * 7;

    public static final String LAST_CLEARED_TIME = "LAST_CLEARED_TIME";
    public static final String INAPP = "inapp";
    public static final String SUBSCRIPTION = "subs";

    public static final int PURCHASE_STOP_QUERY_TIME_SEC = 60 * 20;

    /**
     * Set true only after onServiceConnected gets a non-null interface from asInterface. It is
     * cleared on disconnect or unbind and is checked before V3 in trackPurchaseData.
     */
    public Boolean hasBillingServiceV2 = false;
    /**
     * Guards the V2 connection state; hasBillingServiceV2 itself is reassigned, so it can't.
     */
    private final Object lockV2 = new Object();
    /**
     * Created in the constructor before bindIABServiceV2, which returns early while this is still
     * null.
     */
    public ServiceConnection serviceConnectionV2 = null;

    /**
     * The service interface object returned by the stub's asInterface; every V2 reflective call
     * uses it as its target.
     */
    public Object inAppBillingObjV2 = null;

    //////////////////////////////////////////////////
    // billing library v3

    public static final String QUERY_PURCHASES_V3 = "queryPurchases";
    public static final String GET_RESPONSE_CODE_V3 = "getResponseCode";
    public static final String IS_READY_V3 = "isReady";
    public static final String GET_PURCHASES_LIST_V3 = "getPurchasesList";
    public static final String GET_ORIGINAL_JSON_V3 = "getOriginalJson";
    public static final String GET_SKU_V3 = "getSku";
    public static final String QUERY_SKU_DETAILS_ASYNC_V3 = "querySkuDetailsAsync";

    public static final String BILLING_CLIENT_V3 = "com.android.billingclient.api.BillingClient";
    public static final String BILLING_CLIENT_BUILDER_V3 = "com.android.billingclient.api.BillingClient$Builder";
    public static final String PURCHASES_RESULT_V3 = "com.android.billingclient.api.Purchase$PurchasesResult";
    public static final String SKU_DETAILS_PARAMS_BUILDER_V3 = "com.android.billingclient.api.SkuDetailsParams$Builder";
    public static final String SKU_DETAILS_PARAMS_V3 = "com.android.billingclient.api.SkuDetailsParams";
    public static final String SKU_DETAILS_V3 = "com.android.billingclient.api.SkuDetails";
    public static final String SKU_DETAILS_RESPONSE_LISTENER_V3 = "com.android.billingclient.api.SkuDetailsResponseListener";
    public static final String BILLING_CLIENT_STATE_LISTENER_V3 = "com.android.billingclient.api.BillingClientStateListener";
    public static final String BUILD_V3 = "build";
    public static final String ENABLE_PENDING_PURCHASES_V3 = "enablePendingPurchases";
    public static final String PURCHASES_UPDATED_LISTENER_V3 = "com.android.billingclient.api.PurchasesUpdatedListener";
    public static final String SET_LISTENER_V3 = "setListener";
    public static final String NEW_BUILDER_V3 = "newBuilder";
    public static final String BILLING_RESULT_V3 = "com.android.billingclient.api.BillingResult";
    public static final String SET_TYPE_V3 = "setType";
    public static final String SET_SKUS_LIST_V3 = "setSkusList";
    public static final String PURCHASE_V3 = "com.android.billingclient.api.Purchase";
    public static final String START_CONNECTION_V3 = "startConnection";

    /**
     * Set by the state listener when setup finishes with response code 0, and cleared when the
     * service disconnects.
     */
    public Boolean hasBillingServiceV3 = false;
    /**
     * Allows one reconnect attempt per disconnect. It is cleared before retrying and set again
     * only by a successful setup, so repeated disconnects with no successful setup in between stop
     * retrying.
     */
    public Boolean shouldRetryV3Connect = true;
    /**
     * Result of the constructor's builder chain; it stays null while that chain cannot resolve the
     * library classes.
     */
    public Object mBillingClientV3 = null;
    /**
     * State listener proxy kept so tryConnectBillingServiceV3 passes the same instance to every
     * startConnection call.
     */
    public Object proxyInstanceV3 = null;
    /**
     * Filtered purchases from the latest V3 tracking call, read again by sendPurchaseLogV3Sup
     * after the asynchronous detail lookup.
     */
    public ArrayList<JSONObject> mPurchasesV3;
    /**
     * Maps productId to details JSON for the latest V3 call. getSkuDetailsV3 fills it from the
     * cache, and the async response extends it.
     */
    public Map<String, String> mSkuDetailsV3;

    /**
     * Static cache of resolved methods keyed by class name plus method name. Parameter types are
     * not part of the key, so the first lookup for a name decides which overload later calls get.
     */
    public static final HashMap<String, Method> methodMap = new HashMap<String, Method>();
    /**
     * Static cache of classes loaded through a context's class loader, keyed by fully qualified
     * name; failed loads are not cached and are tried again on the next call.
     */
    public static final HashMap<String, Class<?>> classMap = new HashMap<String, Class<?>>();

    //////////////////////////////////////////////////
    // 유저가 오픈 이후 인앱 구매하는 경우를 감지하는 코드
    public GrowthyIABEventManager(Context context) {

        appContext = context;

        GLog.d(TAG, "Start IAB Logging.");
        // Expires the whole details cache once a week, before any lookup can read it.
        clearSkuDetailsCache(context);

        // onServiceConnected ignores a repeat connection while already connected and marks the
        // service available only when asInterface resolves an interface object.
        serviceConnectionV2 = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                GLog.d(TAG, "IAB Service Connected.");
                synchronized (lockV2) {
                    if (hasBillingServiceV2) {
                        return;
                    }
                    inAppBillingObjV2 = asInterface(context, service);
                    if (inAppBillingObjV2 != null) {
                        hasBillingServiceV2 = true;
                    } else {
                        GLog.d(TAG, "In App Billing Object is null.");
                    }
                }
            }
            public void onServiceDisconnected(ComponentName name) {
                GLog.d(TAG ,"IAB Service Disonnected.");
                synchronized (lockV2) {
                    hasBillingServiceV2 = false;
                }
            }
        };
        // Binding completes later through serviceConnectionV2, so hasBillingServiceV2 is still
        // false when the constructor returns.
        bindIABServiceV2(context);

        GLog.d(TAG, "Start BillingClient Initializing.");

        // newBuilder is static, so it runs with mBillingClientV3 still null as its target. The
        // builder returned here then passes through enablePendingPurchases, setListener and build,
        // each returning the object for the next step.
        Object billingClientBuilder = invokeMethod(
                context,
                BILLING_CLIENT_V3,
                NEW_BUILDER_V3,
                mBillingClientV3,
                new Object[]{context},
                new Class[]{Context.class});
        billingClientBuilder = invokeMethod(
                context,
                BILLING_CLIENT_BUILDER_V3,
                ENABLE_PENDING_PURCHASES_V3,
                billingClientBuilder,
                new Object[]{},
                new Class[]{});

        Class<?> cPurchasesUpdatedListener;
        Class<?> cBillingClientStateListener;

        // If either listener interface is missing, the constructor stops here: the V2 binding has
        // already started, but no V3 client is built or connected.
        try {
            cPurchasesUpdatedListener = Class.forName(PURCHASES_UPDATED_LISTENER_V3);
            cBillingClientStateListener = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        // Listener required by the builder. Purchase updates are only logged here; purchases are
        // collected by querying in trackPurchaseData.
        Object purchasesUpdatedListener = Proxy.newProxyInstance(
                cPurchasesUpdatedListener.getClassLoader(),
                new Class<?>[]{cPurchasesUpdatedListener},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onPurchasesUpdated")) {
                            GLog.i(TAG, "on Purchases Updated");
                        }
                        return null;
                    }
                });

        billingClientBuilder = invokeMethod(
                context,
                BILLING_CLIENT_BUILDER_V3,
                SET_LISTENER_V3,
                billingClientBuilder,
                new Object[]{purchasesUpdatedListener},
                new Class[]{cPurchasesUpdatedListener});
        mBillingClientV3 = invokeMethod(
                context,
                BILLING_CLIENT_BUILDER_V3,
                BUILD_V3,
                billingClientBuilder,
                new Object[]{},
                new Class[]{});

        // State listener: a setup result with response code 0 marks V3 available and re-arms the
        // retry. A disconnect clears availability and reconnects at most once until the next
        // successful setup.
        proxyInstanceV3 = Proxy.newProxyInstance(
                cBillingClientStateListener.getClassLoader(),
                new Class[]{cBillingClientStateListener},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onBillingSetupFinished")) {
                            Object billingResult = args[0];
                            // getResponseCode takes no arguments, so null args and types resolve
                            // the no-parameter method; a failed call gives null, which is not
                            // treated as connected.
                            Integer billingResponseCode = (Integer)invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, billingResult, null, null);
                            if (billingResponseCode != null && billingResponseCode == 0) {
                                GLog.i(TAG, "Billing Client Connected.");
                                hasBillingServiceV3 = true;
                                shouldRetryV3Connect = true;
                            }
                        }
                        else if (method.getName().equals("onBillingServiceDisconnected")) {
                            GLog.d(TAG, "Billing Client Disonnected, try to reconnect");
                            hasBillingServiceV3 = false;
                            if (shouldRetryV3Connect) {
                                shouldRetryV3Connect = false;
                                tryConnectBillingServiceV3(context);
                            }
                        }

                        return null;
                    }
                });

        // The connection finishes asynchronously through proxyInstanceV3's onBillingSetupFinished.
        tryConnectBillingServiceV3(context);

    }

    /**
     * Starts a V3 connection with the stored state listener; it is used at construction and from
     * the disconnect callback. Resolving the listener interface here gives the exact parameter
     * type that startConnection is looked up with.
     */
    private void tryConnectBillingServiceV3(Context context) {
        Class<?> cBillingClientStateListener;

        try {
            cBillingClientStateListener = Class.forName(BILLING_CLIENT_STATE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        invokeMethod(
                context,
                BILLING_CLIENT_V3,
                START_CONNECTION_V3,
                mBillingClientV3,
                new Object[]{proxyInstanceV3},
                new Class[]{cBillingClientStateListener});
    }

    /**
     * Entry point: V2 wins whenever it is bound, and V3 is consulted only when V2 is unavailable.
     * If neither has connected yet, nothing is tracked on this call.
     */
    public void trackPurchaseData() {
        GLog.d(TAG, "track purchase data.");
        System.out.println("hasBillingServiceV2 = " + hasBillingServiceV2.toString());
        System.out.println("hasBillingServiceV3 = " + hasBillingServiceV3.toString());
        if (hasBillingServiceV2) {
            trackPurchaseDataV2();
        } else if (hasBillingServiceV3) {
            trackPurchaseDataV3();
        } else {
            GLog.d(TAG, "No any App Billing Service.");
        }
    }

    /**
     * When any product's details are not cached, logs are sent later from the querySkuDetailsAsync
     * callback; otherwise getSkuDetailsV3 sends them before this returns.
     */
    public void trackPurchaseDataV3() {
        GLog.d(TAG, "track purchase data in Billing Client V3.");

        Boolean isBillingClientReady = (Boolean)invokeMethod(
                appContext,
                BILLING_CLIENT_V3,
                IS_READY_V3,
                mBillingClientV3,
                new Object[]{},
                new Class[]{});

        // Only an explicit false stops here; a null from the reflective isReady call goes on to
        // the query.
        if (isBillingClientReady != null && isBillingClientReady == false) {
            GLog.d(TAG, "In App Billing Client is not ready.");
            return;
        }

        // Kept in the field because the asynchronous details callback sends logs for these same
        // purchases.
        mPurchasesV3 = getPurchasesInappV3(appContext);
        GLog.i(TAG, ">>> trackPurchaseData mPurchases.size() = "+ mPurchasesV3.size());

        ArrayList<String> productIds = new ArrayList<String>();
        // filterPurchases already required productId, so each kept purchase gives one id; repeated
        // ids are looked up once through the details map.
        for (JSONObject purchaseInfo : mPurchasesV3) {
            try {
                productIds.add(purchaseInfo.getString("productId"));
            } catch (JSONException e) {
                GLog.e(TAG, "product id fetch error.");
            }
        }

        if (!productIds.isEmpty()) {
            GLog.d(TAG, "fetch sku details v3.");
            getSkuDetailsV3(appContext, productIds, false);
        } else {
            GLog.d(TAG, "no purchase data.");
        }
    }

    /**
     * Synchronous V2 path: reading purchases, looking up details and sending all happen on the
     * caller's thread, ending with one flush of the purchase queue.
     */
    public void trackPurchaseDataV2() {
        GLog.d(TAG, "track purchase data In App Billing Service.");
        if (!hasBillingServiceV2) {
            GLog.d(TAG, "In App Billing Service is not binded.");
            return;
        }
        if (inAppBillingObjV2 == null) {
            GLog.d(TAG, "In App Billing Object is null.");
            return;
        }

        // Returns only purchases that are recent and not yet reported; by the time this returns,
        // their tokens are already stored as reported.
        ArrayList<JSONObject> purchases = getPurchasesInapp(appContext, inAppBillingObjV2);

        ArrayList<String> productIds = new ArrayList<String>();
        for (JSONObject purchaseInfo : purchases) {
            try {
                productIds.add(purchaseInfo.getString("productId"));
            } catch (JSONException e) {
                GLog.e(TAG, "product id fetch error.");
            }
        }

        if (!productIds.isEmpty()) {
            GLog.d(TAG, "fetch sku details v2.");
            // Cached details are used first and only missing ids go to the service; an id with no
            // details gives null, and sendPurchaseLog drops that purchase.
            Map<String, String> skuDetails = getSkuDetails(appContext, productIds, inAppBillingObjV2, false);
            for (JSONObject purchaseInfo : purchases) {
                try {
                    sendPurchaseLog(purchaseInfo, skuDetails.get(purchaseInfo.getString("productId")));
                } catch (JSONException e) {
                    GLog.e(TAG, "failed to fetch product id.");
                }
            }
            // The flush comes after every purchase is queued, so one batch goes out per tracking
            // call.
            GrowthyManager.flushPurchaseQueue();
        } else {
            GLog.d(TAG, "no purchase data.");
        }
    }

    /**
     * Reflection helper used by every billing call. It resolves the class through the context's
     * class loader and the declared method through the caches, then invokes the method on obj,
     * which is null for static methods. A missing class or method, an access failure or an
     * exception thrown by the target gives null, so callers treat null as failure; primitive
     * results come back boxed.
     */
    private Object invokeMethod(Context context, String clazzName, String methodName, Object obj, Object[] args, Class<?>[] argTypes) {
        Class<?> c = getClass(context, clazzName);
        if (c == null) return null;
        Method m = getMethod(c, methodName, argTypes);
        if (m == null) return null;
        if (null != obj) {
            // cast to the class loaded through the context's class loader
            obj = c.cast(obj);
        }

        // Both caught reflective failures fall through to the null return below without logging.
        try {
            return m.invoke(obj, args);
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        return null;
    }

    /**
     * Loads a class by name through the given context's class loader and caches hits in classMap;
     * on failure it logs a hint to add the class to the project and returns null.
     */
    private Class<?> getClass(Context context, String clazzName) {
        Class<?> c = classMap.get(clazzName);
        if (c != null) return c;

        try {
            c = context.getClassLoader().loadClass(clazzName);
            classMap.put(clazzName, c);
        } catch (ClassNotFoundException e) {
            GLog.always(TAG, clazzName + " is not available, please add "+clazzName + " to the project.", e);
        }

        return c;
    }

    /**
     * Finds a method declared directly on cls with exactly paramTypes; getDeclaredMethod does not
     * see inherited methods, and a null paramTypes means no parameters.
     */
    private Method getMethod(Class<?> cls, String methodName, Class<?>[] paramTypes) {
        GLog.always(TAG, "Enter getMethod~~~~~~~~~~~~~~~~");
        GLog.always(TAG, cls.getName()+" - "+methodName);
        String key = cls.getName()+methodName;
        Method m = methodMap.get(key);
        if (m != null) {
            GLog.always(TAG, "Found in the methodMap and return");
            return m;
        }
        try {
            m = cls.getDeclaredMethod(methodName, paramTypes);
            methodMap.put(key, m);
        } catch (NoSuchMethodException e) {
            GLog.always(TAG, cls.getName() + "." + methodName + " method not found!!!", e);
        }
        return m;
    }

    /**
     * Converts the bound IBinder into the billing service interface through the static
     * Stub.asInterface; gives null when the stub class cannot be loaded.
     */
    private Object asInterface(Context context, IBinder binder) {
        return invokeMethod(
                context,
                IN_APP_BILLING_SERVICE_STUB_V2,
                AS_INTERFACE_V2,
                null,
                new Object[] {binder},
                new Class[] {IBinder.class});
    }

    /**
     * Asks the V2 service whether itemType is supported for this package. Only a response code of
     * 0 counts as supported; a null service or a failed call gives false.
     */
    private Boolean isBillingSupported(Context context, Object iabService, String itemType) {
        if (iabService == null) return false;

        // "com.android.vending.billing.IInAppBillingService" isBillingSupported(int filter, String packageName, String itemType)
        Object response = invokeMethod(
                context,
                IN_APP_BILLING_SERVICE_V2,
                IS_BILLING_SUPPORTED_V2,
                iabService,
                new Object[] {3, context.getPackageName(), itemType},
                new Class[] {int.class, String.class, String.class});
        // The reflective int result comes back as an Integer, so the cast unboxes it.
        if (response != null && ((int) response) == 0) {
            return true;
        }

        return false;
    }

    /**
     * V2 purchases for in-app items, filtered to recent, unreported ones.
     */
    private ArrayList<JSONObject> getPurchasesInapp(Context context, Object iabService) {
        ArrayList<String> rawPurchases = getPurchases(context, iabService, INAPP);
        return filterPurchases(context, rawPurchases);
    }

    /**
     * V3 purchases for in-app items, passed through the same recency and token filter as V2.
     */
    private ArrayList<JSONObject> getPurchasesInappV3(Context context) {
        ArrayList<String> rawPurchases = getPurchasesV3(context, INAPP);
        return filterPurchases(context, rawPurchases);
    }

    /**
     * Reads owned purchases through queryPurchases and returns each purchase's original JSON. The
     * list is empty when the client is not ready or when any step returns null.
     */
    private ArrayList<String> getPurchasesV3(Context context, String itemType) {

        ArrayList<String> rawPurchases = new ArrayList<String>();

        Boolean isBillingClientReady = (Boolean)invokeMethod(
                context,
                BILLING_CLIENT_V3,
                IS_READY_V3,
                mBillingClientV3,
                new Object[]{},
                new Class[]{});

        if (isBillingClientReady != null && isBillingClientReady != false) {

            Object purchasesResult;
            List<Object> purchasesList;

            purchasesResult = invokeMethod(
                    context,
                    BILLING_CLIENT_V3,
                    QUERY_PURCHASES_V3,
                    mBillingClientV3,
                    new Object[]{INAPP},
                    new Class[]{String.class});
            if (purchasesResult != null) {

                // getPurchasesList and getOriginalJson take no arguments, so null args resolve
                // their no-parameter forms.
                purchasesList = (List<Object>) invokeMethod(
                        context,
                        PURCHASES_RESULT_V3,
                        GET_PURCHASES_LIST_V3,
                        purchasesResult,
                        null,
                        null);

                if (purchasesList != null) {

                    for (Object purchase : purchasesList) {
                        String originalJson = (String) invokeMethod(
                                context,
                                PURCHASE_V3,
                                GET_ORIGINAL_JSON_V3,
                                purchase,
                                null,
                                null);
                        rawPurchases.add(originalJson);
                        GLog.d(TAG, originalJson);
                    }

                } else {
                    GLog.i(TAG, "queryPurchases: null purchase list");
                }
            } else {
                GLog.i(TAG, "queryPurchases: null purchase result");
            }

        }
        return rawPurchases;
    }

    /**
     * Pages through V2 getPurchases using the continuation token. Paging stops once the total
     * reaches MAX_QUERY_PURCHASE_NUM after a page, or when no token comes back; for example, pages
     * of 20 and 15 give totals of 20 then 35, and all 35 are returned. A null response, a nonzero
     * response code or a missing data list returns whatever earlier pages gathered.
     */
    private ArrayList<String> getPurchases(Context context, Object iabService, String itemType) {
        ArrayList<String> ret = new ArrayList<String>();

        if (iabService == null) return ret;
        if (!isBillingSupported(context, iabService, itemType)) return ret;

        // A null token asks for the first page.
        String continuationToken = null;
        int totalNumProducts = 0;

        // ask for the list of items
        do {
            /*
            com.android.vending.billing.IInAppBillingService/getPurchases
            Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken)
            Gets the purchase information. This only includes purchases that were made by the app calling this method
            and are associated with the user account that is currently signed in.
            */
            Object response = invokeMethod(
                    context,
                    IN_APP_BILLING_SERVICE_V2,
                    GET_PURCHASES_V2,
                    iabService,
                    new Object[] {3, context.getPackageName(), itemType, continuationToken},
                    new Class[] {int.class, String.class, String.class, String.class});
            if (response == null) return ret;

            // check the returned response code
            Bundle ownedPur = (Bundle) response;
            int responseCode = ownedPur.getInt(RESPONSE_CODE);
            if (responseCode != 0) return ret;

            ArrayList<String> purchaseDataList = ownedPur.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            if (purchaseDataList == null) {
                return ret;
            }

            totalNumProducts += purchaseDataList.size();
            ret.addAll(purchaseDataList);
            // A null token here means this was the last page and ends the loop.
            continuationToken = ownedPur.getString(INAPP_CONTINUATION_TOKEN);
        } while (totalNumProducts < MAX_QUERY_PURCHASE_NUM && continuationToken != null);

        return ret;
    }

    /**
     * Parses raw purchase JSON and keeps only purchases made within the last day whose token
     * differs from the one stored for the same productId. Each kept token is recorded as reported.
     * Malformed entries, or entries lacking productId, purchaseTime or purchaseToken, are logged
     * and skipped.
     */
    private ArrayList<JSONObject> filterPurchases(Context context, ArrayList<String> rawPurchases) {
        SharedPreferences purchaseInapp = getPurchaseInappSharedPrefs(context);
        ArrayList<JSONObject> purchases = new ArrayList<JSONObject>();

        SharedPreferences.Editor purchaseInappEditor = purchaseInapp.edit();
        // Seconds, so it can be compared with purchaseTime once that is converted from
        // milliseconds.
        long currentSec = System.currentTimeMillis() / 1000;

        for (String rawPurchase : rawPurchases) {
            try {
                JSONObject purchaseData = new JSONObject(rawPurchase);
                String productId = purchaseData.getString("productId");
                // unit: ms -> s
                long purchaseTime = purchaseData.getLong("purchaseTime") / 1000;
                String purchaseToken = purchaseData.getString("purchaseToken");

                // skip purchases older than a day
                if (currentSec - purchaseTime > PURCHASE_EXPIRE_TIME_SEC) {
                    // Example: with now at 200000 s and purchaseTime 100000000 ms, the purchase
                    // time is 100000 s; the gap of 100000 exceeds 86400, so the purchase is
                    // skipped.
                    continue;
                }

                // Only the latest token per productId is stored, so a new purchase of the same
                // product with a new token counts as unreported.
                String previousToken = purchaseInapp.getString(productId, "");
                if (previousToken.equals(purchaseToken)) {
                    continue;
                }

                // Recorded here, before any details lookup or sending, so later calls skip this
                // token whatever happens to its log.
                purchaseInappEditor.putString(productId, purchaseToken);
                purchases.add(purchaseData);
            } catch (JSONException e) {
                GLog.e(TAG, "parsing purchase failure: ", e);
            }
        }

        // done parsing purchase token json.
        purchaseInappEditor.apply();

        return purchases;
    }

    /**
     * V2 details lookup: cache hits come first, then the service is asked for the rest. The merged
     * map is keyed by productId and may lack ids the service did not answer.
     */
    private Map<String, String> getSkuDetails(Context context, ArrayList<String> productIds, Object iabService, boolean isSubsc) {
        Map<String, String> skuDetails = readSkuDetailsFromCache(context, productIds);
        ArrayList<String> toBeQueried = new ArrayList<String>();
        for (String productId : productIds) {
            if (!skuDetails.containsKey(productId)) {
                toBeQueried.add(productId);
            }
        }

        Map<String, String> additional = getSkuDetailsFromGoogle(context, toBeQueried, iabService, isSubsc);
        skuDetails.putAll(additional);
        return skuDetails;
    }

    /**
     * Queries the V2 service for the given ids of one type and caches every parsed answer. It
     * returns an empty map for a null service, an empty id list, a failed call or a nonzero
     * response code.
     */
    private Map<String, String> getSkuDetailsFromGoogle(Context context, ArrayList<String> productIds, Object iabService, boolean isSubsc) {
        Map<String, String> skuDetails = new HashMap<String, String>();

        // check if iabService is not null || product ids are not satisfied.
        if (iabService == null || productIds.isEmpty()) {
            return skuDetails;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST, productIds);
        /*
        com.android.vending.billing.IInAppBillingService/getSkuDetails
        Bundle getSkuDetails(in int apiVersion, in String packageName, in String itemType, in Bundle skusBundle)
        Provides details of a list of SKUs Given a list of SKUs of a valid type down in the skusBundle, this returns an
        ArrayList of Bundles down in the response. Each Bundle has a key DETAILS_LIST which contains an ArrayList
        of purchase information down as JSON strings. The purchase information contains product ID, type, price, title
        and description.
        */

        Bundle bundle = (Bundle) invokeMethod(
                context,
                IN_APP_BILLING_SERVICE_V2,
                GET_SKU_DETAILS_V2,
                iabService,
                new Object[] {3, context.getPackageName(), isSubsc ? SUBSCRIPTION : INAPP, querySkus},
                new Class[] {int.class, String.class, String.class, Bundle.class});
        if (bundle == null) {
            return skuDetails;
        }

        int responseCode = bundle.getInt(RESPONSE_CODE);
        if (responseCode != 0) {
            return skuDetails;
        }

        ArrayList<String> detailsList = bundle.getStringArrayList(DETAILS_LIST);
        // Each details JSON is keyed by its own productId, whatever the order or count of the
        // answer. An id the service did not answer stays unpriced.
        if (detailsList != null) {
            for (String details : detailsList) {
                try {
                    skuDetails.put(new JSONObject(details).getString("productId"), details);
                } catch (JSONException e) {
                    GLog.e(TAG, "parsing sku details failure: ", e);
                }
            }
        }

        // The cache write stamps every new entry with the current second, so they all start their
        // twelve-hour life together.
        writeSkuDetailsToCache(context, skuDetails);

        return skuDetails;
    }

    /**
     * V3 details lookup: loads cached entries into mSkuDetailsV3. When nothing is missing it sends
     * the logs at once; otherwise it starts an async query for the missing ids, and that query's
     * callback sends them.
     */
    private void getSkuDetailsV3(Context context, ArrayList<String> productIds, boolean isSubsc) {
        mSkuDetailsV3 = readSkuDetailsFromCache(context, productIds);
        ArrayList<String> toBeQueried = new ArrayList<String>();
        for (String productId : productIds) {
            if (!mSkuDetailsV3.containsKey(productId)) {
                toBeQueried.add(productId);
            }
        }

        if (toBeQueried.isEmpty()) {
            sendPurchaseLogV3Sup();
        } else {
            getSkuDetailsFromGoogleV3(context, toBeQueried, isSubsc);
        }
    }

    /**
     * Builds SkuDetailsParams through its builder by reflection, then calls querySkuDetailsAsync
     * with a listener proxy. newBuilder is static, so it runs with no target, and each setter
     * returns the builder for the next step.
     */
    private void getSkuDetailsFromGoogleV3(Context context, ArrayList<String> productIds, boolean isSubsc) {
        GLog.d(TAG, "getSkuDetailsFromGoogle");

        Object skuDetailsParams;

        skuDetailsParams = invokeMethod(
                context,
                SKU_DETAILS_PARAMS_V3,
                NEW_BUILDER_V3,
                null,
                null,
                null);
        skuDetailsParams = invokeMethod(
                context,
                SKU_DETAILS_PARAMS_BUILDER_V3,
                SET_TYPE_V3,
                skuDetailsParams,
                new Object[] {isSubsc ? SUBSCRIPTION : INAPP},
                new Class[] {String.class});
        skuDetailsParams = invokeMethod(
                context,
                SKU_DETAILS_PARAMS_BUILDER_V3,
                SET_SKUS_LIST_V3,
                skuDetailsParams,
                new Object[] {productIds},
                new Class[] {List.class});

        Class<?> cSkuDetailsParams;
        Class<?> cSkuDetailsResponseListener;

        // A missing class here ends the query with no callback, so no logs are sent for this call.
        try {
            cSkuDetailsParams = Class.forName(SKU_DETAILS_PARAMS_V3);
            cSkuDetailsResponseListener = Class.forName(SKU_DETAILS_RESPONSE_LISTENER_V3);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        skuDetailsParams = invokeMethod(
                context,
                SKU_DETAILS_PARAMS_BUILDER_V3,
                BUILD_V3,
                skuDetailsParams,
                null,
                null);

        // In the callback, args[0] is the BillingResult and args[1] the details list. A non-null
        // list is cached, merged into mSkuDetailsV3 and triggers sending; a null list only logs
        // the response code.
        Object skuDetailsResponseListener = Proxy.newProxyInstance(
                cSkuDetailsResponseListener.getClassLoader(),
                new Class<?>[]{cSkuDetailsResponseListener},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onSkuDetailsResponse")) {
                            if (args[1] != null ) {
                                Map<String,String> skuDetalis = new HashMap<String, String>();
                                String id;
                                String originalJson;
                                for (Object skuDetails : (List<?>) args[1]) {
                                    id = (String) invokeMethod(context, SKU_DETAILS_V3, GET_SKU_V3, skuDetails, null, null);
                                    originalJson = (String) invokeMethod(context, SKU_DETAILS_V3, GET_ORIGINAL_JSON_V3, skuDetails, null, null);
                                    // Keyed by getSku, so sendPurchaseLogV3Sup can match each
                                    // purchase's productId.
                                    skuDetalis.put(id, originalJson);
                                }
                                writeSkuDetailsToCache(context, skuDetalis);
                                mSkuDetailsV3.putAll(skuDetalis);
                                sendPurchaseLogV3Sup();
                            } else {
                                Integer responseCode = (Integer)invokeMethod(context, BILLING_RESULT_V3, GET_RESPONSE_CODE_V3, args[0], null, null);
                                GLog.e(TAG, "onSkuDetailsResponse failed " +
                                        "billingResult.getResponseCode() = " +
                                        responseCode);
                            }
                        }
                        return null;
                    }
                });

        GLog.i(TAG, "querySkuDetailsAsync");
        invokeMethod(
                context,
                BILLING_CLIENT_V3,
                QUERY_SKU_DETAILS_ASYNC_V3,
                mBillingClientV3,
                new Object[] {skuDetailsParams, skuDetailsResponseListener},
                new Class[] {cSkuDetailsParams, cSkuDetailsResponseListener});
    }

    /**
     * Returns cached details for the given ids that are younger than SKU_DETAIL_EXPIRE_TIME_SEC;
     * absent or expired ids are left out, which marks them for querying. Example: an entry stored
     * at second 1000 and read at 44000 is 43000 s old, under 43200, so it is a hit; read at 44300
     * it is 43300 s old, a miss.
     */
    private Map<String, String> readSkuDetailsFromCache(Context context, ArrayList<String> productIds) {
        Map<String, String> ret = new HashMap<String, String>();
        long nowSec = System.currentTimeMillis() / 1000;

        SharedPreferences skuStore = getSkuDetailSharedPrefs(context);
        for (String productId : productIds) {
            String stored = skuStore.getString(productId, null);
            if (stored == null) continue;

            // A split limit of 2 keeps any ';' inside the JSON in the second part.
            String[] timeAndJson = stored.split(";", 2);
            long fetchAt = Long.parseLong(timeAndJson[0]);
            if (nowSec - fetchAt < SKU_DETAIL_EXPIRE_TIME_SEC) {
                ret.put(productId, timeAndJson[1]);
            }
        }

        return ret;
    }

    /**
     * Stores each entry as seconds;json, overwriting any earlier value for the same productId.
     */
    private void writeSkuDetailsToCache(Context context, Map<String, String> skuDetails) {
        long nowSec = System.currentTimeMillis() / 1000;

        SharedPreferences skuStore = getSkuDetailSharedPrefs(context);
        SharedPreferences.Editor editor = skuStore.edit();
        for (Map.Entry<String, String> entry : skuDetails.entrySet()) {
            editor.putString(entry.getKey(), nowSec + ";" + entry.getValue());
        }
        editor.apply();
    }

    /**
     * Weekly purge of the details store. The first run only records the time; later, once more
     * than 604800 s have passed, every entry is removed and the time is rewritten. Example: last
     * cleared at 1000 and now 606000 gives 605000 > 604800, so the store is cleared.
     */
    private void clearSkuDetailsCache(Context context) {
        long nowSec = System.currentTimeMillis() / 1000;

        SharedPreferences skuStore = getSkuDetailSharedPrefs(context);
        long lastClearedAt = skuStore.getLong(LAST_CLEARED_TIME, 0);
        if (lastClearedAt == 0) {
            skuStore.edit().putLong(LAST_CLEARED_TIME, nowSec).apply();
            return;
        }

        if (nowSec - lastClearedAt > CACHE_CLEAR_TIME_LIMIT_SEC) {
            // clear() and putLong share one edit; the editor applies the clear first, so the new
            // timestamp survives.
            skuStore.edit().clear().putLong(LAST_CLEARED_TIME, nowSec).apply();
        }
    }

    /**
     * Missing product details, or any missing field in either JSON, drops this purchase with only
     * an error log.
     */
    private void sendPurchaseLog(JSONObject purchaseInfo, String skuDetailsJson) {
        if (skuDetailsJson == null) {
            GLog.e(TAG, "no product info for the purchase.");
            return;
        }
        try {
            JSONObject skuDetails = new JSONObject(skuDetailsJson);
            GLog.d(TAG,purchaseInfo.toString() + " This is the final sent purchase log");
            GLog.d(TAG,skuDetailsJson.toString() + " This is the final sent product info");
            String orderId = purchaseInfo.getString("orderId");
            String productId = purchaseInfo.getString("productId");
            // unit: ms
            long purchaseTime = purchaseInfo.getLong("purchaseTime");
            String purchaseToken = purchaseInfo.getString("purchaseToken");

            // These fields come from the product details JSON; the purchase JSON supplies the
            // order, product, time and token.
            String productTypeStr = skuDetails.getString("type");
            long priceMicros = skuDetails.getLong("price_amount_micros");
            String currency = skuDetails.getString("price_currency_code");
            String productName = skuDetails.getString("title");
            String productDesc = skuDetails.getString("description");

            JSONObject purchaseEvent = new JSONObject();
            purchaseEvent.put("store", "gp");
            purchaseEvent.put("status", "1");
            purchaseEvent.put("order_no", orderId);
            purchaseEvent.put("product_id", productId);

            /*
            IN_APP:"inapp"
            SUBS:"subs"
            */
            if (productTypeStr.equals("inapp")) {
                // "1" for in-app products, "2" for any other type string.
                purchaseEvent.put("product_type", "1");
            } else {
                purchaseEvent.put("product_type", "2");
            }

            // Converts micro-units to a decimal amount; for example, 1990000 micros becomes 1.99.
            purchaseEvent.put("price", priceMicros / 1000000.0);
            purchaseEvent.put("currency", currency);
            purchaseEvent.put("product_name", productName);
            purchaseEvent.put("product_desc", productDesc);
            // txn_time stays in milliseconds, unlike the seconds used by filterPurchases.
            purchaseEvent.put("txn_time", purchaseTime);
            purchaseEvent.put("receipt", purchaseToken);
            purchaseEvent.put("__sdk_collected__", true);

            // Only queued here; the callers flush after the whole batch.
            GrowthyManager.enquePurchaseEvent(purchaseEvent);

        } catch (JSONException e) {
            GLog.e(TAG, "purchase info send error.");
        }
    }

    /**
     * Sends logs for the purchases of the latest V3 call using mSkuDetailsV3, then flushes. It
     * runs either directly from getSkuDetailsV3 or from the details callback.
     */
    private void sendPurchaseLogV3Sup() {
        GLog.i(TAG, "sendPurchaseLogs purchases.size() = "+ mPurchasesV3.size());
        for (JSONObject purchaseInfo : mPurchasesV3) {
            try {
                sendPurchaseLog(purchaseInfo, mSkuDetailsV3.get(purchaseInfo.getString("productId")));
            } catch (JSONException e) {
                GLog.e(TAG, "failed to fetch product id.");
            }
        }
        GrowthyManager.flushPurchaseQueue();
    }

    /**
     * Binds the V2 service under lockV2 unless it is already connected. Only an Application
     * context is bound; any other context leaves V2 unbound, so trackPurchaseData falls back to
     * V3.
     */
    private final void bindIABServiceV2(Context context) {
        synchronized (lockV2) {
            if (hasBillingServiceV2) {
                GLog.d(TAG, "Service alread binded.");
                return;
            }
            if (serviceConnectionV2 == null) {
                GLog.d(TAG, "Serviceconnection is null.");
                return;
            }
            if (context instanceof Application) {
                // Setting the package makes the intent explicit, which bindService requires for
                // service intents on recent platform releases.
                Intent ibs = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending");
                context.bindService(ibs, serviceConnectionV2, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Under lockV2, marks V2 unavailable and unbinds whenever a connection object exists.
     */
    private final void unbindIABServiceV2(Context context) {

        synchronized (lockV2) {
            if (!hasBillingServiceV2) {
                GLog.d(TAG, "Service alread unbinded.");
            }
            if (serviceConnectionV2 != null) {
                hasBillingServiceV2 = false;
                GLog.d(TAG ,"stop IAB Logging");
                context.unbindService(serviceConnectionV2);
            }
        }
    }

    /**
     * Reported-token store, always opened through the application context.
     */
    private final SharedPreferences getPurchaseInappSharedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PURCHASE_INAPP_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Details cache store, which also holds LAST_CLEARED_TIME.
     */
    private final SharedPreferences getSkuDetailSharedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SKU_DETAILS_STORE, Context.MODE_PRIVATE);
    }

}
