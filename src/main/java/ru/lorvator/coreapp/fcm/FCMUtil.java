package ru.lorvator.coreapp.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

/**
 * Sends the device's push token to the game's server for the logged-in profile.
 */
public class FCMUtil {
    private static final String TAG = "FCMUtil";

    /**
     * Runs in the background; the profile must be loaded. The token is kept in the profile once
     * the server has it.
     */
    public static void sendRegistrationToServer() {
        GameUtil.Profile profile = GameUtil.getProfile();
        String token = FirebaseInstanceId.getInstance().getToken();
        if (profile == null || token == null) {
            return;
        }
        try {
            HttpUtil.Header[] headers = new HttpUtil.Header[]{new HttpUtil.Header("Cookie", profile.cookies),
                    new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"))};
            HttpUtil.PostResult result = HttpUtil.doPost(GameUtil.getUpdateTokenUrl(),
                    "token=" + URLEncoder.encode(token, GameUtil.ENCODING_UTF8), headers);
            if (result.getResponse() != null) {
                profile.pushToken = token;
                PreferenceHelper.saveProfile(profile);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error", e);
        }
    }
}
