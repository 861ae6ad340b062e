// Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt): no one is signed in.
package com.facebook;

public class a_2 {
    // The token of the signed-in user; none here.
    public static a_2 d() {
        return null;
    }

    // Whether the token has expired.
    public boolean p() {
        return true;
    }
}
