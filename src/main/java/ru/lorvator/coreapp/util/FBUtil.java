/*
 * Initializes the Facebook SDK at most once. When initialization completes, it starts an
 * AccessTokenTracker. When the current token becomes null, the tracker clears the stored profile
 * and sets the need-clear flag in PreferenceHelper.
 */
package ru.lorvator.coreapp.util;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;

import ru.lorvator.coreapp.core.AppApplication;

/**
 * Утилитный класс для работы с аккаунтом Facebook
 * Проверяет валидность токена ауторизации и очищает профиль если необходимо
 */

public class FBUtil {

    private static volatile boolean initialized = false;
    public static final Object lock = new Object();

    private static AccessTokenTracker accessTokenTracker;

    public static void init() {
        // The lock together with the flag makes concurrent callers start SDK initialization only
        // once. Because the flag is set before sdkInitialize, later calls skip it even if that
        // call fails.
        synchronized (lock) {
            if (!initialized) {
                initialized = true;

                FacebookSdk.sdkInitialize(AppApplication.getAppContext(), new FacebookSdk.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        // The tracker is kept in a static field so it stays referenced while it
                        // tracks token changes.
                        accessTokenTracker = new AccessTokenTracker() {
                            @Override
                            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                                // Only the loss of the token triggers cleanup; a change from one
                                // valid token to another is ignored.
                                if (newAccessToken == null) {
                                    PreferenceHelper.saveProfile(null);
                                    PreferenceHelper.setNeedClear(true);
                                }
                            }
                        };
                        accessTokenTracker.startTracking();
                    }
                });
            }
        }
    }

}
