/*
 * Loads app settings from XML property raw resources into one static Properties and offers typed
 * lookups. A static initializer reads the configuration type name from a string resource and calls
 * init. init loads the base file, and for HOME or DEVELOPMENT it loads a second file into the same
 * Properties, so its entries replace base keys with the same name. PRODUCTION uses only the base
 * file.
 */
package ru.lorvator.coreapp.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;

/**
 * Класс для управления конфигурацией
 */

public class Configuration {
    private static final String TAG = "Configuration";
    public static Properties props;
    public static Type type;

    public enum Type {
        HOME,
        DEVELOPMENT,
        PRODUCTION
    }

    public enum ShopType {
        XSOLLA,
        OPEN_IAB_GOOGLE,
        OPEN_IAB_YANDEX,
        PLAYPHONE
    }

    static {
        // The resource string must exactly match an enum constant name, such as "DEVELOPMENT".
        // Otherwise valueOf throws and class initialization fails.
        init(Type.valueOf(AppApplication.getAppContext().getResources().getString(R.string.configuration_type)));
    }

    public static void init(Type type) {
        Configuration.type = type;

        props = new Properties();
        try {
            // If an IOException occurs, it is only logged, and props keeps whatever was loaded
            // before the failure.
            InputStream in = AppApplication.getAppContext().getResources().openRawResource(ru.lorvator.configuration.R.raw.base);
            props.loadFromXML(in);

            Log.d(TAG, "Base configuration loaded");

            if (type != Type.PRODUCTION) {
                // DEVELOPMENT selects the dev file, and any other non-production type, which here
                // is only HOME, selects the home file.
                int id = type == Type.DEVELOPMENT ? ru.lorvator.configuration.R.raw.dev : ru.lorvator.configuration.R.raw.home;

                in = AppApplication.getAppContext().getResources().openRawResource(id);
                props.loadFromXML(in);

                Log.d(TAG, "Configuration: [" + type + "] loaded");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * The stored value acts as a String.format pattern when arguments are given. For example,
     * "items/%d" with 7 gives "items/7". With no arguments, the raw value is returned, and that is
     * null for a missing key.
     */
    public static String getUrl(String key, Object... args) {
        String value = props.getProperty(key);
        if (args != null && args.length > 0) {
            value = String.format(value, args);
        }
        return value;
    }

    public static int getInt(String key) {
        String value = getString(key);
        return Integer.parseInt(value);
    }

    /**
     * A missing key reaches Integer.parseInt(null), which throws NumberFormatException, so both an
     * absent value and a non-numeric one such as "abc" return defValue.
     */
    public static int getInt(String key, int defValue) {
        try {
            return getInt(key);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static String getString(String key) {
        return props.getProperty(key);
    }

    public static boolean isHome() {
        return isType(Type.HOME);
    }

    public static boolean isDev() {
        return isType(Type.DEVELOPMENT);
    }

    public static boolean isProd() {
        return isType(Type.PRODUCTION);
    }

    /**
     * The comparison uses the type from the most recent init call.
     */
    public static boolean isType(Type type) {
        return Configuration.type == type;
    }

}
