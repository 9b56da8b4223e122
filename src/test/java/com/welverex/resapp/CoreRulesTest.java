/*
 * Checks the core classes against StandInServer, which is started again before each test. The
 * tests cover the message and link for each notification type and when a row shows the NEW mark.
 * They also cover how pushes are grouped and paged, and how stored papers are listed, updated and
 * deleted. Further tests check when notification preferences reach the server and the login and
 * session-token exchanges. Async tasks are waited on with get or waitFor.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;

import app.core.LoginListener;
import app.core.LoginTask;
import app.core.NotificationItem;
import app.core.NotificationPrefsTask;
import app.core.PushesDao;
import app.core.RespapersDao;
import app.core.ServerUrls;
import app.core.SessionTokenTask;
import app.core.TokenListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /**
     * Every item has a user id containing '<', which the expectations show as '-' in links and
     * element ids. Each also carries the related id "42" and the custom text that type 12 uses.
     */
    private static NotificationItem item(int type, long alertId) {
        return new NotificationItem(1700000000, type, "b<b", null, "42", "custom", alertId);
    }

    @Test
    public void notificationItemMessageAndLinkPerType() {
        String[][] expected = {
                {"One or more new Inbox messages.", ServerUrls.baseUrl + "/inb"},
                {"Just Faved you!", "https://www.studydoc.example/b-b/about"},
                {"Uploaded a new StudyDoc. Check it out!", "https://www.studydoc.example/f/r?id=42"},
                {"Is asking for help on a StudyDoc or question.", "https://www.studydoc.example/f/r?id=42"},
                {"Is inviting you for an STS (Study Together Session).", "https://www.studydoc.example/s/t?id=42"},
                {"custom", "42"}};
        // Each type lines up with the row of expected at the same index; type 12 returns its
        // custom text and uses the bare related id as its link.
        int[] types = {1, 2, 3, 8, 9, 12};
        for (int i = 0; i < types.length; i++) {
            assertEquals(expected[i][0], item(types[i], 0).getPlainMessage());
            assertEquals(expected[i][1], item(types[i], 0).getLink());
        }
        assertEquals("<span class=\"fuid\">b-b:</span><br/>Just Faved you!", item(2, 0).getMessage(true));
    }

    @Test
    public void newMarkShowsForUnseenItemsAndReadInboxRows() {
        // An item with alert id 500 is marked NEW when the last-seen id is 400 but not when it is
        // 500; -1 marks nothing by id.
        assertTrue(item(2, 500).toRowHtml(400).contains(">NEW<"));
        assertFalse(item(2, 500).toRowHtml(500).contains(">NEW<"));
        assertFalse(item(2, 500).toRowHtml(-1).contains(">NEW<"));
        NotificationItem inbox = item(1, 500);
        inbox.setRead(true);
        // A read inbox row still shows NEW with -1, while a read fave row does not.
        assertTrue(inbox.toRowHtml(-1).contains(">NEW<"));
        assertTrue(inbox.toRowHtml(-1).contains("id=\"inbox_b-b_1\""));
        NotificationItem fave = item(2, 500);
        fave.setRead(true);
        assertFalse(fave.toRowHtml(-1).contains(">NEW<"));
    }

    @Test
    public void pushesAreNewestFirstWithOneInboxRowPerUserOnAPage() {
        PushesDao dao = new PushesDao(context());
        dao.open();
        dao.insertPush(100, 1, "bob", "Bob", "", "a");
        dao.insertPush(200, 1, "bob", "Bob", "", "b");
        dao.insertPush(300, 3, "carol", "Carol", "5", "c");
        dao.insertPush(400, 1, "dave", "Dave", "", "d");
        // Four pushes, two of them inbox pushes from one user, give three rows newest first. That
        // user's two pushes appear as one row with alert id 2.
        List<NotificationItem> page = dao.listPushes(10, 0);
        assertEquals(3, page.size());
        assertEquals("dave", page.get(0).getUserId());
        assertEquals("carol", page.get(1).getUserId());
        assertEquals(2, page.get(2).getAlertId());
        // Limit 2 with offset 2 leaves only the grouped row.
        List<NotificationItem> second = dao.listPushes(2, 2);
        assertEquals(1, second.size());
        assertEquals(2, second.get(0).getAlertId());
    }

    @Test
    public void respapersOrderIndentUpdateDeleteAndLookup() throws Exception {
        storePaper("/alice/physics-2019", 1700000000);
        storePaper("/bob/chemistry-2020", 1705000000);
        storePaper("/alice/maths-2021", 1710000000);
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        // Limit 2 returns the Chemistry paper and then the Mathematics one; offset 1 with limit 1
        // returns the maths paper.
        List<DownloadEntry> first = dao.listRespapers(2, 0);
        assertEquals("Chemistry", first.get(0).section);
        assertEquals("Mathematics", first.get(1).section);
        assertEquals("/alice/maths-2021", dao.listRespapers(1, 1).get(0).path);

        assertEquals(10, lineIndent("/alice/physics-2019"));
        dao.updateLineIndent("/alice/physics-2019", 30);
        // The full update comes after the indent change and must leave the indent at 30.
        dao.updateWelverex("/alice/physics-2019", "New", "|", 3, 1, 1, "", 2019, "Physics", 12, "", 101, 1800000000);
        assertEquals(30, lineIndent("/alice/physics-2019"));
        DownloadEntry updated = dao.getWelverexByPath("/alice/physics-2019");
        assertEquals("New", updated.title);
        assertEquals(1800000000, updated.modifiedSeconds);
        assertEquals(3, updated.pageCount);

        dao.deleteWelverex("/alice/physics-2019");
        assertEquals(2, dao.listRespapers(10, 0).size());
        dao.close();
    }

    @Test
    public void notificationPrefsSendOnlyForALinkedUser() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        NotificationPrefsTask fresh = new NotificationPrefsTask(activity);
        assertArrayEquals(new boolean[]{true, true, true, true, true}, fresh.getEnabled());
        assertEquals("New ResPapers", fresh.getLabels()[2]);

        // The username is set but no app token is stored, so the preference is saved locally while
        // nothing reaches the server.
        prefs().edit().putString("fcm_username", "carol").commit();
        fresh.savePrefs(new boolean[]{false, true, true, true, true});
        fresh.get(10, TimeUnit.SECONDS);
        assertNull(StandInServer.disabledTypes.get("carol"));
        assertFalse(prefs().getBoolean("inbox_updates", true));

        // Once the account is linked, saving with every type enabled sends "none".
        link("alice", "482913");
        NotificationPrefsTask all = new NotificationPrefsTask(activity);
        all.savePrefs(new boolean[]{true, true, true, true, true});
        all.get(10, TimeUnit.SECONDS);
        assertEquals("none", StandInServer.disabledTypes.get("alice"));
    }

    @Test
    public void loginSortsCookiesAndFailsOnAWrongToken() throws Exception {
        String token = link("alice", "482913");
        String[] got = new String[3];
        LoginListener listener = (result, session, tokenCookie) -> {
            got[0] = result;
            got[1] = session;
            got[2] = tokenCookie;
        };
        new LoginTask(listener).execute("alice", token);
        waitFor(() -> got[0] != null);
        assertEquals("success", got[0]);
        assertTrue(got[1].startsWith("SessionID=") && got[1].endsWith("; Path=/"));
        assertTrue(got[2].startsWith("TokenID="));

        // Cleared so that waitFor waits for the second login's result rather than seeing the
        // first.
        got[0] = null;
        new LoginTask(listener).execute("alice", "wrong");
        waitFor(() -> got[0] != null);
        assertArrayEquals(new String[]{"fail", null, null}, got);
    }

    @Test
    public void sessionTokenIsIssuedForTheUser() throws Exception {
        String[] got = new String[2];
        new SessionTokenTask(new TokenListener() {
            public void onStokenReceived(String result, String stoken) {
                got[0] = result;
                got[1] = stoken;
            }

            // TokenListener requires onUpdate as well; this test only needs the token callback.
            public void onUpdate(String a, String b) {
            }
        }).execute("guest.uid.reg-1");
        waitFor(() -> got[0] != null);
        assertEquals("success", got[0]);
        // The token has 32 characters, and the server maps it back to the uid that was passed in.
        assertEquals(32, got[1].length());
        assertEquals("guest.uid.reg-1", StandInServer.stokens.get(got[1]));
    }
}
