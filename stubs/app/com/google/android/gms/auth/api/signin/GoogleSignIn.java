// Stand-in for Google sign-in (a sign-in service, not rebuilt). A sign-in answers "cancelled"
// (status 12501) unless a test has set the account it answers with.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInAccount account = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    // The account signed in last.
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    // The account that the sign-in screen's answer carries.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores data, unlike the real call, which reads the account from it.
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(12501));
    }
}
