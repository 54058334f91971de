/*
 * Tests GameActivity, the screen with the app's own billing helper, as a returning player. It
 * covers the bank page built from the server's products and the store's prices, and payments for
 * owned and new purchases. It also covers the user ID read from the cookie and the offline error
 * page. Purchases go from the store (store.own, store.sells) to the server's payments map. That
 * map is keyed by order ID and holds the uID the screen reported, and waitFor polls where this
 * runs asynchronously.
 */
package ru.lorvator.coreapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.ui.GameActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.shop.ShopUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plain game screen with the project's own billing helper (ShopHelper over IabHelper), and the
 * rules the shop rests on.
 */
public class GameActivityTest extends AppTest {

    @Before
    public void loggedIn() throws Exception {
        // Gives each test a profile so the bank opens.
        returningPlayer();
    }

    @Test
    public void theBankShowsTheShopPageAndAPurchaseIsUnpaid() throws Exception {
        GameActivity activity = openGame(GameActivity.class, START_URL);

        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        // The shop page is loaded with the game page at the default channel as its base URL.
        assertEquals("http://localhost:8765/game?ch=37378", page.baseUrl);
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_550')\">550 gold: USD 4.99</button>"));

        pay(webViewOf(activity), "gold_550");
        assertEquals(string(R.string.shop_try_later), messageOf(waitForDialog()));
    }

    @Test
    public void theShopListDropsWhatTheStoreLacksIsSortedByPriceAndKeepsTheBiggerOfOnePrice() {
        // gold_550 is removed from the server's products, and two items with the same store price
        // are added.
        server.products.remove("gold_550");
        server.products.put("gold_100_bonus", 120);
        server.products.put("gold_100", 100);

        openBank(openGame(GameActivity.class, START_URL));

        List<String> ids = new ArrayList<String>();
        for (ShopItem item : ShopUtil.shopItems.getItems()) {
            ids.add(item.inAppId + "=" + item.realMoney + "@" + item.priceMicros);
        }
        // gold_100 and gold_100_bonus both cost 990000 micros, so only the one with more realMoney
        // (120 over 100) stays. gold_550 is gone, and the rest rise by price: 990000, 9990000,
        // 19990000.
        assertEquals("[gold_100_bonus=120@990000, gold_1200=1200@9990000, gold_2500=2500@19990000]", ids.toString());
    }

    @Test
    public void ownedPurchasesAreConsumedAndReportedAndThePageIsRebuilt() {
        // An owned gold_1200 under order GPA.1 is found when the bank opens.
        store.own("GPA.1", "gold_1200");
        GameActivity activity = openGame(GameActivity.class, START_URL);

        openBank(activity);
        // The purchase is reported to the server and consumed. The bank page is then rebuilt with
        // the game page as its history URL, and the server holds the player's uID for the order.
        waitFor(() -> server.payments.containsKey("GPA.1"));
        assertFalse(store.owns("gold_1200"));
        final WebView webView = webViewOf(activity);
        waitFor(() -> "http://localhost:8765/game?ch=37378".equals(shadowOf(webView).getLastLoadDataWithBaseURL().historyUrl));
        assertEquals(GameUtil.getProfile().uID, server.payments.get("GPA.1"));
    }

    @Test
    public void aPaymentTheServerRefusesIsReported() {
        // With an entry already present for GPA.2, the server refuses the payment, and the screen
        // shows error_def_text.
        server.payments.put("GPA.2", "1");
        store.own("GPA.2", "gold_2500");
        GameActivity activity = openGame(GameActivity.class, START_URL);

        openBank(activity);
        assertEquals(string(R.string.error_def_text), messageOf(waitForDialog()));
    }

    @Test
    public void theUserIdIsTheCookiesValue() {
        GameUtil.setProfile(null);
        GameActivity activity = openGame(GameActivity.class, START_URL);
        WebView webView = webViewOf(activity);
        // The two cookies are set separately; user_id=4242 is picked out of the cookie string even
        // though lang comes first.
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "lang=en");
        CookieManager.getInstance().setCookie(GameUtil.getGameUrl(), "user_id=4242");

        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        assertEquals("4242", PreferenceHelper.getProfile().uID);
    }

    @Test
    public void aBankLinkIsPostedWithThePricesAndShown() {
        GameActivity activity = openGame(GameActivity.class, START_URL);
        openBank(activity);
        final WebView webView = webViewOf(activity);

        // A bank link returns true and is fetched by the screen. The page that comes back contains
        // the link's path and is shown together with the pay buttons.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/bank/link?item=1"));
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<p>/bank/link?item=1</p>"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Android.pay('gold_100')"));

        // A top-list link opens OtherGamesActivity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/top/mob");
        assertEquals("ru.lorvator.coreapp.ui.OtherGamesActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheReloadButtonAndTheRetryKeepTheErrorPage() {
        goOffline();
        GameActivity activity = openGame(GameActivity.class, START_URL);
        // Offline, the error fragment is already up when the screen opens.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());

        // Neither reload nor retry can load anything offline, so the error fragment stays and the
        // WebView stays hidden.
        tap(activity, R.string.nav_reload);
        activity.findViewById(R.id.repeat_text).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());
        assertEquals(View.GONE, webViewOf(activity).getVisibility());
    }

    @Test
    public void aPurchaseTheStoreCannotConsumeIsReportedAndItsDialogCloses() throws Exception {
        // store.sells lets pay start the store's purchase activity for a result.
        store.sells = true;
        GameActivity activity = openGame(GameActivity.class, START_URL);
        openBank(activity);
        pay(webViewOf(activity), "gold_550");

        // The result carries purchase data for order GPA.5, which the store cannot consume. This
        // is reported as error_def_text.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.5\",\"productId\":\"gold_550\",\"purchaseToken\":\"token-GPA.5\"}"));
        assertEquals(string(R.string.error_def_text), messageOf(waitForDialog()));
        // No progress dialog may be left showing after the failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aReturningPlayersPageIsShownOnceItFinishes() {
        GameActivity activity = openGame(GameActivity.class, START_URL);
        WebView webView = webViewOf(activity);

        // A returning player's page becomes visible once it finishes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
