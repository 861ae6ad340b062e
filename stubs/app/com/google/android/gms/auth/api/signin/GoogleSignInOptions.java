// Stand-in for Google sign-in's options (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    // The default sign-in.
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        // Asks for the e-mail address too.
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
