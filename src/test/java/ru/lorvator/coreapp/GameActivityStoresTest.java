package ru.lorvator.coreapp;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.ui.GameActivityPlayphone;
import ru.lorvator.coreapp.ui.GameActivityXsolla;
import ru.lorvator.coreapp.ui.GameActivityYandex;
import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.coreapp.util.Configuration;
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
        returningPlayer();
    }

    @Test
    public void theYandexBankReadsThePricesFromTheirTextAndAPurchaseIsUnpaid() throws Exception {
        useShopType(Configuration.ShopType.OPEN_IAB_YANDEX);
        GameActivityYandex activity = openGame(GameActivityYandex.class, START_URL);

        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_1200')\">1200 gold: USD 9.99</button>"));
        List<String> items = new ArrayList<String>();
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

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/bank/gold");
        assertEquals("http://localhost:8765/bank/gold", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void thePlayphoneBankShowsTheShopPageAndAPurchaseIsUnpaid() throws Exception {
        useShopType(Configuration.ShopType.PLAYPHONE);
        GameActivityPlayphone activity = openGame(GameActivityPlayphone.class, START_URL);

        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_2500')\">2500 gold: USD 19.99</button>"));

        pay(webViewOf(activity), "gold_2500");
        assertEquals(string(R.string.shop_try_later), messageOf(waitForDialog()));
    }

    @Test
    public void theXsollaBankOpensItsPageAndSendsTheEvent() {
        useShopType(Configuration.ShopType.XSOLLA);
        GameActivityXsolla activity = openGame(GameActivityXsolla.class, START_URL);
        ShadowLog.clear();

        activity.findViewById(R.id.btn_game_bank).performClick();
        assertEquals("http://localhost:8765/bank/xsolla", shadowOf(webViewOf(activity)).getLastLoadedUrl());
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            sent |= item.msg.contains("ea=Bank page click");
        }
        assertTrue(sent);
    }

    @Test
    public void xsollaSendsSmsAndOtherHostsOutAndTopListsToOtherGames() {
        GameActivityXsolla activity = openGame(GameActivityXsolla.class, START_URL);
        WebView webView = webViewOf(activity);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sms:+100?body=gold"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:+100?body=gold"), sms.getData());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/top/igro");
        assertEquals(OtherGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
