// Stand-in for the Facebook SDK's settings (a sign-in service, not rebuilt).
package com.facebook;

public class u_2 {
    // Turns the SDK's automatic start on or off; nothing starts here.
    public static void G(boolean enabled) {
    }

    // Whether an activity request code is one of the SDK's.
    public static boolean w(int requestCode) {
        return requestCode >= com.facebook.internal.a_2.c_2.Login.a() && requestCode <= com.facebook.internal.a_2.c_2.Share.a();
    }
}
