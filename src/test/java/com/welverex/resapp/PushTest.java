/*
 * Drives the Firebase messaging service with pushes built in the test, under Robolectric, and
 * checks three outcomes. With the main screen paused, a push is stored and posted as a
 * notification. With the main screen showing, the push is broadcast to that screen, which plays a
 * tone. A push with no message text is dropped. Each test gets a fresh service from setUp after
 * the test server is started, and reads stored pushes back through the pushes DAO.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.NotificationItem;
import app.core.PushesDao;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Rebuilt by setUp before each test, so no test sees a service left over from another.
     */
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        startServer();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Builds a data-only push whose fields are all strings, which is why the type is turned into
     * text. Only the type and the sender id vary between calls; the timestamp, sender name, url
     * data and message are the same for every push.
     */
    private static RemoteMessage push(int type, String from) {
        Map<String, String> data = new HashMap<>();
        data.put("timestamp", "1700000000");
        data.put("mtype", "" + type);
        data.put("fromUid", from);
        data.put("fromName", "Bob");
        data.put("urldata", "42");
        data.put("msg", "hello");
        return new RemoteMessage("server", data, null);
    }

    /**
     * Opens a new DAO on each call and reads at most 10 stored pushes from offset 0. The tests
     * only check whether the list is empty or look at its first row.
     */
    private static List<NotificationItem> stored() {
        PushesDao dao = new PushesDao(context());
        dao.open();
        return dao.listPushes(10, 0);
    }

    @Test
    public void backgroundPushIsStoredAndNotifiedWithTheSendersPicture() throws Exception {
        // Marks the main screen as paused, so the service takes the notification path rather than
        // the broadcast path used in the foreground test.
        MainActivity.markPaused();
        service.onMessageReceived(push(3, "bob"));
        assertEquals("bob", stored().get(0).getUserId());
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // The notification is polled for rather than asserted at once, because it is posted by
        // work that finishes after onMessageReceived returns. The checks below expect a large icon
        // and a cached bitmap for the sender's picture URL.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob:", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        assertNotNull(MyFirebaseMessagingService.getBitmapFromCache("https://pl.studydoc.example/160/bob.jpg"));
    }

    @Test
    public void foregroundPushTellsTheMainScreenWhichPlaysTheTone() throws Exception {
        link("alice", "482913");
        // Registers media info for the raw tone resource so Robolectric's MediaPlayer shadow can
        // prepare and start that source. Without it, the shadow has no data for the URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName()
                + "/" + R.raw.b), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setting up MainActivity puts the app in the foreground, so the push below is expected to
        // be broadcast rather than notified.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the anonymous receiver hand the broadcast intent back to the
        // test.
        Intent[] broadcast = new Intent[1];
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast[0] = intent;
            }
        }, new IntentFilter("update-yourself"));
        service.onMessageReceived(push(1, "bob"));
        // Runs pending main-looper work so the local broadcast is delivered, and the tone started,
        // before the assertions run.
        idle();
        // These are the extras expected for a type 1 push from bob: the row to hide, and a flag
        // that asks for the sound. No notification may be posted in this case.
        assertEquals("inbox_bob_1", broadcast[0].getStringExtra("row_to_hide"));
        assertEquals("YES", broadcast[0].getStringExtra("play_sound"));
        assertTrue(shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // The player is read by reflection; get(null) works only because mediaPlayer is a static
        // field.
        Field player = MainActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(null)).getState());
    }

    @Test
    public void pushWithoutAMessageIsDropped() {
        // The message field is removed from the built push's data, and the service must then store
        // nothing.
        RemoteMessage bad = push(1, "bob");
        bad.getData().remove("msg");
        service.onMessageReceived(bad);
        assertTrue(stored().isEmpty());
    }
}
