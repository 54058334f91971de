/*
 * Stand-in for the Facebook SDK's FacebookSdk, a sign-in service that is not rebuilt here: with no
 * Facebook servers there is nothing to set up, so initialising only runs the callback.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public interface InitializeCallback {
        void onInitialized();
    }
}
