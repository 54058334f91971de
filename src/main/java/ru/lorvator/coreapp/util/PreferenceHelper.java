/*
 * Gives static access to one private SharedPreferences file, opened through the application
 * context, and stores typed values under the key constants. Profile and client config objects are
 * stored as Gson JSON with a fixed date format and read back the same way.
 */
package ru.lorvator.coreapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.core.AppApplication;

public class PreferenceHelper {

	public static final String CLIENT_CONFIG = "CLIENT_CONFIG";
    public static final String GAME_MENU = "GAME_MENU";

	private static final String MY_PREFERENCES = "MY_PREFERENCES";
	public static final String PROFILE = "PROFILE";

	public static final String CACHE_ON = "CACHE_ON";
	public static final String CACHE_CLEAR = "CACHE_CLEAR";
	public static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFIC";
	public static final String FB_CLIENT = "FB_CLIENT";
	public static final String APPSFLYER_CHANNEL_ID = "APPSFLYER_CHANNEL_ID";
	public static final String APPSFLYER_IS_INIT = "AF_IS_INIT";

	@SuppressWarnings("SameParameterValue")
	public static void savePrefer(String _tag, Object _data) {

		SharedPreferences.Editor editor = getPrefs(MY_PREFERENCES).edit();

		if (_data instanceof String) editor.putString(_tag, (String) _data);
		if (_data instanceof Integer) editor.putInt(_tag, (int) _data);
		if (_data instanceof Long) editor.putLong(_tag, (long) _data);
		if (_data instanceof Boolean) editor.putBoolean(_tag, (boolean) _data);

		editor.apply();
	}

	/**
	 * Defaults to true when the key is absent, so getNeedClear is true until it is explicitly set
	 * to false.
	 */
	public static boolean getBoolean(String _tag){
		SharedPreferences prefs = getPrefs(MY_PREFERENCES);
		return prefs.getBoolean(_tag, true);
	}

	public static boolean getBoolean(String _tag, boolean _default){
		SharedPreferences prefs = getPrefs(MY_PREFERENCES);
		return prefs.getBoolean(_tag, _default);
	}

	/**
	 * Defaults to 0 when absent.
	 */
	public static int getInt(String _tag){
		SharedPreferences prefs = getPrefs(MY_PREFERENCES);
		return prefs.getInt(_tag, 0);
	}



	/**
	 * Null when absent.
	 */
	public static String getString(String _tag) {
		SharedPreferences prefs = getPrefs(MY_PREFERENCES);
		return prefs.getString(_tag, null);
	}

	public static String saveProfile(GameUtil.Profile profile){
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.create();
		String result = gson.toJson(profile);
		savePrefer(PROFILE, result);
		return result;
	}

	/**
	 * A missing key reads as an empty string, and Gson returns null for empty input, so this is
	 * null until saveProfile runs.
	 */
	public static GameUtil.Profile getProfile(){
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.create();
		SharedPreferences prefs = getPrefs(MY_PREFERENCES);
		String data =  prefs.getString(PROFILE,"");
		return gson.fromJson(data, GameUtil.Profile.class);
	}

    public static String saveClientConfig(ClientConfig data){
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        String result = gson.toJson(data);
        savePrefer(CLIENT_CONFIG, result);
        return result;
    }

    /**
     * Null until saveClientConfig has run, as in getProfile.
     */
    public static ClientConfig getClientConfig(){
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        SharedPreferences prefs = getPrefs(MY_PREFERENCES);
        String data =  prefs.getString(CLIENT_CONFIG,"");
        return gson.fromJson(data, ClientConfig.class);
    }

	public static boolean isFBClient(){
		// Returns true without reading the stored FB_CLIENT value.
		return true;
	}

	public static void saveFBClient(){
		// Stored as an int through the Integer branch of savePrefer.
		savePrefer(FB_CLIENT, 1);
	}

	/**
	 * Relies only on the Facebook SDK's current token and reads no preferences.
	 */
	public static boolean isFBLogin(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null) && (!accessToken.isExpired());
	}
	private static final String NEED_CLEAR_COCKIE = "CLEAR_COCKIE";

	public static boolean getNeedClear(){
		return PreferenceHelper.getBoolean(NEED_CLEAR_COCKIE);
	}

	public static void setNeedClear(boolean _v){
		PreferenceHelper.savePrefer(NEED_CLEAR_COCKIE, _v);
	}

    /**
     * Any name opens or creates its own private preferences file; the helpers above all use
     * MY_PREFERENCES.
     */
    public static SharedPreferences getPrefs(String _name) {
		return AppApplication.getAppContext().getSharedPreferences(_name, Context.MODE_PRIVATE);
	}

	public static boolean isAppsFlyerInit(){
    	return getBoolean(APPSFLYER_IS_INIT, false);
	}

	public static void setAppsFlyerChannelId(String channelId) {
    	savePrefer(APPSFLYER_CHANNEL_ID, channelId);
	}

    public static String getAppsFlyerChannelId() {
        return getString(APPSFLYER_CHANNEL_ID);
    }
}
