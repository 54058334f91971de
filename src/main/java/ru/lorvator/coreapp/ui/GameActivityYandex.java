/*
 * Shows the game website in a WebView with a bottom navigation panel, pull-to-refresh, a wait
 * dialog and an error screen, and feeds the in-app shop into the site's bank page. onResume picks
 * a URL, and loadUrl routes it: bank addresses go to doBankLoad, which starts YandexShopHelper and
 * renders the HTML that the server returns for a POST of the item prices. Other addresses load
 * directly, and each load arms a 20 s Timeout. MyWebViewClient sends every link click back through
 * loadUrl, and onPageFinished cancels the timeout, reads the user_id cookie into the shared
 * GameUtil profile, records the last URL and reveals the page after 1.5 s. Page scripts start
 * purchases through the "Android" JavaScript bridge, and onActivityResult sets a flag so that the
 * next onResume skips its reload.
 */
package ru.lorvator.coreapp.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.YandexShopHelper;
import ru.lorvator.coreapp.util.shop.ShopUtil;

/**
 * Implements OnRefreshListener so that the swipe gesture and the reload button both end in
 * onRefresh.
 */
public class GameActivityYandex extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;

    private SwipeRefreshLayout swipe;
    private ProgressDialog progressDialog;
    /**
     * Always this activity, set in onCreate; the anonymous listeners and shop callbacks use it for
     * views and dialogs.
     */
    private Activity activity;

    /**
     * Watchdog for the current load; startTimeout replaces it on each load, so only the newest one
     * can fire.
     */
    private Timeout timeout;
    /**
     * Null until the first bank page load; pay() and onActivityResult only work with the shop
     * after doBankLoad has created it.
     */
    private YandexShopHelper shopHelper;

    /**
     * True while the error screen is up; loadUrl clears it and hides the error container, and
     * onPageFinished skips cookie and profile handling while it is set.
     */
    private boolean is_error = false;
    /**
     * One-shot flag: set when a result returns from the purchase flow, so the onResume that
     * follows consumes it instead of reloading the page.
     */
    private boolean shopHelperResult = false;
    /**
     * Found again by each showNavigatePanel call; the keyboard listener in onCreate reads it.
     */
    private LinearLayout navigate_panel;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        AppApplication.sendActivityHit(this);

        activity = this;

        webView = (WebView) findViewById(R.id.web_view);
        // Hidden until onPageFinished reveals it 1.5 s after the first good load; the wait dialog
        // or the error screen shows in the meantime.
        webView.setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 16 * 1024 * 1024 = 16,777,216 bytes of application cache.
        settings.setAppCacheMaxSize(16 * 1024 * 1024);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getPath());
        settings.setJavaScriptEnabled(true);
        // Page scripts reach JSInterface as window.Android, for example Android.pay(sku).
        webView.addJavascriptInterface(new JSInterface(), "Android");

        webView.setWebViewClient(new MyWebViewClient());

        // Long presses on the WebView open the image menu built in onCreateContextMenu.
        registerForContextMenu(webView);

        // Each toolbar button is null-checked, so a layout without it still works.
        ImageView btn_game_home = (ImageView) findViewById(R.id.btn_game_home);
        if (btn_game_home != null) {
            btn_game_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.haveNetworkConnection(GameActivityYandex.this)) {
                        loadUrl(GameUtil.getGameUrl());
                    } else {
                        Toast.makeText(GameActivityYandex.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        ImageView btn_game_profile = (ImageView) findViewById(R.id.btn_game_profile);
        if (btn_game_profile != null) {
            btn_game_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.haveNetworkConnection(GameActivityYandex.this)) {
                        loadUrl(GameUtil.getProfileUrl());
                    } else {
                        Toast.makeText(GameActivityYandex.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        ImageView btn_game_bank = (ImageView) findViewById(R.id.btn_game_bank);
        if (btn_game_bank != null) {
            btn_game_bank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bank needs a profile rather than a network check, because
                    // loadShopPageContent sends the profile's cookies with its POST.
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivityYandex.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                    } else {
                        loadUrl(GameUtil.getBankUrl());
                    }
                }
            });
        }

        ImageView btn_game_menu = (ImageView) findViewById(R.id.btn_game_menu);
        if (btn_game_menu != null) {
            btn_game_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GameActivityYandex.this, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity and closes the activities
                    // above it in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                }
            });
        }

        ImageView btn_game_reload = (ImageView) findViewById(R.id.btn_game_reload);
        if (btn_game_reload != null) {
            btn_game_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through onRefresh, so the swipe spinner shows for button reloads too.
                    onRefresh();
                }
            });
        }

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        if (swipe != null) {
            swipe.setOnRefreshListener(this);
            // Hidden together with the WebView until a page has finished loading.
            swipe.setVisibility(View.GONE);
        }

        // Also assigns navigate_panel, which the layout listener below needs before its first run.
        showNavigatePanel();

        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Soft-keyboard test: if the window is taller than the content by more than a
                // quarter, the keyboard is taken as open. Example: root 1920 px, content 1100 px
                // gives 820 > 480, so the panel hides.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int heightQuarter = rootView.getRootView().getHeight() / 4;
                // With GAME_MENU off, the panel keeps the GONE state from showNavigatePanel and
                // the listener changes nothing.
                if (PreferenceHelper.getBoolean("GAME_MENU")) {
                    if (heightDiff > heightQuarter) {
                        navigate_panel.setVisibility(View.GONE);
                    } else {
                        navigate_panel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        WebView.HitTestResult result = webView.getHitTestResult();
        // The menu only appears for images and linked images; long presses elsewhere add no items.
        if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            final String extra = result.getExtra();
            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1: //copy as BB code
                            if (extra.contains("/images/")) {
                                String bb = "[img=" + extra.substring(extra.indexOf("/images/"), extra.length()) + "]";
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", bb);
                                clipboard.setPrimaryClip(clip);
                            }
                            break;
                        case 2: //copy link
                            // Copies the full image address as given by the hit test.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", extra);
                            clipboard.setPrimaryClip(clip);
                            break;
                    }
                    // Returns true for either item, so no further handling of the click happens.
                    return true;
                }
            };

            menu.setHeaderIcon(R.drawable.app_icon);
            menu.setHeaderTitle(extra);
            menu.add(0, 1, 0, R.string.btn_menu_bb_code).setOnMenuItemClickListener(handler);
            menu.add(0, 2, 0, R.string.btn_menu_link).setOnMenuItemClickListener(handler);
        }
    }

    private void showWaitFragment() {
        // Cancels any dialog already shown, so a repeated call leaves only one on screen.
        hideWaitFragment();

        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void hideWaitFragment() {
        // The field is not cleared, so a later call just cancels the same dialog again.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private void startTimeout() {
        // Stops the previous watchdog first; otherwise an older load's timer could raise the error
        // screen over a newer page.
        stopTimeout();
        timeout = new Timeout();
        timeout.future = ThreadUtil.executeInBG(timeout, 20000);
    }

    private void stopTimeout() {
        if (timeout != null) {
            timeout.stop();
        }
    }

    private void showErrorFragment(int textId, int repeatTextId, int repeatTextColor, View.OnClickListener onClickListener) {
        ErrorFragment fragment = new ErrorFragment();
        fragment.setText(textId);
        fragment.setRepeatText(repeatTextId);
        fragment.setRepeatTextColor(repeatTextColor);
        fragment.setRepeatOnClickListener(onClickListener);
        // commitAllowingStateLoss lets the error screen be committed even after the activity state
        // was saved, e.g. when the timeout fires in the background, where a plain commit throws
        // IllegalStateException.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, fragment)
                .commitAllowingStateLoss();
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    private void showErrorFragmentWithRefresh() {
        // Set first so that the next loadUrl or onPageFinished knows the error screen is up.
        is_error = true;
        hideWaitFragment();
        getProgressBar().setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        swipe.setVisibility(View.GONE);
        // The retry link reloads the last recorded URL through reloadActivity.
        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the whole reload, panel and badge step once after a shop result, so the bank page
        // shown before the purchase is kept.
        if (shopHelperResult) {
            shopHelperResult = false;
        } else {
            if (GameUtil.haveNetworkConnection(GameActivityYandex.this)) {
                // URL precedence: the last recorded URL, then the intent's PARAM_URL extra, then
                // whatever the WebView already shows.
                String url = GameUtil.getLastUrl();
                if (url == null) {
                    url = getIntent().getStringExtra(GameUtil.PARAM_URL);
                }
                if (url == null) {
                    url = webView.getUrl();
                }
                if (GameUtil.getProfile() == null && url != null && (!url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl()))) {
                    webView.clearView();
                    webView.clearCache(false);
                    webView.setVisibility(View.GONE);
                    showWaitFragment();
                }
                // Loads only when the target differs from the current page, so returning to the
                // activity on the same page does not reload it.
                if (url != null && !url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())) {
                    loadUrl(url);
                }
            } else {
                showErrorFragmentWithRefresh();
            }
            showNavigatePanel();
            // Runs on each normal resume, whether or not a page load was started.
            GameUtil.clearBadges(this);
        }
    }

    private void showNavigatePanel() {
        // Visibility comes from the GAME_MENU preference each time, so a changed setting shows on
        // the next resume.
        navigate_panel = (LinearLayout) findViewById(R.id.navigate_panel);
        if (navigate_panel != null) {
            navigate_panel.setVisibility((PreferenceHelper.getBoolean("GAME_MENU"))?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Retry from the error screen: it loads the last URL straight into the WebView, skipping
     * loadUrl's bank routing. The error container stays until onPageFinished hides it after 1.5 s.
     */
    private void reloadActivity() {
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (GameUtil.haveNetworkConnection(GameActivityYandex.this)) {
            showWaitFragment();
            String url = GameUtil.getLastUrl();
            webView.loadUrl(url, GameUtil.headers);
        } else {
            showErrorFragmentWithRefresh();
        }
        // Armed in both branches, including the offline one.
        startTimeout();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A recorded last URL wins; the new intent's extra is read only when none is recorded.
        String url = GameUtil.getLastUrl();

        Bundle bundle = intent.getExtras();
        if (bundle != null && url == null) {
            url = bundle.getString(GameUtil.PARAM_URL);
        }

        if (url != null) {
            // Stored in the current intent so the onResume that follows onNewIntent finds it.
            getIntent().putExtra(GameUtil.PARAM_URL, url);
        }

        if (url != null) {
            GameUtil.updateLastUrl(url);
        }

    }

    @Override
    public void onBackPressed() {
        // Walks back from the entry before the current one to the first whose URL starts with
        // "http", skipping entries such as about: pages. Example: history [A, B, about:blank, C]
        // at index 3 skips index 2 and goes back 2 steps to B.
        if (webView.canGoBack()) {
            WebBackForwardList history = webView.copyBackForwardList();
            int current = history.getCurrentIndex();
            int i = current - 1;
            // canGoBackOrForward fails once the offset passes the start of the history, which ends
            // the walk.
            while (webView.canGoBackOrForward(i - current)) {
                WebHistoryItem item = history.getItemAtIndex(i);
                if (item.getUrl().startsWith("http")) {
                    webView.goBackOrForward(i - current);
                    return;
                }
                i--;
            }
            // No web entry was found, so the history is dropped and back leaves for MainActivity.
            webView.clearHistory();
        }
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward; this activity is not finished
        // and keeps its WebView state.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    private ProgressBar getProgressBar() {
        // Looked up again on each call, not cached.
        return (ProgressBar) findViewById(R.id.title_progress);
    }

    @Override
    public void onRefresh() {
        swipe.setRefreshing(true);
        ReLoadWebView();
    }

    private void ReLoadWebView() {
        // Before any page has loaded there is nothing to reload: only the spinner stops.
        if (webView.getUrl() == null) {
            swipe.setRefreshing(false);
        } else {
            // Goes through loadUrl, so a bank page is rebuilt by doBankLoad and the watchdog is
            // re-armed.
            loadUrl(webView.getUrl());
        }
    }

    private void loadUrl(String url) {
        if (is_error) {
            is_error = false;
            // Hides the error container left by showErrorFragmentWithRefresh before the new load
            // starts.
            activity.findViewById(R.id.fragment).setVisibility(View.GONE);
        }

        // "about:blank" is not loaded; it only stops the progress indicators, and arms no
        // timeout.
        if (url.equals("about:blank")) {
            getProgressBar().setVisibility(View.GONE);
            swipe.setRefreshing(false);
            return;
        } else if (url.startsWith(GameUtil.getBankGoldUrl())) {
            webView.loadUrl(url, GameUtil.headers);
        } else if (url.startsWith(GameUtil.getBankUrl())) {
            doBankLoad();
        } else {
            webView.loadUrl(url, GameUtil.headers);
        }

        // Every load, including the bank case, re-arms the 20 s watchdog. onPageFinished cancels
        // it.
        startTimeout();
    }

    /**
     * Creates a new helper and dialog on each call and passes the dialog to the helper. After
     * init, the prices are posted on a background thread and the returned HTML is rendered against
     * the game URL, so its relative links resolve on the game site. The dialog closes 1.5 s after
     * rendering, or at once with an alert when the POST gives nothing or the helper reports an
     * error.
     */
    private void doBankLoad() {
        shopHelper = new YandexShopHelper(this);
        progressDialog = ProgressDialogHelper.getDialog(activity, getResources().getString(R.string.shop_init));
        shopHelper.init(new YandexShopHelper.OnInitComplete() {
            @Override
            public void onComplete() {
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                        if (shopPageContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                        }
                                    }, 1500);
                                }
                            });
                        } else {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    progressDialog.cancel();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError() {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                        progressDialog.cancel();
                    }
                });
            }
        }, new YandexShopHelper.OnPaymentComplete() {
            // After a payment the bank page is fetched again so it shows updated data; unlike the
            // init path, the game URL is also passed as the history URL.
            @Override
            public void onComplete() {
                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                        if (shopPageContent != null) {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", GameUtil.getGameUrl());
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                        }
                                    }, 1500);
                                }
                            });
                        } else {
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    progressDialog.cancel();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError() {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                        progressDialog.cancel();
                    }
                });
            }
        }, progressDialog);
    }

    /**
     * Builds {"currency": first item's currency, "prices": {inAppId: {"price": price, "gold":
     * realMoney}}} and posts it as form field data= with the profile cookies and the configured
     * client cookie. Example: one item "g100" gives
     * data={"currency":…,"prices":{"g100":{"price":…,"gold":…}}}. Needs a non-empty item list and
     * a profile; every caller runs it off the UI thread.
     */
    private String loadShopPageContent(String url, List<ShopItem> items) {
        try {
            JSONObject data = new JSONObject();
            data.put("currency", items.get(0).currency);
            JSONObject prices = new JSONObject();
            for (ShopItem item : items) {
                JSONObject json = new JSONObject();
                json.put("price", item.price);
                json.put("gold", item.realMoney);
                prices.put(item.inAppId, json);
            }
            data.put("prices", prices);

            // A null url means the default bank page; link clicks pass their own bank address
            // instead.
            if (url == null) {
                url = GameUtil.getBankUrl();
            }
            HttpUtil.Header[] headers = {
                    new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies),
                    new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"))
            };
            HttpUtil.PostResult result = HttpUtil.doPost(url, "data=" + data.toString(), headers);
            // The response body is the HTML the callers render; null is returned only when
            // building the JSON fails.
            return result.getResponse();
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only acts once doBankLoad has made a helper; the flag is set before delegating so the
        // next onResume keeps the current page.
        if (shopHelper != null) {
            shopHelperResult = true;
            // Results the helper does not claim go to the default handling.
            if (!shopHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    class JSInterface {
        @JavascriptInterface
        public void pay(String sku) {
            // Before any bank load there is no helper, so the user is told the shop is not
            // initialised.
            if (shopHelper != null) {
                shopHelper.purchase(GameActivityYandex.this, sku);
            } else {
                AlertUtility.showAlertDialog(activity, getString(R.string.attention), getString(R.string.not_initialize_shop));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (shopHelper != null) {
            shopHelper.destroy();
        }
        // Stops the watchdog so it cannot touch the views after the activity is gone.
        stopTimeout();
        super.onDestroy();
    }

    /**
     * Watchdog armed by startTimeout; it runs on a background thread 20 s later. The active flag
     * matters because future.cancel(false) does not interrupt a run that has already started. The
     * UI step therefore checks it again before doing anything. The current address is saved as the
     * last URL so that the retry button (reloadActivity) reloads that page.
     */
    public class Timeout implements Runnable {
        private ScheduledFuture future;
        /**
         * Volatile because stop() writes it on the UI thread while run() reads it on the
         * background thread.
         */
        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!active) {
                            return;
                        }
                        String url = webView.getUrl();
                        // Recorded first, because retry reloads whatever address was last
                        // recorded.
                        GameUtil.updateLastUrl(url);
                        // about:blank is not loaded here; it only stops the progress bar and swipe
                        // spinner.
                        loadUrl("about:blank");
                        webView.stopLoading();
                        // Sets is_error, so a late onPageFinished for the aborted load only
                        // records the URL and leaves the page hidden.
                        showErrorFragmentWithRefresh();
                    }
                });
            }
        }

        public void stop() {
            active = false;
            future.cancel(false);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url != null) {
                if (!url.startsWith(GameUtil.getBankGoldUrl()) && url.startsWith(GameUtil.getBankUrl())) {
                    // Plain substring tests: any bank address containing "link" or "act" anywhere,
                    // e.g. "...?action=buy", is posted with the prices and rendered. Other bank
                    // addresses reload the shop through doBankLoad. Neither path arms the timeout.
                    if (url.contains("link") || url.contains("act")) {
                        if (GameUtil.getProfile() == null) {
                            Toast.makeText(GameActivityYandex.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        ThreadUtil.executeInBG(new Runnable() {
                            @Override
                            public void run() {
                                final String shopPageContent = loadShopPageContent(url, ShopUtil.shopItems.items);
                                ThreadUtil.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (shopPageContent != null) {
                                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                        } else {
                                            AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                        }
                                    }
                                });
                            }
                        });
                        return true;
                    } else {
                        doBankLoad();
                    }
                    return true;
                }

                Uri uri = Uri.parse(url);

                // Links to any other host, or to none (mail or phone links), open
                // OtherGamesActivity with the more-games URL, not the clicked address.
                if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(GameUtil.getGameDomain())) {
                    Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                    intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityYandex.class.getSimpleName());
                    startActivity(intent);
                    return true;
                }

                if (url.startsWith(GameUtil.getExitUrl())) {
                    // Logging out clears the saved profile; the exit page itself still loads
                    // below.
                    PreferenceHelper.saveProfile(null);
                }
            }

            loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown for each page start; the delayed step in onPageFinished hides it again.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cancelled first so the watchdog cannot show the error screen over a page that did
            // load.
            stopTimeout();

            if (!is_error) {
                String uID = null;
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(GameUtil.getGameUrl());

                if (cookies != null) {
                    // Takes the first cookie whose text contains "user_id" and keeps what follows
                    // its first "=". Example: "a=1; user_id=42; b=2" gives uID "42".
                    for (String cookie : cookies.split(";")) {
                        cookie = cookie.trim();
                        if (cookie.contains("user_id")) {
                            int idx = cookie.indexOf('=');
                            uID = cookie.substring(idx + 1, cookie.length());
                            break;
                        }
                    }

                    GameUtil.Profile profile;
                    if (TextUtils.isEmpty(uID)) {
                        // No user_id cookie means the session is logged out, so the in-memory
                        // profile is dropped.
                        GameUtil.setProfile(null);
                    } else {
                        profile = GameUtil.getProfile();
                        // A new profile replaces the old one when there is none, when needToUpdate
                        // says it is stale, or when the user id changed.
                        if (profile == null || profile.needToUpdate() || !uID.equals(profile.uID)) {
                            profile = new GameUtil.Profile();
                            profile.uID = uID;
                            GameUtil.setProfile(profile);
                        }
                        // Cookies are captured once per profile; later cookie changes for the same
                        // profile are not copied in.
                        if (profile.cookies == null) {
                            profile.cookies = cookies;
                        }
                        profile.lastUpdateTime = System.currentTimeMillis();
                        // When needToUpdateToken allows it, the timestamp is set at once and the
                        // push registration is sent on a background thread.
                        if (profile.needToUpdateToken()) {
                            profile.lastUpdatePushToken = System.currentTimeMillis();
                            ThreadUtil.executeInBG(new Runnable() {
                                @Override
                                public void run() {
                                    FCMUtil.sendRegistrationToServer();
                                }
                            });
                        }
                    }
                }

                GameUtil.updateLastUrl(url);
                // Persists the profile, including null after a logout, so it survives restarts.
                PreferenceHelper.saveProfile(GameUtil.getProfile());

                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Delayed 1.5 s so the page shows only after it has had time to render,
                        // replacing the error container.
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);
            } else {
                // After an error only the URL is recorded, so retry can reload it; the page stays
                // hidden.
                GameUtil.updateLastUrl(url);
            }

            ThreadUtil.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs in both branches: 1.5 s later the wait dialog, progress bar and refresh
                    // spinner all stop.
                    hideWaitFragment();
                    getProgressBar().setVisibility(View.GONE);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
            }, 1500);
        }

        /**
         * Overload for API 23 and later, called for every failed request. The deprecated one below
         * covers older versions. Both show the error screen, this one only when the page itself
         * failed, not one of its images or scripts.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showErrorFragmentWithRefresh();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Old-API path: every reported error raises the error screen, whichever resource
            // failed.
            showErrorFragmentWithRefresh();
        }
    }
}
