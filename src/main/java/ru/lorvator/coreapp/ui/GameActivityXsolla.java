/*
 * Shows the game site in a WebView with a bottom navigation panel, pull-to-refresh and an error
 * screen. Every navigation goes through loadUrl, which sends GameUtil.headers and starts a
 * 20-second Timeout. onPageFinished stops the timer, reads the user_id cookie into the shared
 * GameUtil profile, records the last game-domain URL and reveals the WebView after a delay. A
 * WebView error or an expired timeout swaps in an ErrorFragment whose retry button calls
 * reloadActivity. The is_error flag links these paths: the error screen sets it, loadUrl and
 * reloadActivity clear it, and onPageFinished reads it to decide whether to show the page.
 */
package ru.lorvator.coreapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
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

import java.util.concurrent.ScheduledFuture;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

/**
 * Implements OnRefreshListener so that both the swipe gesture and the reload button reach the same
 * onRefresh path.
 */
public class GameActivityXsolla extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipe;
    private WebView webView;
    /**
     * Holds this activity; used to look up the fragment container from the inner classes and
     * callbacks.
     */
    private Activity activity;

    /**
     * The only tracked wait dialog; showWaitFragment cancels it before replacing it, so a second
     * call leaves no earlier dialog open.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by showErrorFragmentWithRefresh and cleared by loadUrl and reloadActivity; while it
     * is true, onPageFinished keeps the WebView hidden.
     */
    private boolean is_error = false; //флаг необходим для определения наличия или отсутствия ошибки на странице
    /**
     * The timer for the latest load; each startTimeout replaces it, and it stays null until the
     * first load starts.
     */
    private Timeout timeout;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        AppApplication.sendActivityHit(this);
        activity = this;

        webView = (WebView) findViewById(R.id.web_view);
        // Stays hidden until the delayed step in onPageFinished reveals it after a load without
        // errors.
        webView.setVisibility(View.GONE);

        //Настройка кеширования
        WebSettings websettings = webView.getSettings();
        websettings.setAppCacheEnabled(true);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 16 = 16,777,216 bytes, a 16 MiB application cache.
        websettings.setAppCacheMaxSize(1024 * 1024 * 16);
        websettings.setAppCachePath(getApplicationContext().getCacheDir().getPath());

        webView.getSettings().setJavaScriptEnabled(true);  // Включаем поддержку JavaScript

        // Код ниже позволит веб-странице не перенаправлять на сторонние браузеры
        webView.setWebViewClient(new MyWebViewClient());
        // Without this registration, a long press on the page would never reach
        // onCreateContextMenu.
        registerForContextMenu(webView);

        // findViewById returns null when the layout has no view with this id, so each button is
        // wired only if it exists. Offline, the button shows a toast and leaves the current page
        // alone.
        ImageView btn_game_home = (ImageView) findViewById(R.id.btn_game_home);
        if (btn_game_home != null) {
            btn_game_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.haveNetworkConnection(GameActivityXsolla.this)) {
                        loadUrl(GameUtil.getGameUrl());
                    } else {
                        Toast.makeText(GameActivityXsolla.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        ImageView btn_game_profile = (ImageView) findViewById(R.id.btn_game_profile);
        if (btn_game_profile != null) {
            btn_game_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.haveNetworkConnection(GameActivityXsolla.this)) {
                        loadUrl(GameUtil.getProfileUrl());
                    } else {
                        Toast.makeText(GameActivityXsolla.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        ImageView btn_game_bank = (ImageView) findViewById(R.id.btn_game_bank);
        if (btn_game_bank != null) {
            btn_game_bank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GameUtil.haveNetworkConnection(GameActivityXsolla.this)) {
                        // Goes through loadUrl, which also reports the bank-page event when the
                        // URL starts with the bank URL.
                        loadUrl(GameUtil.getBankXsollaUrl());
                    } else {
                        Toast.makeText(GameActivityXsolla.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        ImageView btn_game_menu = (ImageView) findViewById(R.id.btn_game_menu);
        if (btn_game_menu != null) {
            btn_game_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GameActivityXsolla.this, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead
                    // of stacking a new one, and this activity stays alive behind it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }

        ImageView btn_game_reload = (ImageView) findViewById(R.id.btn_game_reload);
        if (btn_game_reload != null) {
            btn_game_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls onRefresh directly, so the button also turns on the swipe spinner.
                    onRefresh();
                }
            });
        }


        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        if (swipe != null) {
            swipe.setOnRefreshListener(this);
            // Hidden together with the WebView, because the WebView sits inside this layout, until
            // a page finishes.
            swipe.setVisibility(View.GONE);
        }

        showNavigatePanel();

        // Hides the panel while the soft keyboard takes space. Example: decor height 1920 and
        // content 1000 give a difference of 920, which is more than 480 (a quarter of 1920), so
        // the panel is hidden. When GAME_MENU is off, the listener leaves the panel as
        // showNavigatePanel set it.
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                        int heightQuarter = rootView.getRootView().getHeight() / 4;
                        if (PreferenceHelper.getBoolean("GAME_MENU")) {
                            if (heightDiff > heightQuarter) { // if more than a quarter of the screen, it's probably a keyboard...
                                findViewById(R.id.navigate_panel).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.navigate_panel).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    //long click on WebView
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on images get menu items. For these hit types, getExtra holds the
        // image URL.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            final String extra = result.getExtra();
            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            // Item 1 copies a tag built from the path starting at "/images/". For
                            // example, a URL ending in "/images/a.png" gives
                            // "[img=/images/a.png]". If the URL has no such path, nothing is
                            // copied.
                            if (extra.contains("/images/")) {
                                String bb = "[img=" + extra.substring(extra.indexOf("/images/"), extra.length()) + "]";
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", bb);
                                clipboard.setPrimaryClip(clip);
                            }
                            break;
                        case 2:
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("label", extra);
                            clipboard.setPrimaryClip(clip);
                            break;
                    }
                    return true;
                }
            };
            menu.setHeaderIcon(R.drawable.app_icon);
            menu.setHeaderTitle(extra);
            // The item ids 1 and 2 passed here are the ones the handler's switch checks.
            menu.add(0, 1, 0, R.string.btn_menu_bb_code).setOnMenuItemClickListener(handler);
            menu.add(0, 2, 0, R.string.btn_menu_link).setOnMenuItemClickListener(handler);
        }
    }

    private void showWaitFragment() {
        hideWaitFragment();
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void hideWaitFragment() {
        if (progressDialog != null)
            progressDialog.cancel();
    }

    /**
     * Stops the previous timer first, so only the latest load can time out. The delay is 20000 ms,
     * which is 20 s.
     */
    private void startTimeout() {
        stopTimeout();
        timeout = new Timeout();
        timeout.future = ThreadUtil.executeInBG(timeout, 20000);
    }

    /**
     * Does nothing before the first startTimeout.
     */
    private void stopTimeout() {
        if (timeout != null)
            timeout.stop();
    }

    /**
     * commitAllowingStateLoss lets the fragment be shown even after the instance state has been
     * saved, where commit() would throw, for example when the timeout fires in the background. The
     * container is then made visible.
     */
    private void showErrorFragment(int textId, int repeatTextId, int repeatTextColor, View.OnClickListener onClickListener) {
        ErrorFragment fragment = new ErrorFragment();
        fragment.setText(textId);
        fragment.setRepeatText(repeatTextId);
        fragment.setRepeatTextColor(repeatTextColor);
        fragment.setRepeatOnClickListener(onClickListener);
        // Вывод фрагмента на страницу
        getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the dialog, progress bar, WebView and swipe layout so that only the error screen
     * remains. Its retry button calls reloadActivity.
     */
    private void showErrorFragmentWithRefresh() {
        is_error = true;
        hideWaitFragment();
        getProgressBar().setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        swipe.setVisibility(View.GONE);
        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivity();
            }
        });
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void onResume() {
        super.onResume();
        // Picks the URL in this order: the stored last URL, then the launching intent's extra,
        // then the page already shown. A trailing slash is ignored in the comparison, so "x" and
        // "x/" count as the same page and nothing reloads.
        if (GameUtil.haveNetworkConnection(this)) {
            String url = GameUtil.getLastUrl();
            if (url == null)
                url = getIntent().getStringExtra(GameUtil.PARAM_URL);
            if (url == null)
                url = webView.getUrl();
            // With no stored profile, the old page is wiped and hidden behind the wait dialog
            // before a different URL loads, so the previous content does not flash.
            if (GameUtil.getProfile() == null && url != null && (!url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl()))) {
                webView.clearView();
                webView.clearCache(false);
                webView.setVisibility(View.GONE);
                showWaitFragment();
            }
            if (url != null && (!url.equals(webView.getUrl()) && !(url + "/").equals(webView.getUrl())))
                loadUrl(url);
        } else {
            showErrorFragmentWithRefresh();
        }
        // Runs again on every resume, so a GAME_MENU change made in another screen takes effect on
        // return.
        showNavigatePanel();
        GameUtil.clearBadges(this);
    }

    private void showNavigatePanel() {
        LinearLayout navigate_panel = (LinearLayout) findViewById(R.id.navigate_panel);
        if (navigate_panel != null)
            navigate_panel.setVisibility(PreferenceHelper.getBoolean("GAME_MENU") ? View.VISIBLE : View.GONE);

    }

    /**
     * Loads the stored last URL directly, not through loadUrl. The fragment container therefore
     * stays visible until the delayed step in onPageFinished hides it. The timer is started in
     * both branches.
     */
    private void reloadActivity() {
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();
            String url = GameUtil.getLastUrl();
            webView.loadUrl(url, GameUtil.headers);
        } else {
            showErrorFragmentWithRefresh();
        }
        startTimeout();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onResume runs after this method, so writing the chosen URL into getIntent() makes onResume
     * see it. The stored last URL takes priority over the new intent's extra. updateLastUrl keeps
     * it only if it is on the game domain.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = GameUtil.getLastUrl();
        Bundle bundle = intent.getExtras();
        if (bundle != null && url == null)
            url = bundle.getString(GameUtil.PARAM_URL);
        if (url != null)
            getIntent().putExtra(GameUtil.PARAM_URL, url);
        if (url != null)
            updateLastUrl(url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Walks back from the entry before the current one to the nearest entry whose URL starts
        // with "http", skipping entries such as the about:blank the timeout loads. Example: with
        // history [a, b, about:blank] and current index 2, index 1 gives the offset -1 and the
        // view goes back to b.
        if (webView.canGoBack()) {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            int current = mWebBackForwardList.getCurrentIndex();
            int index = current - 1;
            while (webView.canGoBackOrForward(index - current)) {
                WebHistoryItem item = mWebBackForwardList.getItemAtIndex(index);
                if (item.getUrl().startsWith("http")) {
                    webView.goBackOrForward(index - current);
                    return;
                }
                index--;
            }
            // No usable entry was found, so the history is dropped and control falls through to
            // show MainActivity; this activity is not finished.
            webView.clearHistory();
        }
        Intent intent = new Intent(GameActivityXsolla.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);

    }

    /**
     * Looked up again on each call instead of being cached in a field.
     */
    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.title_progress);
    }


    //Обновление страницы
    @Override
    public void onRefresh() {
        swipe.setRefreshing(true);
        ReLoadWebView();
    }

    /**
     * Goes through loadUrl rather than WebView.reload, so the request carries GameUtil.headers,
     * clears any error state and starts a timeout.
     */
    private void ReLoadWebView() {
        // Before any page has loaded there is nothing to reload: only the spinner stops.
        if (webView.getUrl() == null)
            swipe.setRefreshing(false);
        else
            loadUrl(webView.getUrl());
    }

    /**
     * Leaving the error state hides the fragment container before the new load starts.
     */
    private void loadUrl(String url) {
        if (is_error) {
            is_error = false;
            activity.findViewById(R.id.fragment).setVisibility(View.GONE);
        }
        // "about:blank" is handled without loading anything, so it starts no timeout.
        if (url.equals("about:blank")) {
            getProgressBar().setVisibility(View.GONE);
            swipe.setRefreshing(false);
            return;
        } else {
            // Both branches send the same headers; URLs under the bank URL also report the "Bank
            // page click" event through AppApplication.
            if (url.startsWith(GameUtil.getBankXsollaUrl())) {
                webView.loadUrl(url, GameUtil.headers);
                AppApplication.sendEventHit("Bank page click");
            } else
                webView.loadUrl(url, GameUtil.headers);
        }
        // Only onPageFinished, onDestroy or a later startTimeout stops this timer. An error
        // callback does not stop it.
        startTimeout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void updateLastUrl(String url) {
        // Only URLs on the game domain are recorded; the host is compared ignoring case. No URL
        // (nothing loaded yet) or one without a host is not recorded.
        if (url != null && GameUtil.getGameDomain().equalsIgnoreCase(Uri.parse(url).getHost())) {
            GameUtil.updateLastUrl(url);
        }
    }

    /**
     * Closes the dialog and cancels the timer, so that no posted UI step touches this activity's
     * views after it is gone.
     */
    @Override
    protected void onDestroy() {
        hideWaitFragment();
        stopTimeout();
        super.onDestroy();
    }

    /**
     * Scheduled on a background thread by startTimeout. If it is not stopped, it moves to the UI
     * thread and replaces the page with the error screen.
     */
    public class Timeout implements Runnable {

        /**
         * Assigned by startTimeout right after scheduling, and used by stop to cancel the pending
         * run.
         */
        private ScheduledFuture future;
        /**
         * volatile because stop writes it on the UI thread while run reads it on the background
         * thread.
         */
        private volatile boolean active = true;

        @Override
        public void run() {
            // cancel(false) does not interrupt a run that has already started, so stop() also
            // clears this flag, and such a run then posts nothing. A UI step already posted checks
            // it again, since a page may finish before the step runs.
            if (active)
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!active)
                            return;
                        // Records the stalled page as the last URL if it is on the game domain, so
                        // that reloadActivity's retry loads that page again.
                        String url = webView.getUrl();
                        updateLastUrl(url);
                        // Stops the spinners without starting a new timer, then stopLoading aborts
                        // the request still in progress.
                        loadUrl("about:blank");
                        webView.stopLoading();
                        showErrorFragmentWithRefresh();
                    }
                });
        }

        /**
         * The flag is cleared before cancelling, so a run that has already started sees it and
         * posts nothing.
         */
        public void stop() {
            this.active = false;
            future.cancel(false);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                if (url.startsWith("sms:")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                } else if (url.startsWith(GameUtil.getMobTopUrl()) || url.startsWith(GameUtil.getIgrotopUrl())) {
                    Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                    // Tells OtherGamesActivity which screen opened it, by this class's simple
                    // name.
                    intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityXsolla.class.getSimpleName());
                    startActivity(intent);
                    return true;
                } else {
                    Uri uri = Uri.parse(url);
                    // Ссылки без хоста (mailto:, tel: и т.п.) тоже открываем во внешнем приложении
                    if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(GameUtil.getGameDomain())) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith(GameUtil.getExitUrl())) {
                    }

                }
            }
            loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown at each page start. It is hidden by the delayed step in onPageFinished or by
            // the error screen.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stopped first, so a page that finishes also cancels the timer on the error path.
            stopTimeout();
            if (!is_error) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(GameUtil.getGameUrl());
                if (cookies != null) {
                    String uID = null;
                    // Example: "a=1; user_id=42; b=2" is split on ';' and each pair is trimmed.
                    // The first pair whose text contains "user_id" is "user_id=42", which gives
                    // "42". If no pair matches, or the value is empty, the profile is cleared.
                    String[] split = cookies.split(";");
                    for (String cookie : split) {
                        cookie = cookie.trim();
                        if (cookie.contains("user_id")) {
                            int idx = cookie.indexOf('=');
                            uID = cookie.substring(idx + 1, cookie.length());
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(uID)) {
                        GameUtil.setProfile(null);
                    } else {
                        GameUtil.Profile profile = GameUtil.getProfile();
                        // A new profile replaces the stored one when there is none, it needs
                        // updating, or the user id has changed. Otherwise the existing profile is
                        // kept, along with its first stored cookie string.
                        if (profile == null || profile.needToUpdate() || !uID.equals(profile.uID)) {
                            profile = new GameUtil.Profile();
                            profile.uID = uID;
                            GameUtil.setProfile(profile);
                        }
                        if (profile.cookies == null) {
                            profile.cookies = cookies;
                        }
                        profile.lastUpdateTime = System.currentTimeMillis();

                        if (profile.needToUpdateToken()) {
                            // Пошлем фоновый запрос - тоже асинхронный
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
                updateLastUrl(url);
                // Saves whatever profile is current, which includes null when no user_id was
                // found.
                PreferenceHelper.saveProfile(GameUtil.getProfile());
                // Reveals the page and hides the error container 1.5 s after the finish. This runs
                // only when no error was flagged.
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);
            } else
                updateLastUrl(url);
            // Runs on both paths: after the same 1.5 s it closes the dialog, the progress bar and
            // the swipe spinner.
            ThreadUtil.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideWaitFragment();
                    getProgressBar().setVisibility(View.GONE);
                    if (swipe != null)
                        swipe.setRefreshing(false);
                }
            }, 1500);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older platforms call only this form, and any error it reports replaces the page with
            // the error screen.
            showErrorFragmentWithRefresh();
        }

        /**
         * Newer platforms (API 23 and later) call this form for every resource, so only main-frame
         * failures show the error screen.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or script leaves the page shown.
            if (request.isForMainFrame())
                showErrorFragmentWithRefresh();
        }

    }

}
