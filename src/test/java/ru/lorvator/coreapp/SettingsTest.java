/*
 * Robolectric tests of PreferencesActivity, a two-page ViewPager of main and notification
 * settings. Main-page switches are written to PreferenceHelper when the activity stops, and the
 * clear-cache button logs the user out and deletes files under the cache directory. The
 * notifications page needs a logged-in profile: it loads the user's notification list from the
 * server, lets items be toggled and subitems chosen in a dialog, and posts the edited list back on
 * stop, toasting a failure. Further tests cover a reply arriving after destroy, the label for a
 * user without notifications, and WaitFragment's text and colour.
 */
package ru.lorvator.coreapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import ru.lorvator.coreapp.ui.PreferencesActivity;
import ru.lorvator.coreapp.ui.fragments.WaitFragment;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

    /**
     * Kept as a field so a test can drive pause, stop and destroy on the same activity that open()
     * built.
     */
    private ActivityController<PreferencesActivity> controller;

    private PreferencesActivity open() {
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        return controller.get();
    }

    /**
     * Relies on the support fragment manager listing the pager's fragments in page order, 0 for
     * main and 1 for notifications; both exist after setup because a ViewPager keeps the
     * neighbouring page alive.
     */
    private static View page(PreferencesActivity activity, int index) {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(index).getView();
    }

    private static SwitchCompat switchOf(View page, int id) {
        return (SwitchCompat) page.findViewById(id);
    }

    @Test
    public void theTwoPagesHaveTheirTitlesAndTheMainSwitchesAreKeptWhenThePageStops() {
        PreferencesActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(string(R.string.settings_main), pager.getAdapter().getPageTitle(0));
        assertEquals(string(R.string.settings_notifications), pager.getAdapter().getPageTitle(1));

        View main = page(activity, 0);
        assertTrue(switchOf(main, R.id.swt_game_menu).isChecked());
        // Rows are clicked to check that a row toggles its switch; both the game-menu and cache-on
        // values end false after one click each, while cache-clear is set on its switch directly.
        main.findViewById(R.id.ll_game_menu).performClick();
        main.findViewById(R.id.ll_cache_on).performClick();
        switchOf(main, R.id.swt_cache_clear).setChecked(false);
        // The values are read only after pause and stop, because they are saved at that point.
        controller.pause().stop();

        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.GAME_MENU));
        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_ON));
        assertFalse(PreferenceHelper.getBoolean(PreferenceHelper.CACHE_CLEAR));
    }

    @Test
    public void clearingTheCacheDropsTheProfileAndTheCachedFiles() throws Exception {
        logIn();
        // Set to false first so that the later assertion that clearing sets it back to true means
        // something.
        PreferenceHelper.setNeedClear(false);
        // The file sits in a subdirectory of the cache dir, and after clearing the whole
        // subdirectory must be gone, not just the file.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page/1.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        PreferencesActivity activity = open();

        page(activity, 0).findViewById(R.id.btn_clear_cache_now).performClick();

        assertNull(PreferenceHelper.getProfile());
        assertFalse(GameUtil.isLoggedIn());
        assertTrue(PreferenceHelper.getNeedClear());
        assertFalse(cached.getParentFile().exists());
        assertEquals(string(R.string.cache_cleaned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsNeedALoggedInProfile() {
        PreferencesActivity activity = open();
        // Without logIn the show switch starts off.
        SwitchCompat show = switchOf(page(activity, 1), R.id.swt_show_notifications);
        assertFalse(show.isChecked());

        page(activity, 1).findViewById(R.id.ll_show_notifications).performClick();
        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.cannot_set_notifications), messageOf(dialog));
        // Dismissing with the negative button must leave the switch off.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(show.isChecked());
    }

    @Test
    public void theUsersNotificationsAreShownEditedAndPostedWhenThePageStops() throws Exception {
        String user = logIn().uID;
        PreferencesActivity activity = open();
        final ListView list = (ListView) activity.findViewById(R.id.v_show_notifications_ext);
        // The list only becomes visible once the user's notifications have loaded, so the test
        // polls instead of asserting at once.
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        // Rows are built straight from the adapter rather than taken from the list's laid-out
        // children; the clicks below act on these row views and the assertions read them back.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Battles", ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals("Attacks", ((TextView) row.findViewById(R.id.swt_notification)).getText().toString());
        // A row with subitems shows its selected subs joined with " | "; after the dialog below it
        // reads only "Castle".
        assertEquals("Castle | Army", ((TextView) row.findViewById(R.id.tv_notification)).getText().toString());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals("When a friend writes to you", ((TextView) plain.findViewById(R.id.tv_notification)).getText().toString());

        row.findViewById(R.id.ll_notification).performClick();
        row.findViewById(R.id.ll_notification).performClick();
        AlertDialog subs = (AlertDialog) waitForDialog();
        ListView choices = subs.getListView();
        // Tapping choice 1 clears the second sub and leaves the first, so after OK the row reads
        // "Castle".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        click(subs, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Castle", ((TextView) row.findViewById(R.id.tv_notification)).getText().toString());
        ((SwitchCompat) plain.findViewById(R.id.swt_notification)).setChecked(false);

        controller.pause().stop();
        // The post runs in the background after stop, so the test polls the server's record until
        // entry 1, the plain item, comes back with selected 0.
        waitFor(() -> ((Number) server.notifications.get(user).get(1).get("selected")).intValue() == 0);
        // Entry 0's subs must show the first still selected (1) and the second cleared (0),
        // matching the dialog choice.
        List<Map<String, Object>> subsPosted = (List<Map<String, Object>>) server.notifications.get(user).get(0).get("subs");
        assertEquals(1, ((Number) subsPosted.get(0).get("selected")).intValue());
        assertEquals(0, ((Number) subsPosted.get(1).get("selected")).intValue());
        // After notifications are saved, the show-notifications preference must be on.
        assertTrue(PreferenceHelper.getBoolean(PreferenceHelper.SHOW_NOTIFICATIONS));
    }

    @Test
    public void aReplyAfterThePageIsLeftIsDropped() throws Exception {
        logIn();
        // The regular server is stopped so a raw socket can take its port and hold the request
        // unanswered.
        server.stop();
        try (ServerSocket slowServer = new ServerSocket()) {
            // Address reuse lets the bind succeed right after the stop; the 10-second timeout
            // bounds accept if no request ever arrives.
            slowServer.setReuseAddress(true);
            slowServer.setSoTimeout(10000);
            slowServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort()));
            PreferencesActivity activity = open();
            final View progress = activity.getProgressBar();
            // accept returns once the activity's first request connects; the activity is then
            // destroyed before any reply is written.
            Socket request = slowServer.accept();
            controller.pause().stop().destroy();

            // A minimal 200 reply whose Content-Length of 10 matches the body {"code":0} exactly,
            // sent only after destroy.
            request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 10\r\n\r\n{\"code\":0}".getBytes());
            request.close();
            // The progress bar was captured before destroy; the test passes once it ends up hidden
            // after the late reply.
            waitFor(() -> progress.getVisibility() == View.GONE);
        }
    }

    @Test
    public void aUserWithoutNotificationsSeesTheLabel() throws Exception {
        // Removing the user's entry from the server's map makes the server return no notifications
        // for that user.
        server.notifications.remove(logIn().uID);
        PreferencesActivity activity = open();

        final View label = activity.findViewById(R.id.tv_no_notification);
        waitFor(() -> label.getVisibility() == View.VISIBLE);
        assertFalse(switchOf(page(activity, 1), R.id.swt_show_notifications).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.v_show_notifications_ext).getVisibility());
    }

    @Test
    public void aFailedPostOfTheNotificationsIsToasted() throws Exception {
        logIn();
        PreferencesActivity activity = open();
        final View list = activity.findViewById(R.id.v_show_notifications_ext);
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        // Stopping the server after the list has loaded makes the post on stop fail, and that
        // failure must show the we_cant_save_notifications toast.
        server.stop();
        controller.pause().stop();
        waitFor(() -> string(R.string.we_cant_save_notifications).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theWaitFragmentShowsItsTextInItsColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A WaitFragment with no setters shows the default text in white; setText and setTextColor
        // chain, and the colour is passed as a resource id rather than a colour value.
        WaitFragment byDefault = new WaitFragment();
        WaitFragment set = new WaitFragment().setText("Loading the bank").setTextColor(R.color.lightblue);
        // Both fragments are added in one commitNow so their views exist for the lookups below.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, byDefault).add(android.R.id.content, set).commitNow();

        TextView text = (TextView) byDefault.getView().findViewById(R.id.wait_text);
        assertEquals(string(R.string.wait_fragment_def_text), text.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.white), text.getCurrentTextColor());
        text = (TextView) set.getView().findViewById(R.id.wait_text);
        assertEquals("Loading the bank", text.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.lightblue), text.getCurrentTextColor());
    }
}
