// Stand-in for the Facebook SDK's login result (a sign-in service, not rebuilt).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken token;

    public LoginResult(AccessToken token) {
        this.token = token;
    }

    // The signed-in user's access token.
    public AccessToken getAccessToken() {
        return token;
    }
}
