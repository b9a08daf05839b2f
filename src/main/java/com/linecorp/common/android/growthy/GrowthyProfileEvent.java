/*
 * Carries a profile JSON object and an update flag to GrowthyOnlineManager.sendProfile, which
 * passes both unchanged to the server communicater.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

public final class GrowthyProfileEvent extends GrowthyEvent {
    public JSONObject mProfile;
    public boolean mIsUpdate;

    public GrowthyProfileEvent(JSONObject profile, boolean isUpdate) {
        mProfile = profile;
        mIsUpdate = isUpdate;
    }
    
    public JSONObject getProfile() {
        return mProfile;
    }
    
    public boolean isUpdate() {
        return mIsUpdate;
    }
}
