/* Stand-in for Google Sign-In (not served): a signed-in account, known by its name. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public final String name;

    public GoogleSignInAccount(String name) {
        this.name = name;
    }
}
