// Stand-in for the Facebook SDK's request codes (a sign-in service, not rebuilt).
package com.facebook.internal;

public class CallbackManagerImpl {
    public enum RequestCodeOffset {
        Login, Share;

        public int toRequestCode() {
            return 0xface + ordinal();
        }
    }
}
