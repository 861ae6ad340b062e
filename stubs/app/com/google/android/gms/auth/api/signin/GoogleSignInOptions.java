// Stand-in for Google sign-in's options (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    // The default sign-in.
    public static final GoogleSignInOptions l = new GoogleSignInOptions();

    public static class a_2 {
        public a_2(GoogleSignInOptions options) {
        }

        // Asks for the e-mail address too.
        public a_2 b() {
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions();
        }
    }
}
