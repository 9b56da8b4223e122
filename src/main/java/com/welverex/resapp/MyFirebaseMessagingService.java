/*
 * Handles incoming push messages: each data payload is parsed, stored through PushesDao and
 * rendered as an alert row, then sent as a local "update-yourself" broadcast. When MainActivity is
 * not marked resumed, a system notification is posted; otherwise the broadcast asks the open
 * screen to play a sound. The notification's large icon comes from a static bitmap cache keyed by
 * image URL. On a miss, ProfileImageDownloader fetches the image and NotificationIconListener
 * finishes and posts the notification. Every notification uses id 1, so a new one replaces the
 * previous one.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.BitmapCallback;
import app.core.NotificationItem;
import app.core.ProfileImageDownloader;
import app.core.PushesDao;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import android.util.LruCache;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Decoded once from the small-icon drawable, and stored in the cache in place of a null
     * downloaded bitmap.
     */
    public static Bitmap defaultIcon = null;
    private static LruCache<String, Bitmap> bitmapCache = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.warn("FCMService", ">>>onCreate()");
        // Without a sizeOf override, LruCache counts entries, so it keeps the 20 most recently
        // used bitmaps. A new service instance replaces the cache and drops the earlier entries.
        bitmapCache = new LruCache<>(20);
        if (defaultIcon == null) {
            defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_name);
        }
        setupNotificationChannel();
    }

    /**
     * Null keys are ignored and an existing entry is kept, so the first bitmap stored for a URL
     * stays. A null bitmap is replaced by defaultIcon, and nothing is stored when that is missing
     * too.
     */
    public static void saveBitmapToCache(String key, Bitmap bitmap) {
        AppLog.debug("FCMService", "asked to save bitmap to cache: "+key);
        if (key != null && getBitmapFromCache(key) == null) {
            if (bitmap == null) {
                AppLog.debug("FCMService", "bitmap received is null");
                if (defaultIcon == null) {
                    return;
                }
                bitmap = defaultIcon;
            }
            AppLog.debug("FCMService", "saving bitmap to cache: "+key);
            bitmapCache.put(key, bitmap);
        }
    }
    public static Bitmap getBitmapFromCache(String key) {
        return bitmapCache.get(key);
    }

    /**
     * Carries the builder and manager into the download callback, so the notification can be
     * finished and posted once the image arrives.
     */
    public class NotificationIconListener implements BitmapCallback {
        String key;
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        public NotificationIconListener(String key, NotificationCompat.Builder builder, NotificationManager manager) {
            this.key = key;
            this.builder = builder;
            this.notificationManager = manager;
        }

        @Override
        public void onBitmapReady(Bitmap bitmap) {
            // A null bitmap still reaches the builder, while the cache stores defaultIcon for the
            // key instead.
            builder.setLargeIcon(bitmap);
            AppLog.info("FCMService", "setting bitmap in listener.");
            saveBitmapToCache(key, bitmap);
            notificationManager.notify(1, builder.build());
        }
    }

    private PushesDao pushStore;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private void setupNotificationChannel() {
        // Channels exist only from Android O onward. The id "res-channel" must match the one given
        // to the builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("res-channel", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void showNotification(String sender, String msg, String imageUrl) {
        // Show big icon for notifications
        Bitmap icon = getBitmapFromCache(imageUrl);
        AppLog.debug("FCMService", "icon " + imageUrl + " from cache is "+icon);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 before creating
        // this one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new NotificationCompat.Builder(this, "res-channel")
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(sender + ":")
            .setContentText(msg);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(soundUri);
        // The values alternate wait and vibrate times in milliseconds: wait 300, vibrate 300, wait
        // 300, vibrate 300, giving two pulses.
        long[] pattern = {300, 300, 300, 300};
        notificationBuilder.setVibrate(pattern);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        // A cache hit posts at once. On a miss nothing appears until the download callback posts
        // it.
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
            notificationManager.notify(1, notificationBuilder.build());
        }
        else {
            ProfileImageDownloader.fetchProfileImage(imageUrl, new NotificationIconListener(imageUrl, notificationBuilder, notificationManager));
        }
        AppLog.debug("FCMService", "did notification appear?");
    }

    @Override
    public void onDestroy() {
        if (pushStore != null) {
            pushStore.close();
        }
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppLog.warn("new_regid", "New token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.debug("FCMService", "FCM Message From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (!remoteMessage.getData().isEmpty()) {
            AppLog.debug("FCMService", "FCM Message data payload is '" + remoteMessage.getData() + "'");
            try {
                // getString("msg") below throws JSONException when the key is missing, which skips
                // storing and broadcasting this message.
                JSONObject json = new JSONObject(remoteMessage.getData()); 
                AppLog.debug("FCMService", "FCM Message data payload: " + remoteMessage.getData());
                // Opened lazily on the first message and kept open until onDestroy.
                if (pushStore == null) {
                    pushStore = new PushesDao(this);
                    pushStore.open();
                }
                AppLog.info("receiver", "Bundle is: " + json.getString("msg"));
                NotificationItem item = pushStore.insertPushFromJson(json);
                String msg = item.getPlainMessage();
                String imgUrl = item.getImageUrl();
                String source = item.getSenderName();
                int type = item.getType();
                Intent intent = new Intent("update-yourself");
                // toRowHtml gets -1 when a notification was posted and 0 when the screen is open.
                long lastShownId = 0;
                if (!MainActivity.isMarkedResumed()) {
                    AppLog.info("receiver", "Activity is not running, creating notification");
                    lastShownId = -1;
                    showNotification(source, msg, imgUrl);
                }
                else {
                    AppLog.info("receiver", "Activity is running, just playing sound");
                    intent.putExtra("play_sound", "YES");
                }
                intent.putExtra("message", "update-yourself");
                // The item is marked read before its row is rendered for the broadcast.
                item.setRead(true);
                intent.putExtra("table_row", item.toRowHtml(lastShownId));
                // Only type 1 sends its row id in row_to_hide, and other types send an empty
                // value.
                if (type == 1) {
                    intent.putExtra("row_to_hide",item.getRowId());
                }
                else {
                    intent.putExtra("row_to_hide", "");
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                AppLog.info("receiver", "BroadCasting " + json.toString());
            } catch (JSONException e) {
                AppLog.debug("FCMService", "JSONException in notification data payload: " + e.toString());
            }
        }
        else {
            AppLog.debug("FCMService", "FCM Message data payload is empty '" + remoteMessage.getData() + "'");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppLog.debug("FCMService", "FCM Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
