/*
 * Mutable pair of an advertising id and an ad-identifier flag, changed in place by its setter so
 * existing references see updates.
 */
package com.linecorp.common.android.growthy;

public class AdvertisingInfo {

    public String mAdvertisingId;
    public boolean mIsAdIdentifierEnabled;

    public AdvertisingInfo(String advertisingId, boolean isAdIdentifierEnabled) {
        mAdvertisingId = advertisingId;
        mIsAdIdentifierEnabled = isAdIdentifierEnabled;
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean getIsAdIdentifierEnabled() {
        return mIsAdIdentifierEnabled;
    }

    /**
     * A null id is stored as an empty string here, unlike in the constructor.
     */
    public void setAdvertisingInfo(String advertisingId, boolean isAdIdentifierEnabled) {
        if (advertisingId == null) {
            advertisingId = "";
        }
        mAdvertisingId = advertisingId;
        mIsAdIdentifierEnabled = isAdIdentifierEnabled;
    }
}
