/*
 * Static helpers that wipe the WebView cookie store and every file under the app's cache
 * directory.
 */
package ru.lorvator.coreapp.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;

import ru.lorvator.coreapp.core.AppApplication;

/**
 * Clears what the game's pages left behind: the WebView's cookies and the app's cached files.
 */
public class CacheUtils {

    public static void clearCookie(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    public static void clearApplicationData() {
        // listFiles gives null when the directory is missing or unreadable, which leaves nothing
        // to delete.
        File[] files = AppApplication.getAppContext().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory; the returned flag
     * covers only this file.
     */
    private static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
