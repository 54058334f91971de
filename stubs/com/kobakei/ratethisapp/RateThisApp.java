/*
 * Stand-in for the RateThisApp library: a small rating prompt. It counts launches and keeps the
 * install date in SharedPreferences, and asks once the configured days have passed or the
 * configured launches are reached, until the user rates or declines.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Config config = new Config(7, 10);
    private static Callback callback;
    private static long installDate;
    private static int launchTimes;
    private static boolean optOut;

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /** Counts this launch; the first one keeps the install date. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        launchTimes = prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        optOut = prefs.getBoolean(KEY_OPT_OUT, false);
        prefs.edit().putLong(KEY_INSTALL_DATE, installDate).putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
    }

    public static boolean shouldShowRateDialog() {
        return !optOut && (launchTimes >= config.launchTimes
                || System.currentTimeMillis() - installDate >= config.installDays * DAY);
    }

    public static void showRateDialogIfNeeded(final Context context, int themeId) {
        if (!shouldShowRateDialog()) {
            return;
        }
        new AlertDialog.Builder(context, themeId)
                .setTitle(config.titleId)
                .setMessage(config.messageId)
                .setPositiveButton(config.yesButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RateThisApp also opens the app's store listing on this button; this stub
                        // only opts out and calls back.
                        stopRateDialog(context);
                        if (callback != null) {
                            callback.onYesClicked();
                        }
                    }
                })
                .setNegativeButton(config.noButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNoClicked();
                        }
                    }
                })
                .setNeutralButton(config.cancelButtonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again after another round of days and launches.
                        prefs(context).edit().remove(KEY_INSTALL_DATE).remove(KEY_LAUNCH_TIMES).apply();
                        if (callback != null) {
                            callback.onCancelClicked();
                        }
                    }
                })
                .show();
    }

    /** Never asks again. */
    public static void stopRateDialog(Context context) {
        optOut = true;
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Config {
        private final int installDays;
        private final int launchTimes;
        private int titleId;
        private int messageId;
        private int yesButtonId;
        private int noButtonId;
        private int cancelButtonId;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            yesButtonId = stringId;
        }

        public void setNoButtonText(int stringId) {
            noButtonId = stringId;
        }

        public void setCancelButtonText(int stringId) {
            cancelButtonId = stringId;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
