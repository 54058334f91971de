/*
 * Stand-in for the AppsFlyer SDK, an attribution service that is not rebuilt here. With no
 * attribution server, the install's conversion data comes from the system property
 * "appsflyer.conversion" (key=value pairs joined by '&', such as af_sub1=123); events go to the
 * log.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    public static final String LOG_TAG = "AppsFlyer";
    private static final String CONVERSION_PROPERTY = "appsflyer.conversion";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        Log.d(LOG_TAG, "tracking " + application.getPackageName());
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        String conversion = System.getProperty(CONVERSION_PROPERTY);
        if (devKey == null || conversion == null || conversion.isEmpty()) {
            listener.onInstallConversionFailure(devKey == null ? "not tracking" : "no conversion data");
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        for (String pair : conversion.split("&")) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                data.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        listener.onInstallConversionDataLoaded(data);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(LOG_TAG, "event " + eventName + " " + eventValues);
    }
}
