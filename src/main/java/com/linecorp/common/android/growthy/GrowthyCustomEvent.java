/*
 * Holds an event name and parameter object and wraps both in a JSON object under eventName and
 * params.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrowthyCustomEvent extends GrowthyEvent {
    public String mName;
    public JSONObject mParams;

    public GrowthyCustomEvent(String name, JSONObject params) {
        mName = name;
        mParams = params;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("eventName", mName);
        params.put("params", mParams);

        return params;
    }
}
