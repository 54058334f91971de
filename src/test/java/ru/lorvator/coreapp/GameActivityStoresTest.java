/*
 * Runs bank, purchase and link checks against GameActivityYandex, GameActivityPlayphone and
 * GameActivityXsolla. Each is opened through openGame after useShopType picks the matching shop.
 * Every test begins as a returning player from the @Before method, so the bank has a profile
 * unless a test removes it. Web callbacks are called directly on the WebView's client to replace
 * the engine.
 */
package ru.lorvator.coreapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.ui.GameActivityPlayphone;
import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.GameActivityYandex;
import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game screens of the other shop types: the Yandex store through OpenIAB, Playphone's billing
 * and Xsolla's bank page.
 */
public class GameActivityStoresTest extends AppTest {

    @Before
    public void loggedIn() throws Exception {
        // returningPlayer gives each test the profile that the bank pages require.
        returningPlayer();
    }

    @Test
    public void theYandexBankReadsThePricesFromTheirTextAndAPurchaseIsUnpaid() throws Exception {
        useShopType(Configuration.ShopType.OPEN_IAB_YANDEX);
        GameActivityYandex activity = openGame(GameActivityYandex.class, START_URL);

        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        // The store's price text is shown on the button as written, for example USD 9.99 for
        // gold_1200.
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_1200')\">1200 gold: USD 9.99</button>"));
        List<String> items = new ArrayList<String>();
        // priceMicros keeps only the whole part of each price text: 0.99 ends as 0, 4.99 as 4,
        // 9.99 as 9 and 19.99 as 19.
        for (ShopItem item : ShopUtil.shopItems.getItems()) {
            items.add(item.inAppId + "@" + item.priceMicros);
        }
        assertEquals("[gold_100@0, gold_550@4, gold_1200@9, gold_2500@19]", items.toString());

        pay(webViewOf(activity), "gold_100");
        assertEquals(string(R.string.shop_try_later), messageOf(waitForDialog()));
    }

    @Test
    public void theYandexGoldBankLoadsInTheWebView() {
        GameActivityYandex activity = openGame(GameActivityYandex.class, START_URL);
        WebView webView = webViewOf(activity);

        // The gold bank link ends as the WebView's last loaded URL, so it opens inside the game
        // screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/bank/gold");
        assertEquals("http://localhost:8765/bank/gold", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void thePlayphoneBankShowsTheShopPageAndAPurchaseIsUnpaid() throws Exception {
        useShopType(Configuration.ShopType.PLAYPHONE);
        GameActivityPlayphone activity = openGame(GameActivityPlayphone.class, START_URL);

        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_2500')\">2500 gold: USD 19.99</button>"));

        // As with the other shops, an unfinished purchase ends in the shop_try_later dialog.
        pay(webViewOf(activity), "gold_2500");
        assertEquals(string(R.string.shop_try_later), messageOf(waitForDialog()));
    }

    @Test
    public void theXsollaBankOpensItsPageAndSendsTheEvent() {
        useShopType(Configuration.ShopType.XSOLLA);
        GameActivityXsolla activity = openGame(GameActivityXsolla.class, START_URL);
        // The log is cleared so that the search below sees only what the bank click logged.
        ShadowLog.clear();

        activity.findViewById(R.id.btn_game_bank).performClick();
        assertEquals("http://localhost:8765/bank/xsolla", shadowOf(webViewOf(activity)).getLastLoadedUrl());
        boolean sent = false;
        // The analytics hit is found in the log under tag GAv4 by its event text; one matching
        // line is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            sent |= item.msg.contains("ea=Bank page click");
        }
        assertTrue(sent);
    }

    @Test
    public void xsollaSendsSmsAndOtherHostsOutAndTopListsToOtherGames() {
        GameActivityXsolla activity = openGame(GameActivityXsolla.class, START_URL);
        WebView webView = webViewOf(activity);

        // An sms link returns true and leaves as an ACTION_VIEW intent with the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:+100?body=gold"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:+100?body=gold"), sms.getData());

        // A link to another host is sent out through an intent carrying that link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // A top-list link on the game host opens OtherGamesActivity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/top/igro");
        assertEquals(OtherGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void yandexAndPlayphoneSendMailLinksToOtherGamesAndKeepThePageWhenAnImageFails() {
        // Both screen types go through the same checks, each on a freshly opened screen.
        for (Class<? extends Activity> type : Arrays.asList(GameActivityYandex.class, GameActivityPlayphone.class)) {
            Activity activity = openGame(type, START_URL);
            WebView webView = webViewOf(activity);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
            idle();

            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
            assertEquals(OtherGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            failImage(activity);
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    @Test
    public void xsollaKeepsThePageWhenAnImageFailsAndReloadsNothingBeforeAPage() {
        GameActivityXsolla activity = openGame(GameActivityXsolla.class, START_URL);
        WebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing about:blank after the start page leaves the last URL at the start page, so the
        // blank page is not recorded.
        client.onPageFinished(webView, START_URL);
        client.onPageFinished(webView, "about:blank");
        idle();
        assertEquals(START_URL, GameUtil.getLastUrl());
        failImage(activity);
        assertEquals(View.VISIBLE, webView.getVisibility());

        goOffline();
        // A fresh offline screen has finished no page, so reload has nothing to load and the error
        // fragment stays.
        GameActivityXsolla offline = openGame(GameActivityXsolla.class, START_URL);
        tap(offline, R.string.nav_reload);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.fragment).getVisibility());
    }

    @Test
    public void aPlayphoneBankLinkWithoutAProfileAsksToStartTheGame() {
        GameActivityPlayphone activity = openGame(GameActivityPlayphone.class, START_URL);
        openBank(activity);
        // The profile is removed after the bank page opened, so the later bank link is refused
        // with a toast although it still returns true.
        GameUtil.setProfile(null);

        WebView webView = webViewOf(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/bank/link?item=1"));
        assertEquals(string(R.string.error_need_to_start_game_first), ShadowToast.getTextOfLatestToast());
    }
}
