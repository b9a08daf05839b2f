/*
 * Holds one sequential event, made of a fixed name, a value, a user state and optional string
 * extras. It builds the JSON object that trackSequentialEvent queues for batch sending.
 */
package com.linecorp.common.android.growthy;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GrowthySequentialEvent extends GrowthyEvent {
    public String mName = "INFLOW_SEQUENTIAL";
    public int mUserState;
    public String mValue;
    public Map<String, String> mExtra;

    public GrowthySequentialEvent(String value, int userState, Map<String, String> extra) {
        mValue = value;
        mUserState = userState;
        mExtra = extra;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject params = new JSONObject();

        params.put("seqName", mName);
        params.put("seqValue", mValue);
        params.put("userState", mUserState);
        
        // "extra" is always written. With a null map it is empty, giving
        // {"seqName":"INFLOW_SEQUENTIAL","seqValue":"v","userState":1,"extra":{}}.
        JSONObject extra = new JSONObject();
        if (mExtra != null) {
            Set<String> keys = mExtra.keySet();
            for (String key : keys) {
                extra.put(key, mExtra.get(key));
            }
        }
        params.put("extra", extra);

        return params;
    }
}
