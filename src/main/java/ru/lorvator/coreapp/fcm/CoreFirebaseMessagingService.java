/*
 * Turns incoming Firebase data messages into a system notification, but only when the screen is
 * off or the app is not in the foreground. The ticker, title, text, url and avatar fields come
 * from the message data map. Tapping the notification opens the game activity class given by
 * GameUtil, with the url as an extra when it is non-empty. The notification always uses ID 1, so
 * each new one replaces the one before, and the badge count is raised after posting.
 */
package ru.lorvator.coreapp.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.util.GameUtil;

public class CoreFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// A message that arrives while the screen is on and the app is in front produces no
		// notification at all.
		if (GameUtil.isDeviceScreenOn(this) == false || GameUtil.isAppForeground(this) == false){
			if (remoteMessage.getData() == null){
				return;
			}
			String tickerText = remoteMessage.getData().get("ticker");
			String title 		= remoteMessage.getData().get("title");
			String text 		= remoteMessage.getData().get("text");
			String type 		= remoteMessage.getData().get("type");
			String url 			= remoteMessage.getData().get("url");

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Notification.Builder mBuilder = new Notification.Builder(this)
					.setTicker(tickerText)
					.setContentTitle(title)
					.setContentText(text)
					.setSound(soundUri)
					.setVibrate(new long[] { 100 })
					.setLights(Color.GREEN, 100, 100)
					.setAutoCancel(true);
			// Before Lollipop the app's notification icon serves as both small and large icon;
			// from Lollipop on, a white mail glyph with a black accent colour is used.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon);
				mBuilder.setLargeIcon(bm);
				mBuilder.setSmallIcon(R.drawable.notification_icon);
			}else{
				mBuilder.setSmallIcon(R.drawable.ic_email_white_24dp);
				mBuilder.setColor(getResources().getColor(R.color.black));

			}

			Intent notificationIntent = new Intent(this, GameUtil.getGameActivityType());
			if (url != null && !"".equals(url)) {
				notificationIntent.putExtra(GameUtil.PARAM_URL, url);
			}
			// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so the
			// url extra always matches the latest message.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);

			//checking avatar exists
			String avatarURL = remoteMessage.getData().get("avatar");
			// Whichever branch runs, its large icon replaces the one set for older platforms
			// above.
			if (avatarURL!=null) {
				Bitmap bitmap = GameUtil.getBitmapFromURL(avatarURL);
				mBuilder.setLargeIcon(bitmap);
			} else {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
				mBuilder.setLargeIcon(bm);
			}

			Notification notification = mBuilder.getNotification();
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int nID = 1;
			mNotificationManager.notify(nID, notification);
			GameUtil.incBadges(this);
		}
	}
}
