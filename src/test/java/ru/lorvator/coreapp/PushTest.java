/*
 * Robolectric tests of push handling. CoreFirebaseMessagingService is started with a hand-built
 * MESSAGING_EVENT intent, and the notification posted under id 1 is inspected: its texts, a
 * content intent into GameActivityOpenIAB carrying the message URL, and a large icon that is 48
 * pixels wide by default but is the avatar fetched from the message when the screen is off. The
 * badge count in GameUtil grows per message, stays 0 when the app's process is in the foreground
 * and is cleared when a game screen opens. DragonService is checked to post its own notification
 * under the same id.
 */
package ru.lorvator.coreapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import ru.lorvator.coreapp.fcm.CoreFirebaseMessagingService;
import ru.lorvator.coreapp.services.DragonService;
import ru.lorvator.coreapp.ui.GameActivityOpenIAB;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Application context shared by the helpers; the notification, activity and power services are
     * all read from it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds the data message with fixed title, text, ticker and url extras; a null avatar leaves
     * the avatar extra out entirely, so the no-avatar path is taken.
     */
    private static Intent message(String avatar) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Your castle")
                .putExtra("text", "The enemy is at the gates")
                .putExtra("ticker", "Attack!")
                .putExtra("url", "http://localhost:8765/profile");
        return avatar == null ? intent : intent.putExtra("avatar", avatar);
    }

    private void deliver(Intent message) {
        // Builds and creates the service with the message as its intent, then calls onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(CoreFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Notification posted() {
        // Reads the notification posted under id 1, the id both services are expected to use; null
        // means nothing was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void appInBackground() {
        // A single running process named after the package, with cached importance, is the
        // background state the notifying tests start from.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void aMessageInTheBackgroundIsNotifiedOpensTheGameAtItsUrlAndGrowsTheBadge() {
        appInBackground();
        deliver(message(null));

        Notification notification = posted();
        assertEquals("Your castle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The enemy is at the gates", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Attack!", notification.tickerText.toString());
        Icon appIcon = notification.getLargeIcon();
        // 48 is the width expected without an avatar; the avatar test expects 20, so the two cases
        // can be told apart.
        assertEquals(48, appIcon.loadDrawable(app).getIntrinsicWidth());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivityOpenIAB.class.getName(), open.getComponent().getClassName());
        // The message's url extra must reach the game activity under GameUtil.PARAM_URL.
        assertEquals("http://localhost:8765/profile", open.getStringExtra(GameUtil.PARAM_URL));
        assertEquals(1, GameUtil.getBadges(app));

        // A second message must raise the badge to 2, so the count accumulates rather than being
        // set to 1 each time.
        deliver(message(null));
        assertEquals(2, GameUtil.getBadges(app));
    }

    @Test
    public void aMessageWhileTheScreenIsOffShowsTheAvatarFromItsUrl() throws Exception {
        // Screen off is the condition under which this test expects the avatar as the large icon.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        // A 20x20 PNG is served so that its width differs from the default icon width of 48.
        Bitmap avatar = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port; the chosen port is then put into the
        // avatar URL.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/avatar.png", exchange -> {
            // The declared length is the exact PNG size, so the client reads the whole body.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        try {
            // The avatar has to be fetched before deliver returns, because the server is stopped
            // in the finally block right after and the assertion comes later.
            deliver(message("http://localhost:" + images.getAddress().getPort() + "/avatar.png"));
        } finally {
            images.stop(0);
        }

        assertEquals(20, posted().getLargeIcon().loadDrawable(app).getIntrinsicWidth());
    }

    @Test
    public void aMessageWhileTheAppIsInFrontIsDropped() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Same single-process setup as appInBackground, but with foreground importance.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        deliver(message(null));
        assertNull(posted());
        assertEquals(0, GameUtil.getBadges(app));
    }

    @Test
    public void openingAGameScreenClearsTheBadge() {
        appInBackground();
        deliver(message(null));
        PreferenceHelper.setNeedClear(false);

        // Opening the game at the message's URL must reset the badge count that the delivered
        // message raised to 0.
        openGame(GameActivityOpenIAB.class, "http://localhost:8765/profile");
        assertEquals(0, GameUtil.getBadges(app));
    }

    @Test
    public void theDragonServicePostsItsNotificationWhenStarted() {
        // DragonService is started with no intent extras and is expected to post under id 1, with
        // a content intent to MainActivity.
        Robolectric.buildService(DragonService.class).create().startCommand(0, 1);

        Notification notification = posted();
        assertEquals("Text2 text2 text 2", notification.extras.getString(Notification.EXTRA_TITLE));
        PendingIntent open = notification.contentIntent;
        assertEquals("ru.lorvator.coreapp.ui.MainActivity", shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
