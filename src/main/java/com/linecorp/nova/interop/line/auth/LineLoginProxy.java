/*
 * Wraps the LINE SDK for one channel: the constructor builds an API client, calls
 * EncryptorHolder.initializeOnWorkerThread and creates an AccessTokenCache, all from the
 * application context. login launches the SDK login screen for the given scopes, and its result
 * arrives in the held Activity's onActivityResult under REQUEST_CODE. The other methods delegate
 * token lookup, refresh, revocation and verification to the API client, while getRefreshToken
 * reads the cached token.
 */
package com.linecorp.nova.interop.line.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationConfig;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.List;

public class LineLoginProxy {
    /**
     * Request code for the login Activity, used to recognize the login result in onActivityResult.
     */
    public static final int REQUEST_CODE = 10001;

    public static final String TAG = "LineLoginProxy";

    public final LineApiClient lineApiClient;
    public final AccessTokenCache tokenCache;
    public final Activity activity;
    public final String channelId;

    public LineLoginProxy(Activity activity, String channelId) {
        this.activity = activity;
        this.channelId = channelId;
        lineApiClient = new LineApiClientBuilder(getContext(), channelId).build();
        EncryptorHolder.initializeOnWorkerThread(getContext());
        tokenCache = new AccessTokenCache(getContext(), channelId);

    }

    /**
     * The application context is passed on, so the client and cache receive it rather than the
     * Activity.
     */
    private Context getContext() {
        return activity.getApplicationContext();
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        return lineApiClient.getCurrentAccessToken();
    }

    public String getRefreshToken() {
        InternalAccessToken accessToken = tokenCache.getAccessToken();
        // Null when no token is cached.
        return accessToken == null ? null : accessToken.getRefreshToken();
    }

    public void login(List<String> scope) {
        try {
            // If building the intent or starting the Activity throws, the failure is only logged
            // and no login result follows.
            Intent loginIntent = LineLoginApi.getLoginIntent(getContext(), new LineAuthenticationConfig.Builder(channelId).build(), scope);
            activity.startActivityForResult(loginIntent, REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "login exception: " + e.toString());
        }
    }

    public LineApiResponse<LineAccessToken> refreshAccessToken() {
        return lineApiClient.refreshAccessToken();
    }

    /**
     * Revocation is done through the client's logout call.
     */
    public LineApiResponse<?> revokeAccessToken() {
        return lineApiClient.logout();
    }

    public LineApiResponse<LineCredential> verifyAccessToken() {
        return lineApiClient.verifyToken();
    }
}
