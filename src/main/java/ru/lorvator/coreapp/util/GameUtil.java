/*
 * Static helpers that build game URLs from Configuration keys and hold the shared session state
 * those URLs need. The web-facing getters choose a Facebook variant only when PreferenceHelper
 * reports both a Facebook client and a Facebook login. Several getters add the channel, game and
 * user ids. A cached Profile is loaded lazily from PreferenceHelper and shared by the URL
 * builders, the login check and last-URL tracking. The file also keeps a launcher badge counter in
 * default SharedPreferences under a shared lock, compares the installed version with the stored
 * ClientConfig, and picks the game activity class from the shop type string resource.
 */
package ru.lorvator.coreapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.AccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.GameActivityPlayphone;
import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.GameActivityYandex;

public class GameUtil {

    public static final String COOKIE_USER_ID = "user_id";

    public static String PARAM_URL = "url";
    public static String PARAM_LAST_ACTIVITY = "last_activity";

    /**
     * Fallback returned by getChannelID when none of its three sources holds a digits-only value.
     */
    public static final int DEF_CHANNEL_ID=37378;

    /**
     * Cached session; null means it is not loaded yet or the user is logged out. isLoggedIn and
     * getProfile fill it from preferences, and setProfile replaces it.
     */
    private static Profile profile;

    /**
     * Fallback last URL that is kept even when there is no profile, so a URL recorded while logged
     * out is still returned by getLastUrl.
     */
    private static String lastUrl = null;

    public final static String ENCODING_UTF8 = "UTF-8";

    /**
     * Capacity 1 with load factor 1.0 sizes the map for the single entry put by the static
     * initializer below.
     */
    public static Map<String, String> headers = new HashMap<String, String>(1, 1.0f);

    /**
     * VER_NAME stays null until this is called, so it must run before anything reads that field.
     */
    public static void init(Context context) {
        VER_NAME = getVerName(context);
    }

