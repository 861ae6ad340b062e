// Stand-in for the Facebook SDK's settings (a sign-in service, not rebuilt).
package com.facebook;

import com.facebook.internal.CallbackManagerImpl;

public class FacebookSdk {
    // Turns the SDK's automatic start on or off; nothing starts here.
    public static void setAutoInitEnabled(boolean enabled) {
    }

    // Whether an activity request code is one of the SDK's.
    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                && requestCode <= CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();
    }
}
