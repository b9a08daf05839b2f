/*
 * Forwards system memory-trim notifications to NovaNative, which acts only on UI-hidden or higher
 * levels.
 */
package com.linecorp.nova.android;

import android.app.Application;

public class NovaApplication extends Application {
    @Override
    public void onTrimMemory(final int level) {
        NovaNative.onTrimMemory(level);
    }
}
