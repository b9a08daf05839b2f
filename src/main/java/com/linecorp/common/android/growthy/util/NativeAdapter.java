/*
 * Declares methods implemented in a native library, which is loaded when the class initializes.
 * The class cannot be instantiated.
 */
package com.linecorp.common.android.growthy.util;

import com.linecorp.common.android.growthy.GrowthyManager;

public final class NativeAdapter {
    static {
        System.loadLibrary("line-game-growthy-android");
    }

    private NativeAdapter() {
    }

    public static native String getKey();

    public static native byte[] getSeed();

    public static native void registerNovaActivityResultHandler(GrowthyManager manager);
}
