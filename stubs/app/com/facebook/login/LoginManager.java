// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt). A sign-in is
// cancelled unless a test has set the result it answers with.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    public static LoginResult result = null;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    // Registers the callback that hears how a sign-in ended.
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    // Signs out.
    public void logOut() {
    }

    // Called by the login button: answers the registered callback.
    public void logIn() {
        if (callback == null) return;
        // Answers at once; the SDK first opens a sign-in screen.
        if (result == null) callback.onCancel();
        else callback.onSuccess(result);
    }
}
