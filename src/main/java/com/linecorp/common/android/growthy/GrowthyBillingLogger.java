/*
 * Turns an in-app billing activity result into a purchase log sent through GrowthyManager. On
 * success, trackPurchaseData validates the INAPP_PURCHASE_DATA extra; on cancellation, it uses the
 * product id passed in. It hands either one to sendPurchaseLog, which binds to the Play Store
 * billing service. Once connected, sendPurchaseLog asks GrowthyIABEventManager for product
 * details, merges them with the purchase data and builds the JSON record. The record is sent
 * later, from the connection callback, after trackPurchaseData has already returned.
 */
package com.linecorp.common.android.growthy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * google in-app purchase logging
 */
class GrowthyBillingLogger {

	/** tag */
	private static final String TAG = "GrowthyBillingGLog.er";
	/** In-app purchase data field. */
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * purchase logging
	 * @param context
	 * @param resultCode
	 * @param data
	 * @param productId
	 */
	static void trackPurchaseData(final Context context, int resultCode, Intent data, final String productId) {
		if(resultCode == Activity.RESULT_OK){

			// Rejects results lacking any of the fields that isPurchaseData requires, before the
			// JSON is parsed again here.
			if(!isPurchaseData(data)){
				GLog.e(TAG, "not purchase data");
				return;
			}
			String jsonPurchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			try{
				JSONObject jsonObject = new JSONObject(jsonPurchaseData);
				// The productId field of the purchase data is what sendPurchaseLog uses to look up
				// product details.
				String orderId = jsonObject.getString("productId");
				sendPurchaseLog(context, orderId, jsonObject);
			}catch(JSONException e) {
				GLog.e(TAG, "Error parsing in-app purchase data.", e);
			}
		}else{
			GLog.d(TAG, "purchase result code : " + resultCode);
			// Other non-OK codes are only logged. A cancel is sent with a null purchase object,
			// and only when a product id was supplied.
			if(resultCode == Activity.RESULT_CANCELED){
				GLog.d(TAG, "purchase cancled");
				if (!TextUtils.isEmpty(productId)) {
					sendPurchaseLog(context, productId, null);
				}
			}
		}
	}

	/**
	 * call bind service
	 * @param context
	 * @param productId
	 * @param purchaseDataObj
	 */
	private static void sendPurchaseLog(final Context context, final String productId, final JSONObject purchaseDataObj){

		ServiceConnection connection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
				GLog.d(TAG, "onServiceDisconnected");
			}

			public void onServiceConnected(ComponentName name,
										   IBinder service) {
				// Runs once the billing service connects; details are looked up with the product
				// id captured from the caller.
				Object serviceInterface = GrowthyIABEventManager.getServiceInterface(context, service);
				String jsonProductDetailsStr = GrowthyIABEventManager.getPurchaseDetails(context, productId, serviceInterface, false);
				try {
					JSONObject jsonObject = new JSONObject(jsonProductDetailsStr);

					if (purchaseDataObj == null) GLog.d(TAG, "purchase data is null");

					// A null purchase object, from the cancel path, yields an empty order number
					// and a transaction time of 0.
					String orderId = purchaseDataObj == null ? "" : purchaseDataObj.getString("orderId");
					long txnTime = purchaseDataObj == null ? 0 : purchaseDataObj.getLong("purchaseTime");

					String productId = jsonObject.getString("productId");
					String productType = jsonObject.getString("type");
					long price = jsonObject.getLong("price_amount_micros");
					String currencyCode = jsonObject.getString("price_currency_code");
					String productName = jsonObject.getString("title");
					String productDesc = jsonObject.getString("description");
					String productPriceStr = jsonObject.getString("price");

					JSONObject jsonObj = new JSONObject();        //기본핵심데이터

					jsonObj.put("store", "gp");
					// status is "1" when purchase data is present and "2" on the cancel path.
					jsonObj.put("status", purchaseDataObj == null ? "2" : "1");
					jsonObj.put("order_no", orderId);
					jsonObj.put("product_id", productId);
					// Any type other than "inapp" maps to "2".
					jsonObj.put("product_type", productType.equals("inapp") ? "1" : "2");
					// Converts micros to currency units; for example, 990000 becomes 0.99.
					jsonObj.put("price", price / 1000000.0);
					jsonObj.put("currency", currencyCode);

					/* 기타 파라미터는 다음과 같이 추가해서 전송한다 */
					jsonObj.put("product_name", productName);
					jsonObj.put("product_desc", productDesc);
					jsonObj.put("txn_time", txnTime);

					GrowthyManager.sendPurchase(jsonObj);

				} catch (JSONException e) {
					// A missing field in either object stops the send; only this debug line is
					// logged.
					GLog.d(TAG, "json parsing error");
				}
			}
		};

		Intent widgetGetServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		widgetGetServiceIntent.setPackage("com.android.vending");
		// When binding does not succeed, onServiceConnected never runs and no log is sent.
		context.bindService(widgetGetServiceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * check input data
	 * @param data
	 * @return true if the data holds all purchase fields
	 */
	private static boolean isPurchaseData(Intent data){
		if(data == null){ return false; }
		String jsonPurchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
		if(jsonPurchaseData == null){ return false; }

		try{
			JSONObject jsonObject = new JSONObject(jsonPurchaseData);
			// All seven fields must be present; their values are not checked.
			if(jsonObject.has("orderId") && jsonObject.has("packageName") &&
					jsonObject.has("productId") && jsonObject.has("purchaseTime") &&
					jsonObject.has("purchaseState") && jsonObject.has("developerPayload") &&
					jsonObject.has("purchaseToken")){
				return true;
			}else{
				return false;
			}
		}catch(JSONException e){
			GLog.d(TAG, "Error parsing purchase data");
			e.printStackTrace();
			return false;
		}
	}
}
