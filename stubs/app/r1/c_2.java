// Stand-in for the Facebook SDK's login result (a sign-in service, not rebuilt).
package r1;

public class c_2 {
    private final com.facebook.a_2 token;

    public c_2(com.facebook.a_2 token) {
        this.token = token;
    }

    // The signed-in user's access token.
    public com.facebook.a_2 a() {
        return token;
    }
}
