// Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt).
package com.facebook;

import android.content.Intent;

public interface k_2 {
    // Hands an activity result to the SDK; true when it was the SDK's.
    boolean a(int requestCode, int resultCode, Intent data);

    class a_2 {
        public static k_2 a() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
