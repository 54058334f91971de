/*
 * Shows the game site in a WebView with a bottom navigation panel, pull-to-refresh, an error
 * screen and an in-app shop. Most navigation goes through loadUrl, which clears a shown error,
 * sends bank URLs to doBankLoad and arms a 20-second Timeout that onPageFinished cancels; if the
 * Timeout fires, the error screen replaces the page. onPageFinished also reads the user_id cookie
 * to create or refresh the GameUtil profile, then saves that profile and the last URL so onResume
 * and the retry button can return there. Bank pages are HTML returned by POSTing the shop item
 * prices as JSON from a background thread, and page script starts purchases through the "Android"
 * JavaScript bridge, whose results come back through onActivityResult. The flags and timestamps
 * below are shared by these UI, background and bridge callbacks.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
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
import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PlayphoneShopHelper;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil;

/**
 * Registers itself as the swipe listener, so a pull-down gesture and the reload button both end in
 * onRefresh.
 */
public class GameActivityPlayphone extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Found again by each initWebView call and used by almost every method, so initWebView must
     * run before any load.
     */
    private WebView webView = null;
    private SwipeRefreshLayout swipe;
    /**
     * Set by showErrorFragmentWithRefresh and cleared by loadUrl and reloadActivity; while it is
     * true, onPageFinished skips the profile, cookie and reveal steps and only records the URL.
     */
    private boolean is_error = false;
    /**
     * Refilled by each showNavigatePanel call; the keyboard layout listener uses it without a null
     * check.
     */
    private LinearLayout navigate_panel;
    /**
     * The activity itself, kept so anonymous runnables and listeners can reach views and show
     * dialogs.
     */
    private Activity activity;
    private final String TAG = GameActivityPlayphone.class.getSimpleName();
    /**
     * Replaced on each shop initialisation in doBankLoad; pay and onActivityResult act only once
     * it exists.
     */
    private PlayphoneShopHelper shopHelper;
    /**
     * Set by onActivityResult so the following onResume skips its reload logic once and leaves the
     * shop page as it is.
     */
    private boolean shopHelperResult = false;
    /**
     * Holds either the wait dialog or the shop dialog; hideWaitFragment and the shop callbacks
     * cancel whichever was stored last.
     */
    private ProgressDialog progressDialog;

    /**
     * Start time of the shop initialisation in progress, with 0 meaning none; while it is set and
     * younger than INIT_SHOP_INTERVAL, doBankLoad does nothing.
     */
    private long lastInitShop;
    /**
     * Time of the last purchase the bridge let through, with 0 meaning none yet, used to drop
     * repeated taps.
     */
    private long lastPurchaseTime;
    /**
     * 5000 ms, after which a shop initialisation that never reported back no longer blocks a new
     * one.
     */
    private static final long INIT_SHOP_INTERVAL=5*1000;
    /**
     * 2000 ms, the shortest gap between two purchases started from the page.
     */
    private static final long SHOP_PURCHASE_INTERVAL=2*1000;
    /**
     * The current load watchdog; startTimeout stops the old one before replacing it, so at most
     * one stays active.
     */
    private Timeout timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        AppApplication.sendActivityHit(this);
        activity=this;
        // The WebView and its client must exist before the button listeners or onResume call
        // loadUrl.
        initWebView();

        // Each panel button is optional in the layout, hence the null check before wiring it.
        ImageView btn_game_home = (ImageView) findViewById(R.id.btn_game_home);
        if (btn_game_home!=null) btn_game_home.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GameUtil.haveNetworkConnection(GameActivityPlayphone.this)) {
                            loadUrl(GameUtil.getGameUrl());
                        } else {
                            Toast.makeText(GameActivityPlayphone.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        ImageView btn_game_profile = (ImageView) findViewById(R.id.btn_game_profile);
        if (btn_game_profile!=null) btn_game_profile.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GameUtil.haveNetworkConnection(GameActivityPlayphone.this)) {
                            loadUrl(GameUtil.getProfileUrl());
                        } else {
                            Toast.makeText(GameActivityPlayphone.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        ImageView btn_game_bank = (ImageView) findViewById(R.id.btn_game_bank);
        if (btn_game_bank!=null) btn_game_bank.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loadUrl passes bank URLs to doBankLoad, and the shop request reads
                        // cookies from the profile, so the bank button is refused until a page has
                        // produced a profile.
                        if (GameUtil.getProfile()==null) {
                            Toast.makeText(GameActivityPlayphone.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                        } else {
                            loadUrl(GameUtil.getBankUrl());
                        }
                    }
                }
        );

        ImageView btn_game_menu = (ImageView) findViewById(R.id.btn_game_menu);
        if (btn_game_menu!=null) btn_game_menu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(GameActivityPlayphone.this, MainActivity.class);
                        // REORDER_TO_FRONT brings an existing menu activity forward instead of
                        // stacking a new one; this activity is not finished.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        GameActivityPlayphone.this.startActivity(intent);
                    }
                }
        );


        ImageView btn_game_reload = (ImageView) findViewById(R.id.btn_game_reload);
        if (btn_game_reload!=null) btn_game_reload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRefresh();
                    }
                }
        );

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        if (swipe!=null) {
            swipe.setOnRefreshListener(this);
            // Hidden until onPageFinished shows it 1.5 s after a load that did not fail.
            swipe.setVisibility(View.GONE);
        }

        showNavigatePanel();

        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Treats a large gap between window and content height as an open keyboard and hides the
        // panel then, for example a 2000 px window with 1300 px content gives a gap of 700 > 500,
        // so the panel is hidden. With GAME_MENU off the listener leaves the panel as
        // showNavigatePanel set it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                        int heightQuarter = rootView.getRootView().getHeight() / 4;
                        if (PreferenceHelper.getBoolean("GAME_MENU")) {
                            if (heightDiff > heightQuarter) {
                                navigate_panel.setVisibility(View.GONE);
                            } else {
                                navigate_panel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The WebView is registered for context menus in initWebView; the hit test tells what was
        // long-pressed, and only images get a menu.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result==null) return;
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
            result.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE )
        {
            // For image hits this is the image URL, which both menu items copy in some form.
            final String extra=result.getExtra();
            // Menu options
            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1 :
                            if (extra.contains("/images/")) {
                                String bb = "[img="+extra.substring(extra.indexOf("/images/"), extra.length())+"]";
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", bb);
                                clipboard.setPrimaryClip(clip);
                            }
                            break;
                        case 2 :
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", extra);
                            clipboard.setPrimaryClip(clip);
                            break;
                    }
                    // Consumes the click for both items, so no other handler runs.
                    return true;
                }
            };
            // Set the context menu header and options
            menu.setHeaderIcon(R.drawable.app_icon);
            menu.setHeaderTitle(extra);
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.btn_menu_bb_code).setOnMenuItemClickListener(handler);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.btn_menu_link).setOnMenuItemClickListener(handler);
        }
    }

    /**
     * Every link the page follows passes through here and the method always returns true, so the
     * WebView never navigates on its own: links either open another screen, take the shop path or
     * go through loadUrl.
     */
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url!=null)
            {
                // Bank links that contain "link" or "act" are POSTed to directly together with the
                // price data, and other bank links start a full shop initialisation.
                if (url.startsWith(GameUtil.getBankUrl())) {
                    if (url.contains("link") || url.contains("act"))
                    {
                        if (GameUtil.getProfile()==null) {
                            Toast.makeText(GameActivityPlayphone.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        final String _url=url;
                        // The POST is network work, so it runs on a background thread and only the
                        // result is posted back to the UI thread.
                        ThreadUtil.executeInBG(new Runnable() {
                            @Override
                            public void run() {
                                final String shopPageContent = loadShopPageContent(_url, ShopUtil.shopItems.items);
                                ThreadUtil.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (shopPageContent!=null) {
                                            // Using the game URL as base makes relative links and
                                            // scripts in the returned HTML resolve against the
                                            // game site.
                                            webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
                                        } else {
                                            AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
                                        }
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        doBankLoad();
                    }
                    // Bank links are handled entirely above, so the anchor and loadUrl steps below
                    // are skipped for them.
                    return true;
                } else {

                    Uri uri = Uri.parse(url);
                    // other hosts, and none (mail or phone links), open the other games
                    if (uri.getHost()==null || !uri.getHost().equalsIgnoreCase(GameUtil.getGameDomain())) {
                        Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                        intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityPlayphone.class.getSimpleName());
                        startActivity(intent);
                        return true;
                    }

                    // Leaving the game clears the stored profile, and the exit page still loads
                    // through the steps below.
                    if (url.startsWith(GameUtil.getExitUrl())) {
                        PreferenceHelper.saveProfile(null);
                    }
                }
            }
            anchor=null;
            if (url.contains("#")) {
                int idx=url.indexOf("#");
                anchor=url.substring(idx+1, url.length());
                url=url.substring(0, idx);
            }

            // Going through loadUrl also arms the load timeout for this link.
            loadUrl(url);
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Shown on each page start; onPageFinished hides it again 1.5 s later.
            getProgressBar().setVisibility(View.VISIBLE);
        }
        /**
         * Written by shouldOverrideUrlLoading and read by onPageFinished; it stays set until the
         * next intercepted link replaces or clears it.
         */
        private String anchor;
        @Override
        public void onPageFinished(WebView view, final String url)
        {
            // Stops the watchdog first so a page that has finished is not later replaced by the
            // error screen.
            stopTimeout();
            if (!is_error) {
                if (anchor!=null) {
                    // JSONObject.quote yields a quoted and escaped script string, and "%" becomes
                    // "%25" because javascript: URLs are percent-decoded before they run, so
                    // anchor "a%20b" reaches the page as "#a%20b". The jump waits 1 s for the page
                    // to settle.
                    final String _hash=JSONObject.quote("#" + anchor).replace("%", "%25");
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:function jump() {window.location.hash = " + _hash + "} jump(); void(0);");
                        }
                    }, 1000);
                }

                // Takes the value after the first "=" of the first cookie whose text contains
                // user_id, for example "sid=1; user_id=42" gives "42".
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(GameUtil.getGameUrl());
                if (cookies!=null) {
                    String uID = null;
                    for (String cookie:cookies.split(";")) {
                        if (cookie.contains("user_id")) {
                            cookie = cookie.trim();
                            int idx = cookie.indexOf('=');
                            uID = cookie.substring(idx+1, cookie.length());
                            break;
                        }
                    }
                    // No user_id cookie, or an empty value, means no signed-in player, so the
                    // profile is dropped.
                    if (TextUtils.isEmpty(uID))
                    {
                        GameUtil.setProfile(null);
                    }
                    else
                    {
                        GameUtil.Profile profile=GameUtil.getProfile();
                        // создать профиль при входе в игру или если сменился игровой аккаунт
                        if (profile==null||profile.needToUpdate()||!uID.equals(profile.uID)) {
                            // A new profile starts with only the id; its cookies and timestamps
                            // are filled in just below.
                            profile=new GameUtil.Profile();
                            profile.uID=uID;
                            GameUtil.setProfile(profile);
                        }

                        // Cookies are stored only once per profile, from the first page that
                        // created it.
                        if (profile.cookies==null) {
                            profile.cookies=cookies;
                        }
                        profile.lastUpdateTime=System.currentTimeMillis();

                        // The push timestamp is set before the background send, so pages finishing
                        // while it runs do not send again.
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
                // Both branches record the URL so reloadActivity and onResume can return to it;
                // the profile, possibly null, is then saved.
                GameUtil.updateLastUrl(url);
                PreferenceHelper.saveProfile(GameUtil.getProfile());

                // Revealing the page 1.5 s later also hides the fragment container used by the
                // error screen.
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);

            } else {
                GameUtil.updateLastUrl(url);
            }
            // Runs after failed loads too, so the wait dialog, progress bar and swipe spinner are
            // always cleared.
            ThreadUtil.postOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideWaitFragment();
                            getProgressBar().setVisibility(View.GONE);
                            if (swipe!=null) {
                                swipe.setRefreshing(false);
                            }
                        }
                    },
                    1500
            );
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl)
        {
            // Older callback: any error, including one for a sub-resource, replaces the page with
            // the error screen.
            showErrorFragmentWithRefresh();
        }
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // a failed image or script leaves the page shown
            if (request.isForMainFrame()) showErrorFragmentWithRefresh();
        }
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

    }

    /**
     * Cancels any earlier dialog first, so the field only refers to the one now shown.
     */
    private void showWaitFragment()
    {
        hideWaitFragment();
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void hideWaitFragment()
    {
        // Cancels without clearing the field, so calling it twice is harmless.
        if(progressDialog!=null)progressDialog.cancel();
    }

    /**
     * Arms a 20 000 ms watchdog for the load just started; ThreadUtil.executeInBG with a delay
     * returns the future that stop cancels.
     */
    private void startTimeout()
    {
        stopTimeout();
        timeout=new Timeout();
        timeout.future=ThreadUtil.executeInBG(timeout, 20*1000);
    }
    private void stopTimeout()
    {
        if (timeout!=null) timeout.stop();
    }

    /**
     * Fires once when a load has not finished within 20 s; active is volatile because the
     * scheduler thread and the UI thread both read it.
     */
    public class Timeout implements Runnable
    {
        private ScheduledFuture future;
        private volatile boolean active=true;
        @Override
        public void run()
        {
            // Checked here on the background thread and again inside the posted runnable, since
            // stop can run between the two.
            if (active) {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!active) return; // stopped after this was posted
                        // Records the stalled URL as the last URL so the retry button reloads it;
                        // loadUrl("about:blank") only resets the progress bar and spinner without
                        // arming a new timeout, and stopLoading ends the stalled request.
                        String url=webView.getUrl();
                        GameUtil.updateLastUrl(url);
                        loadUrl("about:blank");
                        webView.stopLoading();
                        showErrorFragmentWithRefresh();
                    }
                });
            }
        }
        public void stop()
        {
            active=false;
            // cancel(false) does not interrupt a run already in progress; the active flag covers
            // that case.
            future.cancel(false);
        }
    }

    /**
     * Builds the error fragment with its retry text, colour and click handler and shows its
     * container; commitAllowingStateLoss lets this run after the activity state was saved, for
     * example when a watchdog fires while paused.
     */
    private void showErrorFragment(int textId, int repeatTextId, int repeatTextColor, View.OnClickListener onClickListener)
    {
        ErrorFragment fragment = new ErrorFragment();
        fragment.setText(textId);
        fragment.setRepeatText(repeatTextId);
        fragment.setRepeatTextColor(repeatTextColor);
        fragment.setRepeatOnClickListener(onClickListener);
        getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    /**
     * Setting is_error makes the onPageFinished that still follows a failed load skip revealing
     * the WebView, and the retry button calls reloadActivity.
     */
    private void showErrorFragmentWithRefresh()
    {
        is_error = true;
        hideWaitFragment();
        getProgressBar().setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        swipe.setVisibility(View.GONE);

        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadActivity();
                }
            }
        );
    }

    /**
     * Called from onCreate and again from onResume when a clear is requested; each call installs a
     * fresh client and a fresh bridge named "Android", so page script calls
     * window.Android.pay(sku).
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    protected void initWebView()
    {
        webView=(WebView) findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);
        // настройки кэша
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 16 * 1024 * 1024 = 16 777 216 bytes of app cache, stored in the app cache directory.
        webSettings.setAppCacheMaxSize(16 * 1024 * 1024);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getPath());

        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Long presses in the page then reach onCreateContextMenu.
        registerForContextMenu(webView);

        webView.addJavascriptInterface(new JSInterface(), "Android");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After a purchase screen returns, the shop page stays as it is and this one resume skips
        // the reload.
        if (shopHelperResult) {
            shopHelperResult=false;
        } else {
            // A requested clear rebuilds the WebView settings, wipes cache and cookies and starts
            // from the start URL; the flag is reset so this happens once.
            if (PreferenceHelper.getNeedClear()) {
                initWebView();
                webView.clearCache(true);
                CacheUtils.clearCookie(this);
                PreferenceHelper.setNeedClear(false);
                loadUrl(GameUtil.getGameStartUrl());
            } else {
                if (GameUtil.haveNetworkConnection(this)) {
                    // URL priority: the saved last URL, then the intent extra, then whatever the
                    // WebView already shows.
                    String url = GameUtil.getLastUrl();
                    if (url == null) {
                        url = getIntent().getStringExtra(GameUtil.PARAM_URL);
                    }
                    if (url == null) {
                        url = webView.getUrl();
                    }

                    if (GameUtil.getProfile() == null) {
                        // Without a profile, a different target hides the stale page and shows the
                        // wait dialog until the new load finishes; a WebView URL that differs only
                        // by a trailing "/" counts as the same page.
                        if (url != null && !url.equals(webView.getUrl()) && !((url + "/").equals(webView.getUrl()))) {
                            webView.clearView();
                            webView.clearCache(false);
                            webView.setVisibility(View.GONE);
                            showWaitFragment();
                        }
                    }
                    // Loads only when the target differs from what is shown, so returning to the
                    // activity does not reload the current page.
                    if (url != null && !url.equals(webView.getUrl()) && !((url+"/").equals(webView.getUrl()))) {
                        loadUrl(url);
                    }
                } else {
                    // Offline resumes show the error screen instead of loading.
                    showErrorFragmentWithRefresh();
                }
                showNavigatePanel();

                GameUtil.clearBadges(this);
            }
        }
    }

    private void showNavigatePanel()
    {
        navigate_panel = (LinearLayout) findViewById(R.id.navigate_panel);
        if (navigate_panel!=null) {
            navigate_panel.setVisibility(PreferenceHelper.getBoolean("GAME_MENU")?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Retry path: loads the last URL directly with the game headers, so bank routing in loadUrl is
     * bypassed, and the watchdog is armed in both branches, offline included.
     */
    private void reloadActivity()
    {
        is_error=false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (GameUtil.haveNetworkConnection(this))
        {
            showWaitFragment();
            String url= GameUtil.getLastUrl();
            webView.loadUrl(url, GameUtil.headers);
        }
        else
        {
            showErrorFragmentWithRefresh();
        }
        startTimeout();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The saved last URL wins over the extra of the new intent; the chosen URL is copied into
        // getIntent() so the onResume that follows finds it there as well.
        String url = GameUtil.getLastUrl();
        Bundle bundle=intent.getExtras();
        if (bundle!=null&&url==null) url=bundle.getString(GameUtil.PARAM_URL);
        if (url!=null) {
            getIntent().putExtra(GameUtil.PARAM_URL, url);
        }
        if (url!=null)GameUtil.updateLastUrl(url);
    }

    /**
     * Walks back from the previous history entry to the nearest one starting with "http", skipping
     * entries such as the about:blank left by a timeout; for example with the current index 4,
     * index 3 about:blank and index 2 http, it calls goBackOrForward(-2). If none is found the
     * history is cleared and the menu is shown instead.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        if(webView.canGoBack())
        {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            int current_index=webBackForwardList.getCurrentIndex();
            // ищем страницу, начинающуюся с http
            int go_back = current_index-1;
            do {
                WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(go_back);
                String url = webHistoryItem.getUrl();
                if (url.startsWith("http")) {
                    webView.goBackOrForward(go_back - current_index);
                    return;
                }
                go_back = go_back - 1;
            } while (webView.canGoBackOrForward(go_back-current_index));
            webView.clearHistory();
        }
        // Back with no usable page brings the menu forward with a slide animation while this
        // activity stays alive.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Looked up on each call rather than kept in a field.
     */
    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.title_progress);
    }


    @Override
    public void onRefresh() {
        // Turns the spinner on even for button-triggered reloads; ReLoadWebView or onPageFinished
        // turns it off again.
        swipe.setRefreshing(true);
        ReLoadWebView();
    }

    private void ReLoadWebView()
    {
        // before any page has loaded there is nothing to reload: only the spinner stops
        if (webView.getUrl()==null) {
            swipe.setRefreshing(false);
        } else {
            // Reloading through loadUrl lets bank URLs take the shop path and arms the timeout.
            loadUrl(webView.getUrl());
        }
    }

    /**
     * Central load entry: clears a shown error first so the next onPageFinished can reveal the
     * page, then routes bank URLs to the shop and other URLs to the WebView with the game headers.
     * The string "about:blank" is never passed to the WebView; it only resets the progress bar and
     * spinner.
     */
    private void loadUrl(String url)
    {
        if (is_error) {
            is_error = false;
            activity.findViewById(R.id.fragment).setVisibility(View.GONE);
        }
        if (url.equals("about:blank")) {
            getProgressBar().setVisibility(View.GONE);
            swipe.setRefreshing(false);
            return; // nothing loads, so no timeout
        } else if (url.startsWith(GameUtil.getBankUrl())) {
            doBankLoad();
        } else {
            webView.loadUrl(url, GameUtil.headers);
        }
        startTimeout();
    }

    /**
     * Expires a stale initialisation lock, for example with a start at t = 0, at t = 6000 ms the
     * gap 6000 > 5000 clears it, while at t = 3000 ms it stays.
     */
    private void updateInitShop()
    {
        if (lastInitShop>0) {
            if ((System.currentTimeMillis()-lastInitShop)>INIT_SHOP_INTERVAL) {
                lastInitShop=0;
            }
        }
    }

    /**
     * Does nothing while an initialisation younger than 5 s is pending. Otherwise it creates a new
     * shop helper and a dialog, hands the dialog to the helper, and lets the callbacks below
     * cancel it.
     */
    private void doBankLoad()
    {
        updateInitShop();
        if (lastInitShop<=0) {
            lastInitShop=System.currentTimeMillis();
            hideWaitFragment();
            progressDialog = ProgressDialogHelper.getDialog(activity, getString(R.string.shop_init));
            shopHelper = new PlayphoneShopHelper(this);
            shopHelper.init(new PlayphoneShopHelper.OnInitComplete() {
                @Override
                public void onComplete() {
                    // Once the shop is ready, the page is fetched from the default bank URL in the
                    // background and loaded on the UI thread; the dialog closes 1.5 s after the
                    // load call.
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
                                        },1500);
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
                    // The lock is released as soon as the fetch is scheduled, not when it
                    // completes.
                    lastInitShop=0;
                    Log.i(TAG, "INIT SHOP OK");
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
                    // A failed initialisation also releases the lock, so the next bank link can
                    // retry at once.
                    lastInitShop=0;
                    Log.i(TAG, "INIT SHOP FALSE");
                }
            }, new PlayphoneShopHelper.OnPaymentComplete() {
                @Override
                public void onComplete() {
                    // After a completed payment the shop page is fetched again so it shows current
                    // data; this path leaves the initialisation lock alone.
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
                                        },1500);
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
    }

    /**
     * Exposed to page script as "Android"; its methods run on a WebView bridge thread, not the UI
     * thread.
     */
    class JSInterface {
        @JavascriptInterface
        public void pay(String sku)
        {
            if (shopHelper!=null) {
                long now=System.currentTimeMillis();
                // Drops calls closer than 2 s to the last accepted one, for example taps at 0 ms
                // and 1500 ms start one purchase, while the first call is always accepted because
                // the field starts at 0.
                if (lastPurchaseTime==0||((now-lastPurchaseTime)>SHOP_PURCHASE_INTERVAL)) {
                    lastPurchaseTime=now;
                    shopHelper.purchase(GameActivityPlayphone.this, sku);
                }
            } else {
                AlertUtility.showAlertDialog(activity, getString(R.string.attention), getString(R.string.not_initialize_shop));
            }
        }
    }

    /**
     * Builds {"currency": first item's currency, "prices": {inAppId: {"price", "gold":
     * realMoney}}} and POSTs it as "data=<json>" with the profile cookies and a configured client
     * header. The list must be non-empty and a profile must exist; a repeated inAppId keeps the
     * last item, and a JSON failure returns null. It does network I/O, so both callers run it off
     * the UI thread.
     */
    private String loadShopPageContent(String url, List<ShopItem> items)
    {
        String res = null;
        try {
            JSONObject json = new JSONObject();
            json.put("currency", items.get(0).currency);
            JSONObject prices = new JSONObject();
            for (ShopItem item: items) {
                JSONObject pItem = new JSONObject();
                pItem.put("price", item.price);
                pItem.put("gold", item.realMoney);
                prices.put(item.inAppId, pItem);
            }
            json.put("prices", prices);
            // A null url means the default bank page, as used after initialisation and payment.
            if (url==null) url=GameUtil.getBankUrl();
            String query = "data="+json.toString();
            HttpUtil.Header[] headers = new HttpUtil.Header[]{
                    new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies),
                    new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"))
            };
            HttpUtil.PostResult result = HttpUtil.doPost(url, query, headers);
            res = result.getResponse();
        } catch (JSONException e) {
        }
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks the result so the next onResume skips reloading, and gives the helper first claim
        // on the result; super only sees unhandled results, and with no helper nothing is handled
        // at all.
        if (shopHelper!=null) {
            shopHelperResult=true;
            if (!shopHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the shop helper and cancels the watchdog so neither touches views after
        // destruction.
        if (shopHelper!=null) shopHelper.destroy();
        stopTimeout();
        super.onDestroy();
    }

}
