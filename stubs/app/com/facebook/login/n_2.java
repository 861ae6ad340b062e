// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt). A sign-in is
// cancelled unless a test has set the result it answers with.
package com.facebook.login;

import com.facebook.k_2;
import com.facebook.o_2;

public class n_2 {
    private static final n_2 instance = new n_2();
    public static r1.c_2 result = null;
    private o_2<r1.c_2> callback;

    public static n_2 e() {
        return instance;
    }

    // Registers the callback that hears how a sign-in ended.
    public void r(k_2 callbackManager, o_2<r1.c_2> callback) {
        this.callback = callback;
    }

    // Signs out.
    public void n() {
    }

    // Called by the login button: answers the registered callback.
    public void logIn() {
        if (callback == null) return;
        if (result == null) callback.a();
        else callback.c(result);
    }
}
