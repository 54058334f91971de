package ru.lorvator.coreapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BillingStore;
import standin.GameServer;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.shop.ShopUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the stand-in game server on the configured port, the stand-in
 * store bound for each store's billing intent, and a clean state of the app's statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The start page of the shipped channel. */
    protected static final String START_URL = "http://localhost:8765/start?ch=37378";
    protected static GameServer server;
    protected final OwningStore store = new OwningStore();

    /**
     * The store with purchases the user already owns, and which sells when asked to: paid, as only
     * a test may make them.
     */
    protected static class OwningStore extends BillingStore {
        public boolean sells;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!sells) {
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        public void own(String orderId, String sku) {
            owned.put(sku, "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + orderId + "\"}");
        }

        public boolean owns(String sku) {
            return owned.containsKey(sku);
        }
    }

    @Before
    public void resetApp() throws Exception {
        server = new GameServer(serverPort()).start();
        GameUtil.setProfile(null);
        GameUtil.updateLastUrl(null);
        ShopUtil.clearShopItems();
        AccessToken.setCurrentAccessToken(null);
        CookieManager.getInstance().removeAllCookies(null);
        nameNetworks();
        bindStore("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
        bindStore("org.onepf.oms.billing.BIND", "com.yandex.store");
        bindStore("com.playphone.psgn.billing.InAppBillingService.BIND", "com.playphone.psgn");
    }

    /**
     * Plays the WebView's part in starting the game: loads the start page, whose server gives a
     * new player the user_id cookie, and keeps the cookie as the engine would. Returns the user id.
     */
    protected static String startPlaying() throws IOException {
        String url = GameUtil.getGameStartUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        connection.getInputStream().close();
        CookieManager.getInstance().setCookie(url, cookie);
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    /** A logged-in profile of a new player, as a game page leaves it. */
    protected static GameUtil.Profile logIn() throws IOException {
        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = startPlaying();
        profile.cookies = CookieManager.getInstance().getCookie(GameUtil.getGameUrl());
        profile.lastUpdateTime = System.currentTimeMillis();
        profile.lastUpdatePushToken = System.currentTimeMillis();
        GameUtil.setProfile(profile);
        return profile;
    }

    /**
     * The state in which a player comes back to the game: the menu saved the server's init
     * parameters, the caches are clear and a game page left a logged-in profile.
     */
    protected static GameUtil.Profile returningPlayer() throws IOException {
        ClientConfig config = new ClientConfig();
        config.min_version = server.minVersion;
        config.current_version = server.currentVersion;
        config.google_public_key = server.googlePublicKey;
        config.yandex_public_key = server.yandexPublicKey;
        PreferenceHelper.saveClientConfig(config);
        PreferenceHelper.setNeedClear(false);
        return logIn();
    }

    /** Opens a game screen at the url, as the menu or a notification does. */
    protected static <T extends Activity> T openGame(Class<T> type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(GameUtil.PARAM_URL, url);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static WebView webViewOf(Activity activity) {
        return (WebView) activity.findViewById(R.id.web_view);
    }

    /** Presses the bank button and waits for the shop page that the screen renders. */
    protected static ShadowWebView.LoadDataWithBaseURL openBank(Activity activity) {
        final WebView webView = webViewOf(activity);
        tap(activity, R.string.nav_bank);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** Taps the word of a navigation button where a finger would, through the screen's touch dispatch. */
    protected static void tap(Activity activity, int word) {
        idle();
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.navigate_panel).findViewsWithText(found, string(word), View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        float x = at[0] + found.get(0).getWidth() / 2f, y = at[1] + found.get(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Calls the page's Android.pay(sku), as the bank page's button does. */
    protected static void pay(WebView webView, String sku) throws Exception {
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        Method pay = android.getClass().getMethod("pay", String.class);
        pay.setAccessible(true);
        pay.invoke(android, sku);
        idle();
    }

    /** Plays the engine reporting that an image of the page, not the page itself, failed to load. */
    protected static void failImage(Activity activity) {
        final WebView webView = webViewOf(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost:8765/images/castle.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);
        idle();
    }

    /** The port of the game's server that the shipped configuration names. */
    protected static int serverPort() {
        return URI.create(Configuration.getString("api.url")).getPort();
    }

    @After
    public void stopServer() {
        idle();
        server.stop();
        useShopType(null);
    }

    /** Makes the app's shop_type resource read as the given type; null restores the shipped one. */
    protected static void useShopType(final Configuration.ShopType type) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources resources = app.getResources();
        ReflectionHelpers.setStaticField(AppApplication.class, "context", type == null ? app : new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.shop_type ? type.name() : resources.getText(id);
                    }
                };
            }
        });
    }

    /** Robolectric's networks have no type names; a device's are MOBILE and WIFI. */
    private static void nameNetworks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Takes the device off every network. */
    protected static void goOffline() {
        setNetworks(NetworkInfo.State.DISCONNECTED);
    }

    /** Brings the device back on every network. */
    protected static void goOnline() {
        setNetworks(NetworkInfo.State.CONNECTED);
    }

    private static void setNetworks(NetworkInfo.State state) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }

    private void bindStore(String action, String packageName) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(packageName), new ComponentName(packageName, "Billing"), store);
    }

    /** Lets queued main-thread work run, the delayed posts of the next 2 s included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** Runs the main looper until the condition holds, while background work and the server answer. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    protected static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in " + seconds + " s");
    }

    /** Waits for an alert on the screen; a progress dialog is not one. */
    protected static Dialog waitForDialog() {
        waitFor(() -> shownDialog() != null && !(shownDialog() instanceof ProgressDialog));
        return shownDialog();
    }

    /** Clicks a button of a support or platform alert dialog, then lets the main thread run. */
    protected static void click(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The dialog on the screen, or null. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
