package com.welverex.resapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.core.RespapersDao;
import app.core.RespapersDbHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting on the app's background work, linking. */
public final class TestSupport {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return MainActivity.getPrefs(context());
    }

    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once; the condition is checked before the deadline, so a condition
        // met on the last turn still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs the callbacks background work has posted to the main thread, so
            // the check sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Gives background threads time between turns of the main looper.
            Thread.sleep(20);
        }
    }

    /** Waits for an alert dialog whose message contains the text, and returns it. */
    public static AlertDialog waitForDialog(String text) throws InterruptedException {
        // Only the newest dialog is matched; an older one with the text does not count.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a dialog button once the dialog's show listener has run, and lets the click land. */
    public static void click(AlertDialog dialog, int which) {
        // The first idle lets the show listener finish so getButton returns the wired button; the
        // second runs what the click posts.
        idle();
        dialog.getButton(which).performClick();
        idle();
    }

    /** The next activity the app started, past the notification permission request. */
    public static Intent nextStarted(Activity activity) {
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Permission requests the app makes on start are skipped; null when no other activity was
        // queued.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Waits for the next activity the app starts. */
    public static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // One-slot array because the lambda cannot assign a local.
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    /** Gets an app token from the server as the activation step does, and stores a linked account. */
    public static String link(String uid, String code) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.studyhub.example/m/ping").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("cmd=gcmreg&uid=" + uid + "&code=" + code + "&regid=reg-1&type=1").getBytes(StandardCharsets.UTF_8));
        }
        String reply;
        try (InputStream in = conn.getInputStream()) {
            reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A success reply is "success;" followed by the token; any other reply is stored whole as
        // the token.
        String token = reply.replace("success;", "");
        prefs().edit().putString("fcm_username", uid).putString("fcm_registration_id", "reg-1")
                .putString("fcm_token", token).commit();
        // MainActivity's static fields are set to the same account as the prefs.
        MainActivity.username = uid;
        MainActivity.regId = "reg-1";
        MainActivity.appContext = context();
        return token;
    }

    /** Stores a paper of stubs/data as a download leaves it: its row, and its files in its folder. */
    public static void storePaper(String path, long lastModified) throws Exception {
        File source = new File("stubs/data/papers" + path);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(source, "data").toPath())));
        // Stored as a string, the form the data file holds it in.
        data.put("lastModified", "" + lastModified);
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        dao.insertWelverexFromJson(data);
        dao.close();
        // The folder name drops the leading slash and turns slashes into dots:
        // "/alice/physics-2019" becomes "alice.physics-2019".
        File folder = new File(context().getFilesDir(), path.substring(1).replace('/', '.'));
        folder.mkdirs();
        for (File file : source.listFiles()) {
            // Files.copy fails when the target exists, so each path can be stored only once per
            // test.
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
    }

    /** The LineIndent column of a stored paper, which DownloadEntry does not carry. */
    public static int lineIndent(String path) {
        Cursor cursor = new RespapersDbHelper(context()).getReadableDatabase()
                .rawQuery("SELECT LineIndent FROM respapers WHERE Path = ?", new String[]{path});
        // The path must be stored; with no row, getInt throws.
        cursor.moveToFirst();
        int indent = cursor.getInt(0);
        cursor.close();
        return indent;
    }

    private TestSupport() {
    }
}
