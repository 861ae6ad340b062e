// Stand-in for the Facebook SDK's graph response (a sign-in service, not rebuilt).
package com.facebook;

import org.json.JSONObject;

public class a0_2 {
    private final q_2 error;
    private final JSONObject json;

    public a0_2(JSONObject json, q_2 error) {
        this.json = json;
        this.error = error;
    }

    // The request's error, null when it succeeded.
    public q_2 b() {
        return error;
    }

    // The answer's JSON object.
    public JSONObject c() {
        return json;
    }
}
