/*
 * Stand-in for the Facebook SDK's AccessTokenTracker: told of every change of the current token
 * while it is tracking.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<AccessTokenTracker>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        TRACKING.add(this);
    }

    static void notifyAll(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        if (oldAccessToken != currentAccessToken) {
            for (AccessTokenTracker tracker : TRACKING) {
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        }
    }
}