    static {
        // Runs on first use of the class, so the Configuration keys must already be readable at
        // that point.
        headers.put(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"));
    }

    public static String getGoogleSecret() {
        return Configuration.getString("google.secret.key");
    }

    public static String getPlayphoneSecret() {
        return Configuration.getString("playphone.secret.key");
    }

    public static int getGameID() {
        return Configuration.getInt("game.id");
    }

    // AppsFlyer channel first, then utm_campaign, then the bundled resource value
    public static int getChannelID() {

        Context context = AppApplication.getAppContext();


        String af_channelIdStr = PreferenceHelper.getAppsFlyerChannelId();

        // A source is used only when it is non-empty and all digits. For example "123" returns
        // 123, while "" or "12a" falls through to the next source.
        if (!TextUtils.isEmpty(af_channelIdStr) && TextUtils.isDigitsOnly(af_channelIdStr)) {
            return Integer.valueOf(af_channelIdStr);
        }

        String channelIdStr = PreferenceHelper.getString("utm_campaign");
        if (!TextUtils.isEmpty(channelIdStr) && TextUtils.isDigitsOnly(channelIdStr)) {
            return Integer.valueOf(channelIdStr);
        }
        channelIdStr = context.getString(R.string.channel_id);
        if (!TextUtils.isEmpty(channelIdStr) && TextUtils.isDigitsOnly(channelIdStr)) {
            return Integer.valueOf(channelIdStr);
        }
        return DEF_CHANNEL_ID;
    }

    public static Configuration.ShopType getShopType() {
        Context context = AppApplication.getAppContext();

        String name = context.getString(R.string.shop_type);
        // valueOf needs the resource string to match an enum constant name exactly; any other
        // value throws IllegalArgumentException.
        Configuration.ShopType type = Configuration.ShopType.valueOf(name);
        return type;
    }

    /**
     * Gates only incBadges and clearBadges; incBadgesAndGet and getBadges still read and write the
     * stored count when it is false.
     */
    public static boolean BADGES = true;

    /**
     * Shared monitor that serializes every read-modify-write of the "BADGES" preference across
     * threads.
     */
    public static Object BADGES_LOCK = new Object();

    public static String getGameDomain() {
        // Both flags must be true; a Facebook client without a Facebook login gets the regular
        // domain.
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        return fb_game ? getFBGameDomain() : Configuration.getString("game.domain");
    }

    public static String getFBGameDomain() {
        return Configuration.getString("game.domain.fb");
    }

    public static String getGameUrl() {
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        // The channel id from getChannelID is handed to Configuration.getUrl as an extra argument
        // with the key, as in the other channel-aware URLs.
        return fb_game ? getFBGameUrl() : Configuration.getUrl("url.game", getChannelID());
    }

    public static String getFBGameUrl() {
        return Configuration.getUrl("url.game.fb", getChannelID());
    }

    public static String getGameStartUrl() {
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        return fb_game ? getFBGameStartUrl() : Configuration.getUrl("url.game.start", getChannelID());
    }

    public static String getFBGameStartUrl() {
        AccessToken at = AccessToken.getCurrentAccessToken();
        // Passes the Facebook SDK's current token user id and token string as extra arguments
        // after the channel id.
        return Configuration.getUrl("url.game.start.fb", getChannelID(), at.getUserId(), at.getToken());
    }

    public static String getProfileUrl() {
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        return fb_game ? getFBProfileUrl() : Configuration.getUrl("url.game.profile");
    }

    public static String getFBProfileUrl() {
        return Configuration.getUrl("url.game.profile.fb");
    }

    public static String getBankUrl() {
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        return fb_game ? getFBBankUrl() : Configuration.getUrl("url.game.bank");
    }

    public static String getFBBankUrl() {
        return Configuration.getUrl("url.game.bank.fb");
    }

    public static String getBankGoldUrl() {
        return Configuration.getUrl("url.game.bank.gold");
    }

    public static String getBankXsollaUrl() {
        return Configuration.getUrl("url.game.bank.xsolla");
    }

    public static String getExitUrl() {
        boolean fb_game = PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin();
        return fb_game ? getFBExitUrl() : Configuration.getUrl("url.game.exit");
    }

    public static String getFBExitUrl() {
        return Configuration.getUrl("url.game.exit.fb");
    }

    public static String getMobTopUrl() {
        return Configuration.getUrl("url.mobtop");
    }

    public static String getIgrotopUrl() {
        return Configuration.getUrl("url.igrotop");
    }

    public static String getMoreGamesUrl() {
        int ch_id = getChannelID();

        // isLoggedIn runs first and loads the profile, so profile.uID is read only in the branch
        // where profile is non-null.
        return isLoggedIn() ? Configuration.getUrl("url.more.games.logged", getGameID(), profile.uID, ch_id) : Configuration.getUrl("url.more.games", getGameID(), ch_id);
    }

    public static String getShopProductsUrl() {
        // Reads profile.uID directly without loading it, so isLoggedIn, getProfile or setProfile
        // must already have set the profile.
        return Configuration.getUrl("url.shop.products", getGameID(), profile.uID);
    }

    public static String getUpdateTokenUrl() {
        return Configuration.getUrl("url.google.gcm.update.token", getGameID(), profile.uID);
    }


    public static String getPaymentUrl() {
        return Configuration.getUrl("url.google.payment", getGameID(), profile.uID);
    }

    public static String getLastUrl() {
        // The profile's value wins when present. For example, a profile whose lastUrl is null
        // falls back to the static field.
        return (profile != null && profile.lastUrl != null) ? profile.lastUrl : lastUrl;
    }

    /**
     * Writes both copies so the URL survives the profile being dropped to null by clearAll or
     * setProfile(null).
     */
    public static void updateLastUrl(String url) {
        if (profile != null) {
            profile.lastUrl = url;
        }
        lastUrl = url;
    }

    public static void loadPushToken(Context context) {
    }

    /**
     * While no profile is stored, each call queries PreferenceHelper again; once one is found it
     * stays cached.
     */
    public static boolean isLoggedIn() {
        if (profile == null) {
            profile = PreferenceHelper.getProfile();
        }
        return profile != null;
    }


    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.isConnected()) {
                // Only connections whose type name is WIFI or MOBILE count, so a device connected
                // only through another type returns false.
                if ("WIFI".equalsIgnoreCase(ni.getTypeName()))
                    haveConnectedWifi = true;
                else if ("MOBILE".equalsIgnoreCase(ni.getTypeName()))
                    haveConnectedMobile = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255. For example byte -1
                // becomes "ff", and byte 10 becomes "a", which the loop pads to "0a", giving 32
                // lowercase hex characters in all.
                String hex = Integer.toHexString(0xFF & aMessageDigest);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string when the MD5 algorithm cannot be obtained.
            return "";
        }
    }


    /**
     * Downloads and decodes an image synchronously. It returns null when decoding fails or an
     * IOException occurs before decoding, and the finally block disconnects the connection on
     * every path.
     */
    public static Bitmap getBitmapFromURL(String src) {

        HttpURLConnection connection = null;
        Bitmap myBitmap = null;
        try {
            connection = (HttpURLConnection) URI.create(src).toURL().openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException ex) {
            // myBitmap is still null here unless the failure came from closing the stream after a
            // successful decode.
            return myBitmap;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l != null) {
            String pkg = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : l) {
                // Matches the process name against the package name, so only a foreground process
                // named exactly like the package counts.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDeviceScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * The count is raised under the lock inside incBadgesAndGet, and the launcher badge is updated
     * afterwards outside it.
     */
    public static void incBadges(Context context) {
        if (BADGES) {
            int badgeCount = incBadgesAndGet(context);
            ShortcutBadger.applyCount(context, badgeCount);
        }
    }

    public static void clearBadges(Context context) {
        if (BADGES) {
            // Removing the key makes later reads return the default 0. apply updates the in-memory
            // preferences at once and writes to disk in the background.
            synchronized (GameUtil.BADGES_LOCK) {
                Context appCtx = context.getApplicationContext();
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(appCtx);
                SharedPreferences.Editor editor = shared.edit();
                editor.remove("BADGES");
                editor.apply();
            }
            ShortcutBadger.applyCount(context, 0);
        }
    }


    public static int incBadgesAndGet(Context context) {
        // Holding the lock makes read, increment and write one step. For example, two concurrent
        // calls starting at 3 yield 4 and 5 rather than 4 twice.
        synchronized (BADGES_LOCK) {
            // The application context is used so that every caller reaches the same default
            // preferences file.
            Context appCtx = context.getApplicationContext();
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(appCtx);

            int badges = shared.getInt("BADGES", 0);
            SharedPreferences.Editor editor = shared.edit();
            badges++;
            editor.putInt("BADGES", badges);
            editor.apply();
            return badges;
        }
    }

    public static int getBadges(Context context) {
        synchronized (BADGES_LOCK) {
            Context appCtx = context.getApplicationContext();
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(appCtx);
            return shared.getInt("BADGES", 0);
        }
    }

    /**
     * Session data held in the static profile field and written out through
     * PreferenceHelper.saveProfile.
     */
    public static class Profile {
        public String cookies;
        public String uID;
        public long lastUpdateTime;
        public String lastUrl;
        public String pushToken;
        public long lastUpdatePushToken;

        public boolean needToUpdate() {
            // 1000 * 60 * 15 = 900000 ms, so the profile is stale after 15 minutes; a
            // lastUpdateTime of 0 is always stale.
            return (System.currentTimeMillis() - lastUpdateTime) > (1000 * 60 * 15);
        }

        public boolean needToUpdateToken() {
            // 1000 * 60 * 60 * 24 * 5 = 432000000 ms, or five days, which still fits in an int
            // before it is widened for the long comparison.
            return (System.currentTimeMillis() - lastUpdatePushToken) > (1000 * 60 * 60 * 24 * 5);
        }
    }

    /**
     * Uses the same lazy load as isLoggedIn and returns null when no profile is stored.
     */
    public static Profile getProfile() {
        if (profile == null) {
            profile = PreferenceHelper.getProfile();
        }
        return profile;
    }

    /**
     * Persists whatever is passed, including null, which is how clearAll removes the stored
     * profile.
     */
    public static void setProfile(Profile mProfile) {
        profile = mProfile;
        PreferenceHelper.saveProfile(profile);
    }

    public static String VER_NAME;

    public static boolean needUpdate(Context context) {
        boolean needUpdate = false;
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        if (clientConfig == null) return false;
        int verCode = getVerCode(context);
        // The update is mandatory only when the server minimum exceeds the installed code. For
        // example min_version 10 with installed 9 gives true, and without a config the method
        // returns false.
        if (clientConfig.min_version > verCode) {
            needUpdate = true;
        } else
            needUpdate = false;
        return needUpdate;
    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    public static int getVerCode(Context context) {
        int verCode = 0;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null)
            verCode = pInfo.versionCode;
        return verCode;
    }


    public static String getVerName(Context context) {
        String verName = "undef";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null)
            verName = pInfo.versionName;
        return verName;
    }


    public static boolean hasUpdate(Context context) {
        boolean hasUpdate = false;
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        if (clientConfig == null) return false;
        int verCode = getVerCode(context);

        // Reports an optional update only when the installed code meets the minimum but is below
        // current_version. For example min 5, current 8, installed 6 gives true; installed 4 gives
        // false because needUpdate covers that case.
        if (clientConfig.min_version <= verCode) {
            hasUpdate = clientConfig.current_version > verCode ? true : false;
        } else hasUpdate = false;


        return hasUpdate;
    }

    public static String getUpdateUrl() {
        ClientConfig clientConfig = PreferenceHelper.getClientConfig();
        if (clientConfig == null) return "";
        // Returns an empty string rather than null when there is no config or no URL.
        return clientConfig.current_version_url != null ? clientConfig.current_version_url : "";
    }

    /**
     * Drops the cached and persisted profile, then flags the preferences for clearing; the static
     * lastUrl is left untouched.
     */
    public static void clearAll() {
        setProfile(null);
        PreferenceHelper.setNeedClear(true);
    }

    public static Class<?> getGameActivityType() {
        Class<?> gaClazz;
        // Each listed shop type maps to its own activity subclass, and any other value falls to
        // the base GameActivity.
        switch (getShopType()) {
            case OPEN_IAB_GOOGLE :
                gaClazz = GameActivityOpenIAB.class;
                break;
            case OPEN_IAB_YANDEX :
                gaClazz = GameActivityYandex.class;
                break;
            case XSOLLA :
                gaClazz = GameActivityXsolla.class;
                break;
            case PLAYPHONE :
                gaClazz = GameActivityPlayphone.class;
                break;
            default : gaClazz = GameActivity.class;
        }
        return gaClazz;
    }

}
