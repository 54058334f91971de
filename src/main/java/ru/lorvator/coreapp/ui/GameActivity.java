/*
 * Shows the game site in a WebView with pull-to-refresh, a bottom navigation bar and an error
 * fragment for failed loads. Navigation goes through loadUrl, which sends bank URLs to doBankLoad:
 * that starts a ShopHelper, posts the item prices to the bank URL and renders the HTML it returns.
 * Page scripts call Android.pay to buy. MyWebViewClient takes over every link, reads the user_id
 * cookie after each page to build and save the profile, and records the last URL. The is_error
 * flag decides whether a finished page is revealed.
 */
package ru.lorvator.coreapp.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ShopHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil;

public class GameActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same object as this, kept so that listeners and callbacks can reach the activity's views
     * and use it as a dialog context.
     */
    private Activity activity;
    private WebView webView;
    /**
     * Set by each doBankLoad and null before the first one; JSInterface.pay, onActivityResult and
     * onDestroy all check it.
     */
    private ShopHelper shopHelper;
    /**
     * Shared by the wait dialog and the shop dialog; only the one assigned last is cancelled by
     * onPageFinished or the shop callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * True from a load error until the next loadUrl or reloadActivity; while it is set,
     * onPageFinished only records the URL and keeps the page hidden.
     */
    private boolean is_error = false;
    private SwipeRefreshLayout swipe;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        activity = GameActivity.this;

        webView = (WebView) findViewById(R.id.web_view);
        // The web view stays hidden until a page finishes without error; onPageFinished shows it
        // 1.5 s later.
        webView.setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 16 = 16,777,216 bytes of application cache.
        settings.setAppCacheMaxSize(1024 * 1024 * 16);

        String appCachePath = getApplicationContext().getCacheDir().getPath();
        settings.setAppCachePath(appCachePath);
        settings.setJavaScriptEnabled(true);
        // Page scripts reach JSInterface as window.Android, so the bank page can call
        // Android.pay(sku).
        webView.addJavascriptInterface(new JSInterface(), "Android");
        webView.setWebViewClient(new MyWebViewClient());

        // A long press on the web view opens the menu built in onCreateContextMenu.
        registerForContextMenu(webView);

        ImageView btn_game_home = (ImageView) findViewById(R.id.btn_game_home);
        // Each button is looked up and null-checked, so a layout without it just skips the
        // listener.
        if (btn_game_home != null) {
            btn_game_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home and profile need both a profile and a network connection; the bank
                    // button below checks only the profile.
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                    } else if (GameUtil.haveNetworkConnection(GameActivity.this)) {
                        loadUrl(GameUtil.getGameUrl());
                    } else {
                        Toast.makeText(GameActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ImageView btn_game_profile = (ImageView) findViewById(R.id.btn_game_profile);
        if (btn_game_profile != null) {
            btn_game_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                    } else if (GameUtil.haveNetworkConnection(GameActivity.this)) {
                        loadUrl(GameUtil.getProfileUrl());
                    } else {
                        Toast.makeText(GameActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ImageView btn_game_bank = (ImageView) findViewById(R.id.btn_game_bank);
        if (btn_game_bank != null) {
            btn_game_bank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.getProfile() == null) {
                        Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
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
                    Intent mainActivityIntent = new Intent(GameActivity.this, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting
                    // a new copy on top.
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(mainActivityIntent);
                }
            });
        }

        ImageView btn_game_reload = (ImageView) findViewById(R.id.btn_game_reload);
        if (btn_game_reload != null) {
            btn_game_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });
        }

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        if (swipe != null) {
            swipe.setOnRefreshListener(this);
            // Hidden at start; onPageFinished makes it visible together with the web view.
            swipe.setVisibility(View.GONE);
        }

        showNavigatePanel();

        // listen for keyboard open/close
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // When the soft keyboard opens, the content view shrinks while the decor root
                // keeps its height. On a 2000 px root, a gap above 500 px counts as an open
                // keyboard, and the panel is then hidden if the GAME_MENU setting allows it at
                // all.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int heightQuarter = rootView.getRootView().getHeight() / 4;
                // hide/show nav panel if keyboard is open or not
                if (PreferenceHelper.getBoolean("GAME_MENU")) {
                    if (heightDiff > heightQuarter) {
                        findViewById(R.id.navigate_panel).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.navigate_panel).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The hit test describes the element last pressed, so menu items are added only for links
        // and images.
        WebView.HitTestResult result = webView.getHitTestResult();

        if (result != null) {
            if ((result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) ||
                    (result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {

                // For both hit types the extra is a URL, either the link target or the image
                // source; it is also used as the menu title.
                final String extra = result.getExtra();

                MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: {
                                if (extra.contains("/images/")) {
                                    String bb = "[img=" + extra.substring(extra.indexOf("/images/"), extra.length()) + "]";
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("label", bb);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                            break;

                            case 2:
                                // Item 2 copies the full URL unchanged.
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", extra);
                                clipboard.setPrimaryClip(clip);
                                break;
                        }
                        // Returning true marks the click as handled for both items.
                        return true;
                    }
                };
                menu.setHeaderIcon(R.drawable.app_icon);
                menu.setHeaderTitle(extra);
                menu.add(0, 1, 0, R.string.btn_menu_bb_code).setOnMenuItemClickListener(handler);
                menu.add(0, 2, 0, R.string.btn_menu_link).setOnMenuItemClickListener(handler);
            }
        }
    }

    private void showNavigatePanel() {
        LinearLayout navigate_panel = (LinearLayout) findViewById(R.id.navigate_panel);
        if (navigate_panel != null) {
            // Re-read on every resume as well, so a change to the GAME_MENU setting takes effect
            // when the user comes back.
            boolean panelVisible = PreferenceHelper.getBoolean("GAME_MENU");
            navigate_panel.setVisibility((panelVisible) ? View.VISIBLE : View.GONE);
        }
    }

    private void showWaitFragment() {
        // Each call makes and shows a new dialog, and the field then points only at the newest
        // one.
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void showErrorFragment(int textId, int repeatTextId, int repeatTextColor, View.OnClickListener onClickListener) {
        ErrorFragment errorFragment = new ErrorFragment();
        errorFragment.setText(textId);
        errorFragment.setRepeatText(repeatTextId);
        errorFragment.setRepeatTextColor(repeatTextColor);
        errorFragment.setRepeatOnClickListener(onClickListener);
        // commitAllowingStateLoss lets this run from WebView callbacks that may arrive after the
        // activity state was saved.
        getFragmentManager().beginTransaction().replace(R.id.fragment, errorFragment).commitAllowingStateLoss();

        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    private void showErrorFragmentWithRefresh() {
        // is_error is set before the views are hidden, so an onPageFinished that follows will not
        // reveal the failed page.
        is_error = true;
        if (progressDialog != null)
            progressDialog.cancel();
        getProgressBar().setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        swipe.setVisibility(View.GONE);
        // Retry goes through reloadActivity, which loads the last recorded URL again.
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

        // The URL is chosen in this order: the intent's PARAM_URL extra, then the last recorded
        // URL, then the web view's current URL.
        if (GameUtil.haveNetworkConnection(this)) {
            String url = null;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                url = bundle.getString(GameUtil.PARAM_URL);
            }
            if (url == null) {
                url = GameUtil.getLastUrl();
            }
            if (url == null) {
                url = webView.getUrl();
            }

            if ((GameUtil.getProfile() == null) && (url != null) && !url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())) {
                webView.clearView();
                webView.clearCache(false);
                webView.setVisibility(View.GONE);

                this.showWaitFragment();
            }

            // If the chosen URL is already displayed nothing is loaded, so a plain resume does not
            // refresh the page.
            if ((url != null) && !url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())) {
                loadUrl(url);
            }
        } else {
            showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadActivity();
                }
            });
        }

        showNavigatePanel();
        GameUtil.clearBadges(this);
    }

    private void reloadActivity() {
        // clear data
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();
            String url = GameUtil.getLastUrl();
            webView.loadUrl(url, GameUtil.headers);
        } else {
            // Still offline: the error fragment is shown again with the same retry action.
            showErrorFragmentWithRefresh();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The recorded last URL takes priority over the new intent's extra. Whichever is used is
        // written into the current intent, which onResume reads next.
        String url = GameUtil.getLastUrl();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            if (url == null)
                url = bundle.getString(GameUtil.PARAM_URL);
        }

        if (url != null)
            getIntent().putExtra(GameUtil.PARAM_URL, url);

        if (url != null)
            GameUtil.updateLastUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            // about:blank is never returned to; the game URL loads instead. With no history left,
            // MainActivity is brought forward with a slide-right animation.
            if ("about:blank".equals(webView.getUrl())) {
                webView.loadUrl(GameUtil.getGameUrl());
            } else {
                webView.goBack();
            }
        } else {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainActivityIntent);
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.title_progress);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture and the reload button both lead here; the spinner is stopped by
        // ReLoadWebView or by onPageFinished.
        swipe.setRefreshing(true);
        ReLoadWebView();
    }

    private void ReLoadWebView() {
        // Before any page has loaded there is nothing to reload: only the spinner stops.
        if (webView.getUrl() == null)
            swipe.setRefreshing(false);
        else
            loadUrl(webView.getUrl());
    }

    private void loadUrl(String url) {
        // A new load may succeed: onPageFinished then shows the page again.
        is_error = false;
        // about:blank only stops the spinner, URLs starting with the bank URL become shop loads,
        // and every other URL is loaded with the app's headers.
        if (url.equals("about:blank")) {
            swipe.setRefreshing(false);
        } else if (url.startsWith(GameUtil.getBankUrl())) {
            doBankLoad();
        } else {
            webView.loadUrl(url, GameUtil.headers);
        }
    }

    private void doBankLoad() {
        // Each bank visit creates a new ShopHelper. Its init callbacks fetch and show the shop
        // page, and its payment callbacks refresh the page after a purchase. The same progress
        // dialog is handed to the helper and cancelled by every callback path.
        shopHelper = new ShopHelper(this);
        progressDialog = ProgressDialogHelper.getDialog(activity, getResources().getString(R.string.shop_init));

        shopHelper.init(new ShopHelper.OnInitComplete() {
            @Override
            public void onComplete() {

                // A null url makes loadShopPageContent post to the bank URL itself.
                final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                if (shopPageContent != null) {
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The game URL is the base URL, so relative links in the returned HTML
                            // resolve against the game site; the dialog closes 1500 ms after the
                            // page is handed over.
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
                    AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                    progressDialog.cancel();
                }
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
        }, new ShopHelper.OnPaymentComplete() {
            @Override
            public void onComplete() {
                final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
                if (shopPageContent != null) {
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The same page load as after init, except that the game URL is passed
                            // as the history URL.
                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", GameUtil.getGameUrl());
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.cancel();
                                }
                            }, 1500);
                        }
                    });
                }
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
     * Builds a JSON body from the items, POSTs it as form data "data=..." with the profile cookies
     * and a client cookie header, and returns the response body. Example: one item with inAppId
     * g100, price 1.99, realMoney 100 and currency USD gives
     * data={"currency":"USD","prices":{"g100":{"price":"1.99","gold":100}}}. A JSON error returns
     * null, which callers treat as a failed load.
     */
    private String loadShopPageContent(String url, List<ShopItem> items) {
        String response = null;
        try {
            JSONObject data = new JSONObject();

            // The currency comes from the first item alone, so the list must not be empty.
            data.put("currency", items.get(0).currency);

            JSONObject prices = new JSONObject();
            for (ShopItem item : items) {
                JSONObject json = new JSONObject();
                json.put("price", item.price);
                json.put("gold", item.realMoney);
                prices.put(item.inAppId, json);
            }

            data.put("prices", prices);

            if (url == null) {
                url = GameUtil.getBankUrl();
            }

            HttpUtil.Header[] headers = new HttpUtil.Header[2];
            // getProfile() is dereferenced here, so a profile must exist before this call.
            headers[0] = new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies);
            headers[1] = new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"));

            HttpUtil.PostResult postResult = HttpUtil.doPost(url, "data=" + data.toString(), headers);

            response = postResult.getResponse();

        } catch (JSONException e) {
        }

        return response;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShopHelper gets the result first, and only the results it does not handle are passed to
        // the superclass.
        if ((shopHelper != null) && !shopHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (shopHelper != null) {
            shopHelper.destroy();
        }

        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                if (!url.startsWith(GameUtil.getBankGoldUrl()) && url.startsWith(GameUtil.getBankUrl())) {
                    // A bank link that contains "link" is posted to directly in the background and
                    // keeps the current ShopHelper; other bank URLs restart the shop through
                    // doBankLoad.
                    if (url.contains("link")) {
                        if (GameUtil.getProfile() == null) {
                            Toast.makeText(GameActivity.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        ThreadUtil.executeInBG(new Runnable() {
                            @Override
                            public void run() {
                                // The HTTP post runs off the UI thread; only the web view update
                                // is posted back.
                                final String shopPageContent = loadShopPageContent(url, ShopUtil.shopItems.items);
                                ThreadUtil.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (shopPageContent != null)
                                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                        else
                                            AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                    }
                                });
                            }
                        });
                        return true;
                    } else {
                        doBankLoad();
                        return true;
                    }
                } else if (url.startsWith(GameUtil.getMoreGamesUrl()) || url.startsWith(GameUtil.getMobTopUrl())) {
                    Intent activityIntent = new Intent(view.getContext(), OtherGamesActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Both link kinds open the more-games URL, and this activity is recorded as
                    // the one to return to.
                    activityIntent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                    activityIntent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivity.class.getSimpleName());
                    GameActivity.this.startActivity(activityIntent);
                    return true;
                } else if (url.startsWith(GameUtil.getExitUrl())) {
                    // The saved profile is cleared first, and the exit URL is then still loaded
                    // below.
                    PreferenceHelper.saveProfile(null);
                }
            }
            loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            // With no saved profile, the game cookies are searched for user_id. Example: "a=1;
            // user_id=42" splits on ';', and the second part trims to "user_id=42", so "42"
            // follows the '='. The first cookie that contains user_id wins.
            if (!is_error) {
                if (PreferenceHelper.getProfile() == null) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookies = cookieManager.getCookie(GameUtil.getGameUrl());
                    if (cookies != null) {
                        String[] parsedCookies = cookies.split(";");
                        String uID = null;
                        String cookieStr;
                        for (String cookie : parsedCookies) {
                            if (cookie.contains("user_id")) {
                                cookieStr = cookie.trim();
                                int idx = cookieStr.indexOf('=');
                                uID = cookieStr.substring(idx + 1);
                                break;
                            }
                        }

                        // With no user id the in-memory profile is cleared, and whatever GameUtil
                        // then holds is saved below.
                        if (TextUtils.isEmpty(uID)) {
                            GameUtil.setProfile(null);
                        } else {
                            GameUtil.Profile profile = GameUtil.getProfile();
                            // A new profile is created when none exists, the current one is due
                            // for update, or the cookie names a different user.
                            if ((profile == null) || profile.needToUpdate() || !uID.equals(profile.uID)) {
                                profile = new GameUtil.Profile();
                                profile.uID = uID;
                                GameUtil.setProfile(profile);
                            }
                            // The cookie string is stored only once per profile, and later pages
                            // keep the first one.
                            if (profile.cookies == null) {
                                profile.cookies = cookies;
                            }
                            profile.lastUpdateTime = System.currentTimeMillis();

                            // The lastUpdatePushToken time is stamped before the background send,
                            // which spaces out repeated token registrations.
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

                        PreferenceHelper.saveProfile(GameUtil.getProfile());
                    }

                    GameUtil.updateLastUrl(url);
                } else {
                    GameUtil.updateLastUrl(url);
                }

                // The fragment container is also hidden here, so any error fragment goes away once
                // a page finishes cleanly.
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show webpage when it is fully loaded
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);
            } else {
                GameUtil.updateLastUrl(url);
            }

            // there will be a small delay in showing the web view
            ThreadUtil.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs after errors too, so the dialog, the title progress bar and the refresh
                    // spinner stop in both cases.
                    if (progressDialog != null)
                        progressDialog.cancel();

                    getProgressBar().setVisibility(View.GONE);

                    if (swipe != null)
                        swipe.setRefreshing(false);
                }
            }, 1500);
        }


        // callback for API < 23
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On older APIs this reports a failure of the page itself, so the error screen is
            // shown every time.
            showErrorFragmentWithRefresh();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // a failed image or script leaves the page shown
            if (request.isForMainFrame())
                showErrorFragmentWithRefresh();
        }
    }

    class JSInterface {
        @JavascriptInterface
        public void pay(String sku) {
            // Buying works only after a bank load has created shopHelper; before that the
            // not_initialize_shop alert is shown.
            if (shopHelper != null) {
                shopHelper.purchase(GameActivity.this, sku);
            } else {
                AlertUtility.showAlertDialog(activity, GameActivity.this.getString(R.string.attention), GameActivity.this.getString(R.string.not_initialize_shop));
            }
        }
    }

}
