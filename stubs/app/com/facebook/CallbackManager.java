// Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    // Hands an activity result to the SDK; true when it was the SDK's.
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Claims no result, unlike the SDK's manager, which hands its own request codes to
            // registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
