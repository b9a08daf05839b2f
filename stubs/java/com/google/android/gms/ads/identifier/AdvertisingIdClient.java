/*
 * Stand-in for Google Play services' advertising id (not served): the device's id is made once
 * per process; ad tracking is not limited unless limitAdTracking is set.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    public static final String DEVICE_ADVERTISING_ID = UUID.randomUUID().toString();
    public static boolean limitAdTracking = false;

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Answers on any thread; Play services' call throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(DEVICE_ADVERTISING_ID, limitAdTracking);
    }
}
