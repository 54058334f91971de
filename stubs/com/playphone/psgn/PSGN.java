/*
 * Stand-in for the Playphone PSGN SDK, a game service that is not rebuilt here. init completes
 * once a secret key is set; the show-icon action puts the service's icon on the initialised
 * activity at the configured gravity, shown while one of the app's activities is in front (they
 * are counted).
 */
package com.playphone.psgn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class PSGN {
    public static final String ICON_DESCRIPTION = "PSGN";
    private static final Map<String, String> properties = new HashMap<String, String>();
    private static Activity activity;
    private static int activeActivities;
    private static View icon;

    public static void setProperty(String name, String value, Context context) {
        properties.put(name, value);
    }

    public static void init(Activity initActivity, PSGNHandler handler) {
        String secret = properties.get(PSGNConst.PROPERTY_SECRET_KEY);
        HashMap<String, Object> msgData = new HashMap<String, Object>();
        if (secret == null || secret.isEmpty()) {
            msgData.put("error", "no secret key");
            handler.onFail(msgData);
            return;
        }
        activity = initActivity;
        handler.onComplete(msgData);
    }

    public static void doAction(String action) {
        if (PSGNConst.PSGN_SHOW_ICON.equals(action) && activity != null) {
            String gravity = properties.get(PSGNConst.PROPERTY_ICON_GRAVITY);
            icon = new View(activity);
            icon.setBackgroundColor(Color.MAGENTA);
            icon.setContentDescription(ICON_DESCRIPTION);
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(icon, new FrameLayout.LayoutParams(size, size,
                    gravity != null ? Integer.parseInt(gravity) : Gravity.BOTTOM | Gravity.START));
        }
    }

    public static void incrementActivity(Activity resumed) {
        activeActivities++;
        showIcon();
    }

    public static void decrementActivity(Activity paused) {
        activeActivities--;
        showIcon();
    }

    private static void showIcon() {
        if (icon != null) {
            icon.setVisibility(activeActivities > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
