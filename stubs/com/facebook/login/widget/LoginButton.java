/*
 * Stand-in for the Facebook SDK's LoginButton, a sign-in service that is not rebuilt here. A
 * click logs in a local user (a new current token with a generated token and user id) or logs
 * out, through the listener that getNewLoginClickListener() gives.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        configure();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    private void configure() {
        setOnClickListener(getNewLoginClickListener());
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                setButtonText();
            }
        }.startTracking();
        setButtonText();
    }

    private void setButtonText() {
        setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Log in with Facebook");
    }

    /**
     * The callback manager is ignored here; in the Facebook SDK it carries the sign-in screen's
     * activity result back to this callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    protected LoginClickListener getNewLoginClickListener() {
        return new LoginClickListener();
    }

    protected class LoginClickListener implements OnClickListener {

        protected LoginClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (AccessToken.getCurrentAccessToken() != null) {
                performLogout(getContext());
            } else {
                performLogin();
            }
        }

        /**
         * Unlike the Facebook SDK, which opens its sign-in screen, this makes a local token at
         * once: a random token string, a random numeric user id below 1000000000, and a 60-day
         * lifetime. It then reports success.
         */
        protected void performLogin() {
            AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                    String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L)),
                    System.currentTimeMillis() + TOKEN_LIFETIME);
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult());
            }
        }

        protected void performLogout(Context context) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
