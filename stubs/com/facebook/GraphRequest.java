/*
 * Stand-in for the Facebook SDK's GraphRequest. With no Graph API here, a request is answered on
 * the main thread: without error for the current, unexpired token, with an error otherwise.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean valid = accessToken != null && accessToken == AccessToken.getCurrentAccessToken() && !accessToken.isExpired();
                callback.onCompleted(new GraphResponse(valid ? null : new FacebookException("Invalid token for " + graphPath)));
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
