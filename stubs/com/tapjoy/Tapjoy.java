/*
 * Stand-in for the Tapjoy SDK, an ad service that is not rebuilt here: connecting succeeds with
 * an SDK key and fails without one; activity starts and stops go to the log.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        if (sdkKey != null && !sdkKey.isEmpty()) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static void onActivityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getLocalClassName());
    }

    public static void onActivityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getLocalClassName());
    }
}
