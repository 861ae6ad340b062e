// Stand-in for the Facebook SDK's request codes (a sign-in service, not rebuilt).
package com.facebook.internal;

public class a_2 {
    public enum c_2 {
        Login, Share;

        public int a() {
            return 0xface + ordinal();
        }
    }
}
