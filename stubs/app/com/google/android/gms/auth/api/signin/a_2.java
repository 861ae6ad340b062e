// Stand-in for Google sign-in (a sign-in service, not rebuilt). A sign-in answers "cancelled"
// (status 12501) unless a test has set the account it answers with.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a_2 {
    public static GoogleSignInAccount account = null;

    public static b_2 a(Activity activity, GoogleSignInOptions options) {
        return new b_2();
    }

    // The account signed in last.
    public static GoogleSignInAccount c(Context context) {
        return account;
    }

    // The account that the sign-in screen's answer carries.
    public static z2.d_2<GoogleSignInAccount> d(Intent data) {
        return account != null ? new z2.d_2<>(account, null) : new z2.d_2<>(null, new j2.a_2(12501));
    }
}
