/*
 * Replaces the SDK login button's click handling with a confirmation step before signing in or
 * out. A click looks only at the current access token: with a token it takes the logout path,
 * without one the login path. On either path, a saved local profile makes the button ask the user
 * first. Going ahead clears the saved profile, sets the need-clear flag, logs a usage event and
 * then hands over to the SDK's own login or logout. The dialog field is shared so the cancel
 * listener can close the dialog that is showing.
 */
package ru.lorvator.coreapp.ui.fb;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.widget.LoginButton;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class FBLoginButton extends LoginButton {

    /**
     * Holds the most recent confirmation dialog so that its cancel listener can reach it; each new
     * prompt overwrites it.
     */
    private AlertDialog dialog;

    public FBLoginButton(Context context) {
        super(context);
    }

    public FBLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected LoginClickListener getNewLoginClickListener() {
        return new LoginClickListener();
    }

    protected class LoginClickListener extends LoginButton.LoginClickListener {

        protected LoginClickListener() {
            super();
        }

        /**
         * The profile is cleared and the flag set before super.performLogin runs, so local data is
         * dropped before the SDK flow starts. The logging_in value is 1 when there is no current
         * token and 0 when there is one. A login reached from onClick therefore logs 1.
         */
        private void superPerformLogin() {
            PreferenceHelper.saveProfile(null);
            PreferenceHelper.setNeedClear(true);

            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle parameters = new Bundle();
            parameters.putInt("logging_in", (AccessToken.getCurrentAccessToken() != null) ? 0 : 1);
            logger.logSdkEvent("fb_login_view_usage", null, parameters);

            super.performLogin();
        }

        /**
         * Same steps as superPerformLogin, ending in the SDK logout. The given context is passed
         * through to it unchanged.
         */
        private void superPerformLogout(Context context) {

            PreferenceHelper.saveProfile(null);
            PreferenceHelper.setNeedClear(true);

            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle parameters = new Bundle();
            parameters.putInt("logging_in", (AccessToken.getCurrentAccessToken() != null) ? 0 : 1);
            logger.logSdkEvent("fb_login_view_usage", null, parameters);

            super.performLogout(context);
        }

        @Override
        protected void performLogin() {
            // The prompt appears only when a profile is saved. Otherwise login proceeds at once.
            // The first listener continues the login and the second only cancels the dialog.
            if (PreferenceHelper.getProfile() != null) {
                dialog = AlertUtility.getAlertDialog(
                        getContext(),
                        R.string.attention,
                        R.string.lose_data_without_reg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                superPerformLogin();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.cancel();
                            }
                        }
                );
                dialog.show();
            } else {
                superPerformLogin();
            }
        }

        @Override
        protected void performLogout(final Context context) {
            // Mirrors performLogin with the logout message. The context is final so that the
            // dialog listener can pass it on later.
            if (PreferenceHelper.getProfile() != null) {
                dialog = AlertUtility.getAlertDialog(
                        getContext(),
                        R.string.attention,
                        R.string.lose_data_without_reg_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                superPerformLogout(context);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.cancel();
                            }
                        }
                );
                dialog.show();
            } else {
                superPerformLogout(context);
            }
        }

        @Override
        public void onClick(View v) {
            // The choice rests only on whether the SDK has a current token at the moment of the
            // click.
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();

            if (accessToken != null) {
                performLogout(getContext());
            } else {
                performLogin();
            }
        }
    }

}
