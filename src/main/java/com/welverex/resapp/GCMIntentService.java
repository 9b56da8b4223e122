/*
 * Handles incoming push-message intents on the service's worker thread. Each message of type "gcm"
 * is parsed into a NotificationItem, marked notified, stored, and announced through an
 * "update-yourself" broadcast. If MainActivity is not running, a notification is also shown.
 * Notification images are kept in a static cache keyed by image URL. On a cache miss, an
 * ImageDownloadTask fetches the image, and ImageLoadListener posts the notification; a 5-second
 * timer cancels the download if it is still running. The wake lock taken by GCMBroadcastReceiver
 * is released at the end of every intent.
 */
package com.welverex.resapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.b.af;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	private NotificationManager notificationManager;
	private MessageParser messageParser;
	/**
	 * Decoded once per process in onCreate, then used as the fallback when cacheBitmap receives a
	 * null bitmap.
	 */
	public static Bitmap defaultBitmap = null;

	private static android.support.v4.g.g<String, Bitmap> bitmapCache;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info("ResAppMain", ">>>onCreate()");
		// Each onCreate replaces the static cache with a new one sized 20, so cached entries last
		// only as long as the current service instance. The static methods below rely on this
		// having run.
		bitmapCache = new android.support.v4.g.g<String, Bitmap>(20);
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_app_logo);
		}
	}

	public static void cacheBitmap(String key, Bitmap bitmap) {
		// Stores a bitmap only for a non-null key that is not yet cached. A null bitmap is
		// replaced by defaultBitmap, or skipped if that was never decoded.
		if (key != null && getCachedBitmap(key) == null) {
			if (bitmap == null) {
				if(defaultBitmap == null) {
					return;
				}
				bitmap = defaultBitmap;
			}
			bitmapCache.a();
			bitmapCache.a(key, bitmap);
		}
	}

	public static Bitmap getCachedBitmap(String key) {
		return bitmapCache.a(key);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug("ResAppMain", "entered onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Logger.debug("ResAppMain", "in onHandleIntent, with messageType: " + messageType);

		// Intents with empty extras and messages of type send_error or deleted_messages do
		// nothing, but still reach the wake-lock release below.
		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
			} else if ("deleted_messages"
					.equals(messageType)) {
			} else if ("gcm"
					.equals(messageType)) {
				// The parser is created and initialized on the first gcm message, then reused for
				// later intents on this instance.
				if (messageParser == null) {
					messageParser = new MessageParser(this);
					messageParser.init();
				}
				Logger.debug("receiver", "Bundle is: " + extras.getString("msg"));
				NotificationItem newItem = messageParser.parse(extras);
				String advertID = newItem.getAdvertId();
				String imageUrl = newItem.getImageUrl();
				String text = newItem.getText();

				int trigger_sound = newItem.getTriggerSound();
				Intent updateIntent = new Intent("update-yourself");
				// The value handed to store is -1 when a notification is shown and 0 when the
				// running activity is asked to play a sound. The value store returns goes out as
				// table_row.
				long row_loc = 0;
				//If activity is NOT running, create a notification
				if (!MainActivity.isRunning()) {
					row_loc = -1;
					Logger.debug("receiver", "Activity is not running, creating notification");
					//Display notification
					showNotification(text, advertID, imageUrl);
				} else {
					Logger.debug("receiver", "Activity is running, just playing sound");
					
					updateIntent.putExtra("play_sound", "YES");
				}
				updateIntent.putExtra("message", "update-yourself");
				newItem.setNotified(true);
				row_loc = newItem.store(row_loc);
				updateIntent.putExtra("table_row", row_loc);
				if (trigger_sound == 1) {
					updateIntent.putExtra("row_to_hide", newItem.getRowToHide());
				} else {
					updateIntent.putExtra("row_to_hide","");
				}
				android.support.v4.c.i.a(this).a(updateIntent);
				Logger.debug("receiver","BroadCasting " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	//---creating a notification
	private void showNotification(String advertName, String coupon, String imageUrl) {
		Bitmap bitmap = getCachedBitmap(imageUrl);
		// Get notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Creates an explicit intent for MainActivity
		Intent resultIntent = new Intent(this, MainActivity.class);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// With request code 0, FLAG_CANCEL_CURRENT cancels any earlier pending intent of this
		// form, so only the newest tap target is live.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		af.d o = new af.d(this)
			.a(com.welverex.resapp.R.drawable.default_app_logo)
			.a(advertName + ":").
			b(coupon);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		o.a(alarmSound);
		// Android reads this pattern as a 300 ms delay, then 300 ms on, 300 ms off and 300 ms on.
		long[] pattern = {300, 300, 300, 300};
		o.a(pattern);
		o.a(resultPendingIntent);
		o.a(true);
		if (bitmap != null) {
			o.a(bitmap);
			// Every notification uses id 1, so a new message replaces the previous one instead of
			// stacking.
			notificationManager.notify(1, o.a());
		} else {
			// On a cache miss, nothing is posted here; the listener posts the notification once
			// the download delivers a bitmap.
			final ImageDownloadTask task = new ImageDownloadTask(new ImageLoadListener(imageUrl, o, notificationManager));
			task.execute(imageUrl);
			// run the handler that kills the download if it takes too long (5 seconds)
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// This runs on the main looper 5000 ms after the download starts and cancels
					// it only if it is still running.
					if (task.getStatus() == AsyncTask.Status.RUNNING) {
						task.cancel(true); // cancel the task
					}
				}
			}, 5000);
		}
	}

	public class ImageLoadListener implements BitmapLoadListener {

		String imageUrl;
		af.d o;
		NotificationManager notificationManager;

		public ImageLoadListener(String imageUrl, af.d o, NotificationManager notificationManager) {
			this.imageUrl = imageUrl;
			this.o = o;
			this.notificationManager = notificationManager;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap) {
			// A null bitmap goes to the builder as it is, but cacheBitmap stores defaultBitmap for
			// it when one exists.
			o.a(bitmap);
			Logger.debug("ResAppMain", "setting bitmap in listener.");
			cacheBitmap(imageUrl, bitmap);
			notificationManager.notify(1, o.a());
		}
	}
}
