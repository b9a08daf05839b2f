/*
 * Wraps a purchase JSON object for GrowthyOnlineManager.sendPurchase, which sends it and retries
 * non-200 responses.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

public final class GrowthyPurchaseEvent extends GrowthyEvent {
    public JSONObject mPurchase;

    public GrowthyPurchaseEvent(JSONObject purchase) {
        mPurchase = purchase;
    }
    
    public JSONObject getPurchase() {
        return mPurchase;
    }
}
