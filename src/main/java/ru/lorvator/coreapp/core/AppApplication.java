/*
 * Captures the application context at startup, initialises game utilities and, for Facebook
 * clients, Facebook event logging, and exposes one lazily built Google Analytics tracker.
 * Screen-view hits and event hits both put the channel ID from GameUtil into custom dimension 1.
 * onCreate must run before getInstance or getDefaultTracker, because both read the static context
 * it sets.
 */
package ru.lorvator.coreapp.core;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.util.FBUtil;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class AppApplication extends MultiDexApplication {
    /**
     * Set only in onCreate; until then getAppContext returns null and getInstance cannot cast it.
     */
    private static Context context;
    private static Tracker mTracker;
    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls return the
     * cached one.
     */
    synchronized public static Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppApplication.getInstance());
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
    public static synchronized void sendActivityHit(Activity activity){
        String channelID = String.valueOf(GameUtil.getChannelID());
        Tracker tracker = AppApplication.getDefaultTracker();
        // The screen name is the activity class name relative to the application package.
        tracker.setScreenName(activity.getLocalClassName());
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, channelID)
                .build());
    }
    public static synchronized void sendEventHit(String actionCode){
        String channelID = String.valueOf(GameUtil.getChannelID());
        Tracker tracker = AppApplication.getDefaultTracker();
        // Category, action and label all get the same code, so one string identifies the event in
        // reports.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(actionCode)
                .setAction(actionCode)
                .setLabel(actionCode)
                .setCustomDimension(1, channelID)
                .build());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        AppApplication.context = getApplicationContext();
        GameUtil.init(AppApplication.context);
        // Facebook SDK setup and app activation run only when preferences mark this install as a
        // Facebook client.
        if(PreferenceHelper.isFBClient()) {
            FBUtil.init();
            AppEventsLogger.activateApp(this);
        }
    }
    public static Context getAppContext(){
        return AppApplication.context;
    }
    public static AppApplication getInstance(){
        return (AppApplication)AppApplication.context.getApplicationContext();
    }
}
