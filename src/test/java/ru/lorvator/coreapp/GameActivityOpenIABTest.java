/*
 * Drives GameActivityOpenIAB under Robolectric. Each test builds the screen through open with a
 * URL extra, then plays the WebView engine's part by calling the installed WebViewClient's
 * callbacks directly, and reads back what the screen loaded or showed. The controller, activity
 * and webView fields always refer to the screen that open built last. A test that opens twice must
 * keep its own reference to the first screen. Inherited helpers and the server and store fields
 * set up the player, the game server's answers and the in-app store before the screen opens.
 */
package ru.lorvator.coreapp;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameActivityOpenIABTest extends AppTest {

    private ActivityController<GameActivityOpenIAB> controller;
    private GameActivityOpenIAB activity;
    private WebView webView;

    /**
     * Puts the URL in the GameUtil.PARAM_URL extra and runs the activity through setup, so
     * onCreate, onStart and onResume have run and the first page load has been issued before any
     * assert.
     */
    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivityOpenIAB.class).putExtra(GameUtil.PARAM_URL, url);
        controller = Robolectric.buildActivity(GameActivityOpenIAB.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.web_view);
    }

    /**
     * The client the activity set on its WebView; calling its methods replaces the callbacks a
     * real engine would make.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** Plays the engine: the page loads and finishes. */
    private void finishPage(String url) {
        // idle follows the callback so that work the callback posted runs before the test asserts
        // on it.
        client().onPageFinished(webView, url);
        idle();
    }

    @Test
    public void theFirstPageMakesTheProfileFromTheCookieAndSendsThePushToken() throws Exception {
        // The first load carries the X-Game-Client header with the HOME client value from the
        // configuration.
        open(START_URL);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Game-Client", "android-home"), shadowOf(webView).getLastAdditionalHttpHeaders());

        // startPlaying returns the user ID the game cookie carries; only finishing the start page
        // turns that cookie into the saved profile and shows the WebView.
        String user = startPlaying();
        finishPage(START_URL);

        assertEquals(user, PreferenceHelper.getProfile().uID);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The push token goes to the server asynchronously, so the test polls until the server
        // holds this user's token.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.pushTokens.get(user)));
    }

    @Test
    public void theClearFlagClearsTheCookiesAndLoadsTheStartPage() throws Exception {
        startPlaying();
        // With the clear flag set, opening any URL drops the game cookies, resets the flag and
        // loads the start URL instead of the requested one.
        PreferenceHelper.setNeedClear(true);
        open("http://localhost:8765/profile");

        assertNull(CookieManager.getInstance().getCookie(GameUtil.getGameUrl()));
        assertFalse(PreferenceHelper.getNeedClear());
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theNavigationButtonsWordsLoadTheirPages() throws Exception {
        PreferenceHelper.setNeedClear(false);
        logIn();
        open(START_URL);

        // tap finds each navigation button by its label. Home loads the game page with the default
        // channel 37378 as ch, and profile loads the profile page. Reload keeps the current URL
        // and shows the swipe spinner, and menu starts MainActivity.
        tap(activity, R.string.nav_home);
        assertEquals("http://localhost:8765/game?ch=37378", shadowOf(webView).getLastLoadedUrl());
        tap(activity, R.string.nav_profile);
        assertEquals("http://localhost:8765/profile", shadowOf(webView).getLastLoadedUrl());
        tap(activity, R.string.nav_reload);
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe)).isRefreshing());
        assertEquals("http://localhost:8765/profile", shadowOf(webView).getLastLoadedUrl());
        tap(activity, R.string.nav_menu);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGameMenuSettingHidesTheNavigationPanel() {
        // Turning GAME_MENU off hides the whole navigation panel.
        PreferenceHelper.savePrefer(PreferenceHelper.GAME_MENU, false);
        open(START_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.navigate_panel).getVisibility());
    }

    @Test
    public void theBankShowsTheServersShopPageWithTheStoresPricesAndAPurchaseIsUnpaid() throws Exception {
        // A returning player has a profile, which the bank needs before it builds its page.
        returningPlayer();
        open(START_URL);

        // The bank HTML is loaded over the game page as base URL and lists pay buttons with the
        // store's prices; gold_6000 does not appear among them.
        ShadowWebView.LoadDataWithBaseURL page = openBank(activity);
        assertEquals("http://localhost:8765/game?ch=37378", page.baseUrl);
        assertTrue(page.data.contains("<button onclick=\"Android.pay('gold_100')\">100 gold: USD 0.99</button>"));
        assertTrue(page.data.contains("Android.pay('gold_2500')"));
        assertFalse(page.data.contains("gold_6000"));

        // The purchase does not complete here, so the screen answers with the shop_try_later
        // dialog.
        pay(webView, "gold_550");
        assertEquals(string(R.string.shop_try_later), messageOf(waitForDialog()));
    }

    @Test
    public void theBankNeedsAProfile() {
        open(START_URL);
        activity.findViewById(R.id.btn_game_bank).performClick();
        assertEquals(string(R.string.error_need_to_start_game_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageWhoseRetryReloadsTheLastUrl() throws Exception {
        PreferenceHelper.setNeedClear(false);
        logIn();
        open(START_URL);
        // Finishing the profile page makes it the last URL, which the retry button reloads later.
        finishPage("http://localhost:8765/profile");
        // A failed image alone leaves the WebView visible.
        failImage(activity);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A main-frame error hides the WebView and shows the error fragment with the connection
        // message. Retry then reloads the last finished page, not the failing game URL.
        client().onReceivedError(webView, -2, "offline", "http://localhost:8765/game");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        TextView retry = (TextView) activity.findViewById(R.id.repeat_text);
        assertEquals(string(R.string.error_connection), ((TextView) activity.findViewById(R.id.text)).getText().toString());

        retry.performClick();
        assertEquals("http://localhost:8765/profile", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageThatDoesNotFinishIn20SecondsShowsTheErrorPageUnlessTheScreenIsGone() {
        PreferenceHelper.setNeedClear(false);
        open("http://localhost:8765/profile");
        // The first screen is kept and then destroyed while its page is still unfinished; its
        // timeout must not show the error page on it.
        GameActivityOpenIAB left = activity;
        controller.pause().stop().destroy();
        open(START_URL);

        // Waits long enough for the second screen's page timeout to pass; after it, the last URL
        // reads the start URL and the WebView is hidden.
        waitFor(() -> activity.findViewById(R.id.fragment).getVisibility() == View.VISIBLE, 25);
        assertEquals(START_URL, GameUtil.getLastUrl());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, left.findViewById(R.id.fragment).getVisibility());
    }

    @Test
    public void offlineTheReloadButtonKeepsTheErrorPage() {
        PreferenceHelper.setNeedClear(false);
        // Going offline before the screen opens means reload finds no network and leaves the error
        // fragment in place.
        goOffline();
        open(START_URL);

        tap(activity, R.string.nav_reload);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());
    }

    /** The engine's answer to whether the history reaches that many steps. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // Adds the steps to the current index and checks the result falls inside the list;
            // with the current entry at 3 of 4, -2 gives 1 and is allowed, -4 gives -1 and is
            // refused.
            WebBackForwardList history = copyBackForwardList();
            int index = history.getCurrentIndex() + steps;
            return index >= 0 && index < history.getSize();
        }
    }

    @Test
    @Config(shadows = HistoryWebView.class)
    public void backStepsToTheLastHttpPageElseToTheMenu() {
        open(START_URL);
        // Builds a history that ends with a game page, preceded by a non-http blank page and a
        // profile page.
        shadowOf(webView).pushEntryToHistory("http://localhost:8765/profile");
        shadowOf(webView).pushEntryToHistory("about:blank");
        shadowOf(webView).pushEntryToHistory("http://localhost:8765/game");

        // Back skips the blank entry and lands on the profile page, and starts no other activity.
        activity.onBackPressed();
        assertEquals("http://localhost:8765/profile", webView.getUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After going two steps further back, no earlier http page remains, so back starts
        // MainActivity instead of moving in the history.
        webView.goBackOrForward(-2);
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theImageMenuCopiesTheBbCodeOrTheLink() {
        open(START_URL);
        String image = "http://localhost:8765/images/castle.png";
        // A hit test on an image makes the context menu offer two copy items.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, webView, null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // Item 1 copies a BB code holding only the image's path, [img=/images/castle.png], while
        // item 2 copies the full image link.
        assertEquals(string(R.string.btn_menu_bb_code), menu.findItem(1).getTitle().toString());
        menu.performIdentifierAction(1, 0);
        assertEquals("[img=/images/castle.png]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performIdentifierAction(2, 0);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linksOpenOtherGamesDropTheProfileOnExitAndApplyTheirAnchor() throws Exception {
        PreferenceHelper.setNeedClear(false);
        logIn();
        open(START_URL);

        // A link to another host returns true and opens OtherGamesActivity with the more-games
        // URL, not the link itself; a mail link is handled the same way.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://example.org/game"));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherGamesActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(GameUtil.getMoreGamesUrl(), other.getStringExtra(GameUtil.PARAM_URL));
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:support@example.org"));
        assertEquals(OtherGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A game link with an anchor loads without the anchor. Once that page finishes, a
        // javascript URL sets window.location.hash to #post5 to jump to it.
        client().shouldOverrideUrlLoading(webView, "http://localhost:8765/forum#post5");
        assertEquals("http://localhost:8765/forum", shadowOf(webView).getLastLoadedUrl());
        finishPage("http://localhost:8765/forum");
        assertEquals("javascript:function jump() {window.location.hash = '#post5'} jump(); void(0);", shadowOf(webView).getLastLoadedUrl());

        // The exit link drops the saved profile.
        client().shouldOverrideUrlLoading(webView, "http://localhost:8765/exit");
        assertNull(PreferenceHelper.getProfile());
    }

    @Test
    public void ownedPurchasesTheServerAcceptsAreConsumedAndRefusedOnesStayOwned() throws Exception {
        returningPlayer();
        // GPA.9 already has an entry in the server's payments, and that purchase stays owned.
        // GPA.8 is recorded with the player's uID and consumed.
        server.payments.put("GPA.9", "1");
        store.own("GPA.8", "gold_550");
        store.own("GPA.9", "gold_1200");
        open(START_URL);

        openBank(activity);
        waitFor(() -> !store.owns("gold_550"));
        assertEquals(GameUtil.getProfile().uID, server.payments.get("GPA.8"));
        assertTrue(store.owns("gold_1200"));
        // Both outcomes are reported, the consumed one with byu_consume and the refused one with
        // go_to_support.
        waitFor(() -> ShadowToast.showedToast(string(R.string.byu_consume)) && ShadowToast.showedToast(string(R.string.go_to_support)));
    }
}
