/* Stand-in for Google Sign-In (not served): the options the app builds (the stand-in has one kind). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            // Always the games options, whatever was passed in, where the real builder copies
            // them.
            return DEFAULT_GAMES_SIGN_IN;
        }
    }
}
