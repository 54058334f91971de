/*
 * Stand-in for the Facebook SDK's FacebookSdk, a sign-in service that is not rebuilt here:
 * initialising only records the application context and runs the callback.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        sdkInitialize(context);
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public interface InitializeCallback {
        void onInitialized();
    }
}
