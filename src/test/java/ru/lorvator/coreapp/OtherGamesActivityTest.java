/*
 * Robolectric tests of OtherGamesActivity, a web page listing more games. They check the URL it
 * loads for a logged-in user, and that an .apk link is queued with DownloadManager, with the
 * finished download opening the package installer. They also check that a pause and resume before
 * the page finishes leaves no visible dialog, and that a load error swaps the WebView for a retry
 * fragment whose tap reloads the page. Page events are delivered by calling the WebViewClient's
 * callbacks by hand through the shadow WebView.
 */
package ru.lorvator.coreapp;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import ru.lorvator.coreapp.ui.OtherGamesActivity;
import ru.lorvator.coreapp.util.GameUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherGamesActivityTest extends AppTest {

    /** The device's download provider: a queued download is finished at once. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            return getRequest(id) == null ? null : Uri.parse("content://downloads/my_downloads/" + id);
        }
    }

    /**
     * setup() drives the activity from create through resume and makes it visible.
     */
    private OtherGamesActivity open() {
        return Robolectric.buildActivity(OtherGamesActivity.class).setup().get();
    }

    @Test
    public void theMoreGamesPageNamesTheLoggedInUser() throws Exception {
        // Logging in before the activity is built is what puts this user's id into the expected
        // URL; the rest of the query is fixed.
        String user = logIn().uID;
        OtherGamesActivity activity = open();

        assertEquals("http://localhost:8765/more?game=7&user=" + user + "&ch=37378", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void anApkLinkIsDownloadedAndTheFinishedDownloadOpensTheInstaller() {
        OtherGamesActivity activity = open();
        WebView webView = webViewOf(activity);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        // A true result means the client takes the .apk URL over instead of letting the WebView
        // navigate to it; the download is expected to be queued as a side effect.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8765/download/elems.apk"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty Query matches every download, and moveToFirst proves at least one was queued;
        // its id links the request to the completion broadcast below.
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // Two shadows are needed: one on the manager to look the request up by id, one on the
        // request to read its URI.
        assertEquals("http://localhost:8765/download/elems.apk", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        // This stands in for the system's completion broadcast; idle() comes before the started
        // intent is read so the broadcast has been handled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI is exactly what FinishedDownloads returns for this id, so the installer is
        // pointed at the downloaded file by content URI.
        assertEquals("content://downloads/my_downloads/" + id, install.getDataString());
    }

    @Test
    public void aPauseWhileThePageLoadsLeavesNoWaitDialog() {
        // The controller is kept so the activity can be paused and resumed after setup, before any
        // onPageFinished arrives.
        ActivityController<OtherGamesActivity> controller = Robolectric.buildActivity(OtherGamesActivity.class).setup();
        controller.pause().resume();
        WebView webView = webViewOf(controller.get());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, GameUtil.getMoreGamesUrl());
        // getShownDialogs lists every dialog shown so far, dismissed or not, so any dialog shown
        // again by the resume must be hidden too; an empty list also passes.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aLoadErrorShowsTheRetryWhichReloads() {
        OtherGamesActivity activity = open();
        WebView webView = webViewOf(activity);
        // The page first finishes normally so the WebView is visible before the error arrives.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GameUtil.getMoreGamesUrl());
        failImage(activity);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // An error for the page's own URL must hide the WebView and show the fragment container.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", GameUtil.getMoreGamesUrl());
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        Fragment error = activity.getFragmentManager().findFragmentById(R.id.fragment);
        // Detaching and reattaching rebuilds the error fragment's view, checking that the retry
        // text keeps its lightblue colour after recreation.
        activity.getFragmentManager().beginTransaction().detach(error).commitNow();
        activity.getFragmentManager().beginTransaction().attach(error).commitNow();
        assertEquals(activity.getResources().getColor(R.color.lightblue),
                ((TextView) activity.findViewById(R.id.repeat_text)).getCurrentTextColor());

        // With about:blank in the history, the next assertion shows that retry loads the
        // more-games URL itself.
        shadowOf(webView).pushEntryToHistory("about:blank");
        activity.findViewById(R.id.repeat_text).performClick();
        assertEquals(GameUtil.getMoreGamesUrl(), shadowOf(webView).getLastLoadedUrl());
        // A successful finish after the retry swaps the views back: WebView visible, fragment
        // container gone.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GameUtil.getMoreGamesUrl());
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment).getVisibility());
    }
}
