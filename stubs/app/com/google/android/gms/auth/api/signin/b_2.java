// Stand-in for Google sign-in's client (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class b_2 {
    // The intent that opens the sign-in screen.
    public Intent p() {
        return new Intent("signin.GOOGLE_SIGN_IN");
    }

    // Signs out.
    public z2.d_2<Void> q() {
        a_2.account = null;
        return new z2.d_2<>(null, null);
    }

    // Revokes the app's access.
    public z2.d_2<Void> r() {
        return new z2.d_2<>(null, null);
    }
}
