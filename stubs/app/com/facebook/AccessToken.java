// Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt): no one is signed in.
package com.facebook;

public class AccessToken {
    // The token of the signed-in user; none here.
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    // Whether the token has expired.
    public boolean isExpired() {
        // Always true here, unlike the SDK, which compares the token's expiry time with now.
        return true;
    }
}
