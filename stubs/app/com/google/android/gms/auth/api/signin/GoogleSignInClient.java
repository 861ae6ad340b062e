// Stand-in for Google sign-in's client (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    // The intent that opens the sign-in screen.
    public Intent getSignInIntent() {
        return new Intent("signin.GOOGLE_SIGN_IN");
    }

    // Signs out.
    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return new Task<>(null, null);
    }

    // Revokes the app's access.
    public Task<Void> revokeAccess() {
        // Leaves account set; the real call also signs the user out.
        return new Task<>(null, null);
    }
}
