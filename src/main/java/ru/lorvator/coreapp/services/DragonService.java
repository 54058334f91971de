/*
 * A started, non-bindable service that posts one notification opening MainActivity each time it
 * receives a start command, then stops itself for that start id.
 */
package ru.lorvator.coreapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.ui.MainActivity;

public class DragonService extends Service {

    private final String TAG = "DragonService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        action();
        // the notification is posted: the service has nothing more to do
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be started.
        return null;
    }

    @SuppressWarnings("deprecation")
    private void action() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker("Text1")
                .setContentTitle("Text2 text2 text 2")
                .setContentText("Text3 text 3 text3")
                .setVibrate(new long[]{100, 300, 300, 300})
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));

                // getNotification is the older way to finish the builder, which is why deprecation
                // warnings are suppressed.
                Notification n = builder.getNotification();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.notify(1, n);
    }
}
