// Stand-in for the Facebook SDK's graph request (a sign-in service, not rebuilt). There is no graph
// server here, so the request fails.
package com.facebook;

import android.os.Bundle;

public class x_2 {
    private final d_2 callback;

    private x_2(d_2 callback) {
        this.callback = callback;
    }

    // A request for the signed-in user's profile.
    public static x_2 z(a_2 token, d_2 callback) {
        return new x_2(callback);
    }

    public void F(Bundle parameters) {
    }

    // Sends the request; the answer is an error.
    public void j() {
        callback.a(null, new a0_2(null, new q_2("No graph server")));
    }

    public interface d_2 {
        void a(org.json.JSONObject object, a0_2 response);
    }
}
