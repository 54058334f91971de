/*
 * Shows a web page of other games in a WebView, downloads any linked APK through DownloadManager
 * and opens the package installer when that download finishes. Every onResume reloads the page.
 * With a network it shows a progress dialog and loads the more-games URL with GameUtil headers;
 * without one it shows an ErrorFragment whose button retries. MyWebViewClient reveals the WebView
 * after each finished load unless is_error was set. pendingDownloads ties enqueued ids to the
 * completion receiver, which is registered in onCreate and unregistered in onDestroy.
 */
package ru.lorvator.coreapp.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

public class OtherGamesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Holds the ids of APK downloads this screen enqueued. The receiver acts only on an id it can
     * remove from here, so other completions and a repeated broadcast for the same id are ignored.
     */
    private final Set<Long> pendingDownloads = new HashSet<Long>();
    private WebView webView;
    /**
     * Set when the error fragment is shown so that onPageFinished does not reveal the WebView;
     * reloadActivity resets it.
     */
    private boolean is_error = false;
    private Activity activity;
    private SwipeRefreshLayout swipe;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_games);
        AppApplication.sendActivityHit(this);

        activity = this;
        webView = (WebView)findViewById(R.id.web_view);
        // The WebView stays hidden until a load finishes without an error.
        webView.setVisibility(View.GONE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 16L * 1024 * 1024 = 16777216 bytes, a 16 MiB app cache limit; the long literal keeps the
        // product in long arithmetic.
        webView.getSettings().setAppCacheMaxSize(16L * 1024 * 1024);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getPath());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocusFromTouch();
        webView.setWebViewClient(new MyWebViewClient());
        registerForContextMenu(webView);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);

        is_error = false;

        // Opens the package installer once a downloaded APK is complete
        downloadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager mgr = (DownloadManager) OtherGamesActivity.this
                            .getSystemService(Context.DOWNLOAD_SERVICE);

                    // -1 is the fallback when the broadcast carries no id.
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    if (!pendingDownloads.remove(downloadId)) {
                        return;
                    }
                    Uri downloadedUri = mgr
                            .getUriForDownloadedFile(downloadId);
                    // A null URI means no downloaded file is available, so nothing is launched.
                    if (downloadedUri == null) {
                        return;
                    }
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // The APK MIME type makes the system hand the file to the package installer.
                    installIntent.setDataAndType(downloadedUri, "application/vnd.android.package-archive");
                    OtherGamesActivity.this.startActivity(installIntent);
                }
            }
        };
        registerReceiver(
                downloadCompleteReceiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Any earlier dialog is cancelled before a new one is stored, so at most one progress dialog
     * from this method is open.
     */
    private void showWaitFragment() {
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    private void showErrorFragment(int errorText, int resId, int color, View.OnClickListener onClickListener) {
        // The replace uses commitAllowingStateLoss, so it still goes ahead if the activity state
        // has already been saved.
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
        ErrorFragment errorFragment = new ErrorFragment();
        errorFragment.setText(errorText);
        errorFragment.setRepeatText(resId);
        errorFragment.setRepeatTextColor(color);
        errorFragment.setRepeatOnClickListener(onClickListener);
        getFragmentManager().beginTransaction().replace(R.id.fragment, errorFragment)
                .commitAllowingStateLoss();
        activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that coming back from the installer or another app
        // fetches the page again.
        reloadActivity();
    }

    private void reloadActivity() {
        is_error = false;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();
            String url = GameUtil.getMoreGamesUrl();
            webView.loadUrl(url, GameUtil.headers);
        } else {
            showErrorFragmentWithRefresh();
        }
    }

    private void showErrorFragmentWithRefresh() {
        is_error = true;
        swipe.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        showErrorFragment(R.string.error_connection, R.string.error_connection_try_again, R.color.lightblue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back brings MainActivity to the front with the reverse slide animation and does not
        // finish this activity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    private ProgressBar getProgressBar() {
        return ((ProgressBar)findViewById(R.id.title_progress));
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL ending in .apk is queued for download into the public Downloads folder instead
            // of loading; for example, a URL ending in /games/x.apk is saved as x.apk. Returning
            // true cancels the WebView navigation.
            if (url != null && url.endsWith(".apk")) {
                final Uri downloadUri = Uri.parse(url);
                String downloadApkName = downloadUri.getLastPathSegment();
                // Create request for android download manager
                DownloadManager.Request req = new DownloadManager.Request(downloadUri);
                req.setDescription("Download " + downloadApkName);
                req.setTitle(downloadApkName);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadApkName);
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                // Queue the download
                pendingDownloads.add(downloadManager.enqueue(req));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            getProgressBar().setVisibility(View.GONE);
            progressDialog.cancel();
            swipe.setRefreshing(false);
            // The reveal is delayed by 1500 ms and skipped entirely when an error was flagged
            // before the page finished.
            if (!is_error) {
                ThreadUtil.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.fragment).setVisibility(View.GONE);
                    }
                }, 1500);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorFragmentWithRefresh();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // A failed image or script leaves the page shown
            if (req.isForMainFrame()) {
                showErrorFragmentWithRefresh();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the current URL with the same headers; unlike reloadActivity, it neither checks
        // the network nor resets is_error.
        swipe.setRefreshing(true);
        reLoadWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after unregistering, so a second pass through this method skips the
        // unregister call.
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

    private void reLoadWebView() {
        webView.loadUrl(webView.getUrl(), GameUtil.headers);
    }

}
