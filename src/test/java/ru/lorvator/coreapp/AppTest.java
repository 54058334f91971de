package ru.lorvator.coreapp;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BillingStore;
import standin.GameServer;

import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: the stand-in game server on the configured port, the stand-in
 * store bound for each store's billing intent, and a clean state of the app's statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static GameServer server;
    protected BillingStore store = new BillingStore();

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = new GameServer(URI.create(Configuration.getString("api.url")).getPort()).start();
        }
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

    @After
    public void drainBackground() {
        idle();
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
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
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
        long end = System.currentTimeMillis() + 10000;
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
        fail("condition not met in 10 s");
    }

    protected static Dialog waitForDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
