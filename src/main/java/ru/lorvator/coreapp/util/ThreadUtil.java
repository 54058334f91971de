/*
 * Runs tasks off the main thread on a shared two-thread scheduled pool, and posts tasks to the
 * main thread through a Handler on the main Looper. Delays are in milliseconds, and the delayed
 * background call returns a ScheduledFuture that can cancel the task.
 */
package ru.lorvator.coreapp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    private static final ScheduledExecutorService mBackgroundExecutor =
            Executors.newScheduledThreadPool(2);

    public static void executeInBG(Runnable r) {
        mBackgroundExecutor.execute(r);
    }

    public static ScheduledFuture executeInBG(Runnable r, long delay) {
        return mBackgroundExecutor.schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * The holder class is loaded, and its Handler created, on the first postOnUiThread call.
     */
    private static class LazyHolder {
        private static Handler handler = new Handler(Looper.getMainLooper());
    }

    public static void postOnUiThread(Runnable r) {
        LazyHolder.handler.post(r);
    }

    public static void postOnUiThread(Runnable r, long delay) {
        LazyHolder.handler.postDelayed(r, delay);
    }

    public static boolean runningOnUiThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
