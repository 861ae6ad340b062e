// Stand-in for the Facebook SDK's graph request (a sign-in service, not rebuilt). There is no graph
// server here, so the request fails.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    // A request for the signed-in user's profile.
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    // Sends the request; the answer is an error.
    public void executeAsync() {
        // Answers at once on the calling thread, unlike the SDK, which answers later.
        callback.onCompleted(null, new GraphResponse(null, new FacebookException("No graph server")));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(org.json.JSONObject object, GraphResponse response);
    }
}
