/*
 * Calls the page-facing WebBridge methods directly from Java against a plain activity. It checks
 * their effects on stored paper rows, paper folders in the files dir, started intents, dialogs,
 * toasts and the data the server records. Each test starts the test server and builds a new
 * activity and bridge.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import app.core.RespapersDao;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private Activity activity;
    private WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new WebBridge(activity);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void updateResDataWritesTheRowAndFilesButNothingOutsideTheFilesDir() throws Exception {
        storePaper("/alice/physics-2019", 1700000000);
        JSONObject data = new JSONObject(read(new File("stubs/data/papers/alice/physics-2019/data")));
        data.put("Title", "Physics (revised)");
        // updateResData writes the given JSON into the row and into the folder's data file, and
        // writes its third argument unchanged into resdata.
        bridge.updateResData("/alice/physics-2019", data.toString(), "notes");
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        assertEquals("Physics (revised)", dao.getWelverexByPath("/alice/physics-2019").title);
        dao.close();
        File folder = new File(context().getFilesDir(), "alice.physics-2019");
        assertEquals("notes", read(new File(folder, "resdata")));
        assertEquals(data.toString(), read(new File(folder, "data")));

        // The path /.. would point at the parent of the files dir, and the test requires that no
        // resdata file appears there.
        bridge.updateResData("/..", data.toString(), "outside");
        assertFalse(new File(context().getFilesDir().getParentFile(), "resdata").exists());
    }

    @Test
    public void indentAndDownloadedPathsComeFromTheStoredRows() throws Exception {
        storePaper("/alice/physics-2019", 1700000000);
        storePaper("/bob/chemistry-2020", 1705000000);
        // updateIndent writes the LineIndent column, which the test reads back with a raw query.
        bridge.updateIndent("/alice/physics-2019", 25);
        assertEquals(25, lineIndent("/alice/physics-2019"));
        // Downloaded paths come back as folder names joined by semicolons; here the chemistry
        // folder comes before the physics one.
        assertEquals("bob.chemistry-2020;alice.physics-2019", bridge.getDownloadedPaths());
    }

    @Test
    public void pageCallsShareAskForLoginOpenAndToast() throws Exception {
        // The share text is the title plus a page URL in which the dot of the path becomes a dash
        // and .html is added. The chooser intent wraps the send intent in EXTRA_INTENT.
        bridge.shareWelveRex("/alice/physics.2019", "Physics");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Physics\n\nat:\n\nhttps://www.welverex.com/alice/physics-2019.html"));

        // Without an account, askLogin shows a dialog naming the item; its positive button starts
        // the account flow with main_action set to haveAccount.
        bridge.askLogin("Physics");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("To add Physics requires"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("haveAccount", shadowOf(activity).getNextStartedActivity().getStringExtra("main_action"));

        bridge.openWelveRex("/alice/physics-2019");
        assertEquals("/alice/physics-2019", shadowOf(activity).getNextStartedActivity().getStringExtra("welverex_path"));
        bridge.toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doAjaxPostsWithTheSessionCookies() throws Exception {
        // Links an account, then creates ResFinder so that it logs in and stores a session, which
        // doAjax sends with its post.
        link("alice", "482913");
        Robolectric.buildActivity(ResFinder.class).create();
        waitFor(() -> !MainActivity.getFcmSession(context()).isEmpty());
        // The reply is the posted form body followed by a newline, and the server has recorded the
        // note under alice.
        assertEquals("note=hi&page=2\n", bridge.doAjax("/r/save", "note=hi&page=2"));
        assertEquals("hi", StandInServer.ajaxData.get("alice").get("note"));

        // With a stale session id stored, the server's login_required answer is returned as it is.
        prefs().edit().putString("fcm_sess", "SessionID=stale; Path=/").commit();
        assertEquals("login_required\n", bridge.doAjax("/r/save", "note=again"));
    }
}
