/*
 * Exercises MainActivity's start against the game server, from the client config fetch to the
 * Facebook login and logout. It covers the version checks, the offline and error dialogs, the menu
 * buttons, the rating prompt counted over launches, the badge and the Playphone icon. start builds
 * a fresh activity and keeps its controller for later lifecycle steps. startWithMenu also waits
 * until the play button shows, since the menu appears only after the init answer. Launch counts
 * and the profile persist in preferences across the activities a test builds in a row.
 */
package ru.lorvator.coreapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.facebook.AccessToken;
import com.playphone.psgn.PSGN;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ru.lorvator.coreapp.api.model.ClientConfig;
import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> controller;

    /**
     * Builds and sets up a new activity and keeps its controller; the menu may not be showing yet
     * when this returns.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Polls until the play button is visible, that is, until init has answered and the menu is
     * built.
     */
    private MainActivity startWithMenu() {
        MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startFetchesTheInitParametersAndShowsTheMenu() {
        MainActivity activity = startWithMenu();

        // The saved client config holds the server's current version and public key. With no
        // update to offer, the update and rate buttons stay hidden and no dialog shows.
        ClientConfig config = PreferenceHelper.getClientConfig();
        assertNotNull(config);
        assertEquals(server.currentVersion, config.current_version);
        assertEquals(server.googlePublicKey, config.google_public_key);
        assertEquals(View.VISIBLE, visibility(activity, R.id.login_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_share));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_settings));
        assertEquals(View.GONE, visibility(activity, R.id.btn_update));
        assertEquals(View.GONE, visibility(activity, R.id.btn_rate));
        assertNull(shownDialog());
    }

    @Test
    public void aVersionBelowTheMinimumMustUpdateAndGetsNoMenu() {
        // A minimum of 40 is above the app's version, so init shows the must-update dialog and the
        // play button never appears.
        server.minVersion = 40;
        MainActivity activity = start();

        assertEquals(string(R.string.old_version_need_update), messageOf(waitForDialog()));
        assertEquals(View.GONE, visibility(activity, R.id.btn_game));
    }

    @Test
    public void aNewerVersionIsOfferedWithTheMenuAndTheUpdateButton() {
        // A current version of 40 with no raised minimum offers an update. The menu still shows,
        // and the update button opens the server's update URL.
        server.currentVersion = 40;
        MainActivity activity = startWithMenu();

        assertEquals(string(R.string.old_version_can_update), messageOf(ShadowDialog.getLatestDialog()));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_update));
        activity.findViewById(R.id.btn_update).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(server.updateUrl, update.getDataString());

        // Play asks again about the update; the positive button goes on into the game.
        activity.findViewById(R.id.btn_game).performClick();
        Dialog offer = waitForDialog();
        assertEquals(string(R.string.old_version_can_update), messageOf(offer));
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GameActivityOpenIAB.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheStartAsksForTheNetworkSettingsAndShowsTheMenuBackOnline() {
        // Offline, the start shows a connection dialog whose positive button opens the Wi-Fi
        // settings.
        goOffline();
        MainActivity activity = start();

        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.error_connection), messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After the activity is stopped and the network returns, restart and resume run init again
        // and bring up the menu.
        controller.pause().stop();
        goOnline();
        controller.restart().resume();
        waitFor(() -> activity.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aServerErrorIsReportedAndOkRetries() throws Exception {
        // With the server stopped, init fails with something_wrong.
        server.stop();
        MainActivity activity = start();

        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.something_wrong), messageOf(dialog));
        // A new server is started on the same port before OK is pressed, so the retry succeeds and
        // the dialog closes.
        server = new standin.GameServer(serverPort()).start();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.btn_game).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void playOpensTheGameOfTheShopTypeAtTheStartUrlOfTheChannel() {
        MainActivity activity = startWithMenu();

        // Play starts the game screen for the configured shop type with the channel's start URL.
        activity.findViewById(R.id.btn_game).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivityOpenIAB.class.getName(), game.getComponent().getClassName());
        assertEquals(START_URL, game.getStringExtra(GameUtil.PARAM_URL));

        // Offline, play starts nothing and shows a toast instead.
        goOffline();
        activity.findViewById(R.id.btn_game).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity activity = startWithMenu();

        // Share starts a chooser whose wrapped intent is an ACTION_SEND with the store link as
        // text.
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=en.over.elems", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = startWithMenu();

        activity.onBackPressed();
        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.sure_to_exit), messageOf(dialog));
        // The negative answer keeps the activity running.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theFifthLaunchAsksForARatingAndNoStopsAsking() {
        // The first four launches show no dialog.
        for (int i = 0; i < 4; i++) {
            startWithMenu();
            assertNull(shownDialog());
        }
        // The fifth launch shows the rate button and the rating prompt.
        MainActivity activity = startWithMenu();
        assertEquals(View.VISIBLE, visibility(activity, R.id.btn_rate));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.rate_message), messageOf(prompt));

        // The rate button opens store_url.
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals(string(R.string.store_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // No thanks the user with a toast and stops further prompts. Dialogs are reset so that the
        // next launch's missing prompt is checked on its own, and that launch hides the rate
        // button.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
        ShadowDialog.reset();
        MainActivity next = startWithMenu();
        assertNull(shownDialog());
        assertEquals(View.GONE, visibility(next, R.id.btn_rate));
    }

    @Test
    public void theRatePromptsYesOpensTheStore() {
        for (int i = 0; i < 4; i++) {
            startWithMenu();
        }
        MainActivity activity = startWithMenu();

        // The positive answer on the fifth launch's prompt opens store_url.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.store_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openingTheMenuClearsTheBadge() {
        // Three badges are stored in the default preferences under BADGES; starting the menu sets
        // them back to 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("BADGES", 3).apply();

        start();
        assertEquals(0, GameUtil.getBadges(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void withPlayphoneThePsgnIconShowsWhileTheMenuIsInFrontAndShareIsHidden() {
        // Under the Playphone shop type the share button is hidden.
        useShopType(Configuration.ShopType.PLAYPHONE);
        MainActivity activity = startWithMenu();

        ArrayList<View> icons = new ArrayList<View>();
        // The PSGN icon is found by its content description: exactly one is visible while the menu
        // is resumed, and it is gone after pause.
        activity.getWindow().getDecorView().findViewsWithText(icons, PSGN.ICON_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, icons.size());
        assertEquals(View.VISIBLE, icons.get(0).getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.btn_share));
        controller.pause();
        assertEquals(View.GONE, icons.get(0).getVisibility());
    }

    @Test
    public void theFacebookLoginAsksBeforeDroppingTheProfileAndThenPlaysAsTheFacebookUser() {
        // A saved profile with uID 1001 makes the login ask lose_data_without_reg before going on.
        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = "1001";
        GameUtil.setProfile(profile);
        PreferenceHelper.setNeedClear(false);
        MainActivity activity = startWithMenu();

        activity.findViewById(R.id.login_button).performClick();
        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.lose_data_without_reg), messageOf(dialog));
        // Yes logs in, drops the profile and sets the clear flag. The start and bank URLs then use
        // the fb paths, the start URL carrying ch, fb_id and the access token.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        AccessToken token = AccessToken.getCurrentAccessToken();
        assertNotNull(token);
        assertNull(PreferenceHelper.getProfile());
        assertTrue(PreferenceHelper.getNeedClear());
        assertEquals("http://localhost:8765/fb/start?ch=37378&fb_id=" + token.getUserId() + "&token=" + token.getToken(),
                GameUtil.getGameStartUrl());
        assertEquals("http://localhost:8765/fb/bank", GameUtil.getBankUrl());
    }

    @Test
    public void theFacebookLogoutAsksAndClearsTheProfile() {
        MainActivity activity = startWithMenu();
        // The first click logs in; the profile and a cleared flag are set after it, so the second
        // click is a logout with a profile at stake.
        activity.findViewById(R.id.login_button).performClick();
        GameUtil.Profile profile = new GameUtil.Profile();
        profile.uID = "1001";
        PreferenceHelper.saveProfile(profile);
        PreferenceHelper.setNeedClear(false);

        activity.findViewById(R.id.login_button).performClick();
        Dialog dialog = waitForDialog();
        assertEquals(string(R.string.lose_data_without_reg_continue), messageOf(dialog));
        // Yes clears the access token and the profile and sets the clear flag, and the start URL
        // is the plain one again.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(PreferenceHelper.getProfile());
        assertTrue(PreferenceHelper.getNeedClear());
        assertEquals(START_URL, GameUtil.getGameStartUrl());
    }
}
