/*
 * Stand-in for Google Sign-In (not served). There is no account until a sign-in completes: the
 * sign-in screen answers with a result intent that names the account in EXTRA_ACCOUNT, and
 * getSignedInAccountFromIntent signs it in. Sign-out clears it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The account's name in the sign-in screen's result intent. */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** The user left the sign-in screen without an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Kept for this process only; Play services remembers the last account across restarts.
     */
    public static GoogleSignInAccount signedInAccount = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (name == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        signedInAccount = new GoogleSignInAccount(name);
        return Task.forResult(signedInAccount);
    }
}
