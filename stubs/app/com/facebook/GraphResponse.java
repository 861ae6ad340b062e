// Stand-in for the Facebook SDK's graph response (a sign-in service, not rebuilt).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final FacebookException error;
    private final JSONObject json;

    public GraphResponse(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    // The request's error, null when it succeeded.
    public FacebookException getError() {
        return error;
    }

    // The answer's JSON object.
    public JSONObject getJSONObject() {
        return json;
    }
}
