/*
 * Checks the saved-papers list screen and its viewer under Robolectric. Papers are placed in the
 * app database and files dir with storePaper, and the list is read back through its adapter. Taps,
 * long presses, menu items and sync are driven through shadows and listeners. Background work such
 * as sync is awaited by polling the action bar subtitle. setUp starts the test server, clears the
 * username, sets a registration id and records last_sync as now; the sync test later overrides
 * that time.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.RespapersDao;

import core.StokenPostTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ResPapersTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        MainActivity.username = "";
        MainActivity.regId = "reg-1";
        prefs().edit().putLong("last_sync", System.currentTimeMillis()).commit();
    }

    /**
     * setup() runs the whole start-up lifecycle, so the list and its adapter are filled before the
     * test reads them.
     */
    private static ResPapers open() {
        return Robolectric.buildActivity(ResPapers.class).setup().get();
    }

    /**
     * Returns a view's text only when the view is visible, so null means that part of the row is
     * hidden for that position. For example, the header is hidden on a row that continues the
     * subject above it.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static RespapersDao dao() {
        RespapersDao dao = new RespapersDao(context());
        dao.open();
        return dao;
    }

    @Test
    public void listGroupsPapersBySubjectWithTheirDetails() throws Exception {
        storePaper("/alice/physics-2019", 1700000000);
        storePaper("/bob/chemistry-2020", 1705000000);
        storePaper("/alice/maths-2021", 1710000000);
        // Gives the maths paper a new title and the subject Physics, so it joins the physics
        // paper. The list then holds a Chemistry header row, two Physics rows and a trailing
        // finder row: four positions in all.
        dao().updateWelverex("/alice/maths-2021", "Mechanics (2021)", "|", 2, 10, 2, "", 2021, "Physics", 12, "", 102, 1710000000);
        ListView list = open().findViewById(R.id.res_listview);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        // Row 0 carries the subject header and every detail field. Its title is split into a name
        // line and a year line.
        View first = adapter.getView(0, null, list);
        assertEquals("Chemistry", text(first, R.id.header_text));
        assertEquals("Chemistry Paper 1 \n(2020)", text(first, R.id.file_title));
        assertEquals(" by bob\n 2 pages, 8 questions, 3 responses", text(first, R.id.file_detail));
        assertTrue(text(first, R.id.file_date).startsWith(" Last modified"));
        assertEquals("Physics", text(adapter.getView(1, null, list), R.id.header_text));
        assertEquals("Mechanics \n(2021)", text(adapter.getView(1, null, list), R.id.file_title));
        // The second Physics row continues the group above it, so its header is hidden and text
        // returns null.
        assertNull(text(adapter.getView(2, null, list), R.id.header_text));
        // The last position is a plain TextView rather than a paper row, so it is cast and read
        // directly.
        assertEquals("Search papers.example for Other ResPapers", ((TextView) adapter.getView(3, null, list)).getText());
    }

    @Test
    public void emptyListShowsAStarterRowThatOpensTheFinder() {
        ResPapers papers = open();
        ListView list = papers.findViewById(R.id.res_listview);
        // With no stored papers, the only row is a starter row, and clicking position 0 starts
        // ResFinder.
        assertEquals("Let's get started with downloading some ResPapers!",
                text(list.getAdapter().getView(0, null, list), R.id.file_title));
        list.performItemClick(null, 0, 0);
        assertEquals(ResFinder.class.getName(), nextStarted(papers).getComponent().getClassName());
    }

    @Test
    public void tapOpensTheViewerAndLongPressSelectsForDeletion() throws Exception {
        storePaper("/alice/physics-2019", 1700000000);
        storePaper("/bob/chemistry-2020", 1705000000);
        ResPapers papers = open();
        ListView list = papers.findViewById(R.id.res_listview);
        // Position 1 is the physics paper, listed after the Chemistry paper, so the tap opens the
        // viewer with that paper's path.
        list.performItemClick(null, 1, 1);
        assertEquals("/alice/physics-2019", nextStarted(papers).getStringExtra("welverex_path"));
        // The long press calls the listener directly with a new empty view. Selecting a paper
        // shows the delete control and hides the add control.
        list.getOnItemLongClickListener().onItemLongClick(list, new View(papers), 1, 1);
        assertEquals(View.VISIBLE, papers.findViewById(R.id.res_delete).getVisibility());
        assertEquals(View.INVISIBLE, papers.findViewById(R.id.res_add).getVisibility());
        // A sync run while the selection is active reports no changes, because setUp set last_sync
        // to now.
        shadowOf(papers).clickMenuItem(R.id.action_sync);
        waitFor(() -> "No changes detected.".equals("" + papers.getSupportActionBar().getSubtitle()));
        // deleteResPapers is called with a null view. Nothing is removed until the confirm
        // dialog's positive button is clicked.
        papers.deleteResPapers(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, dao().listRespapers(10, 0).size());
        // Only the selected paper goes, both its row and its folder; the folder name is the path
        // without its leading slash, with the other slashes turned into dots.
        assertFalse(new File(papers.getFilesDir(), "alice.physics-2019").exists());
        assertTrue(new File(papers.getFilesDir(), "bob.chemistry-2020").exists());
    }

    @Test
    public void deleteRecursiveRemovesNestedFolders() throws Exception {
        // Builds a/b/c/x with one byte of content, so deleteRecursive has to empty two nested
        // folders before it can remove the top one.
        File top = new File(context().getFilesDir(), "a");
        new File(top, "b/c").mkdirs();
        Files.write(new File(top, "b/c/x").toPath(), new byte[]{1});
        assertTrue(ResPapers.deleteRecursive(top));
        assertFalse(top.exists());
    }

    @Test
    public void menuGivesHintFinderAndTabsByAccount() {
        ResPapers papers = open();
        shadowOf(papers).clickMenuItem(R.id.action_edit);
        // The edit item only shows a hint toast; the add item starts ResFinder.
        assertEquals("Touch and hold to delete one or more ResPapers.", ShadowToast.getTextOfLatestToast());
        shadowOf(papers).clickMenuItem(R.id.add_welverex_icon);
        assertEquals(ResFinder.class.getName(), nextStarted(papers).getComponent().getClassName());

        // With no linked account, the inbox item shows a dialog whose positive button starts the
        // account flow with main_action set to haveAccount.
        shadowOf(papers).clickMenuItem(R.id.action_inbox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This feature requires the app to be linked"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("haveAccount", nextStarted(papers).getStringExtra("main_action"));

        // Storing a username and a session makes a newly opened screen behave as linked, so its
        // chat item starts MainActivity on the chat tab.
        prefs().edit().putString("fcm_username", "alice").putString("fcm_sess", "SessionID=s; Path=/").commit();
        ResPapers linked = open();
        shadowOf(linked).clickMenuItem(R.id.action_chat);
        Intent tab = nextStarted(linked);
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("chat", tab.getStringExtra("launch_to"));
    }

    @Test
    public void syncWritesChangedPapersAndReportsIt() throws Exception {
        // Sync runs against a linked account; link gets a token from the server and stores it.
        link("alice", "482913");
        // The physics paper is stored with a lower modification time (1600000000) than the
        // 1700000000 the sync leaves in its row, so it is rewritten. The maths paper is left
        // alone, giving a count of one.
        storePaper("/alice/physics-2019", 1600000000);
        storePaper("/alice/maths-2021", 1710000000);
        File folder = new File(context().getFilesDir(), "alice.physics-2019");
        // Overwriting resdata with "old" lets the test check that sync replaced it with the copy
        // from the stubs data folder.
        Files.write(new File(folder, "resdata").toPath(), "old".getBytes());
        // A last_sync of 5 makes the later check that the sync time has moved forward meaningful.
        prefs().edit().putLong("last_sync", 5).commit();
        ResPapers papers = Robolectric.buildActivity(ResPapers.class).create().get();
        shadowOf(papers).clickMenuItem(R.id.action_sync);
        waitFor(() -> "1 ResPapers updated.".equals("" + papers.getSupportActionBar().getSubtitle()));
        assertEquals(1700000000, dao().getWelverexByPath("/alice/physics-2019").modifiedSeconds);
        // The rewritten data file holds the new lastModified as a quoted string.
        assertTrue(new String(Files.readAllBytes(new File(folder, "data").toPath())).contains("\"1700000000\""));
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/papers/alice/physics-2019/resdata").toPath())),
                new String(Files.readAllBytes(new File(folder, "resdata").toPath())));
        assertTrue(MainActivity.getLastSyncTime(context()) > 5);

        // A second sync straight after the first finds nothing to change.
        shadowOf(papers).clickMenuItem(R.id.action_sync);
        waitFor(() -> "No changes detected.".equals("" + papers.getSupportActionBar().getSubtitle()));

        // Posting an unknown stoken to the sync URL drives the failure path, which sets the
        // subtitle to Sync failed.
        new StokenPostTask(papers).execute("https://www.papers.example/sr", "stoken=unknown&uid=alice&files=");
        waitFor(() -> "Sync failed.".equals("" + papers.getSupportActionBar().getSubtitle()));
        // The subtitle is cleared first, to show that onStokenReceived with "fail" sets it again
        // by itself.
        papers.getSupportActionBar().setSubtitle("");
        papers.onStokenReceived("fail", null);
        assertEquals("Sync failed.", "" + papers.getSupportActionBar().getSubtitle());
    }

    @Test
    public void viewerShowsThePagesOfTheStoredPaper() throws Exception {
        // With no stored papers and no path extra, the viewer loads a page saying there is no
        // paper.
        WelveRexViewer empty = Robolectric.buildActivity(WelveRexViewer.class).setup().get();
        assertTrue(shadowOf((WebView) empty.findViewById(R.id.myWebView)).getLastLoadData().data.contains("No ResPaper"));

        storePaper("/bob/chemistry-2020", 1705000000);
        storePaper("/alice/physics-2019", 1700000000);
        Intent intent = new Intent(context(), WelveRexViewer.class).putExtra("welverex_path", "/alice/physics-2019");
        WelveRexViewer viewer = Robolectric.buildActivity(WelveRexViewer.class, intent).setup().get();
        assertEquals("Physics Paper 1 (2019)", viewer.getSupportActionBar().getTitle());
        WebView web = viewer.findViewById(R.id.myWebView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // Pages load with the paper's folder as base URL, ending in a slash, so relative image
        // names such as page1.gif resolve inside that folder. The pages appear in order.
        assertEquals("file://" + new File(viewer.getFilesDir(), "alice.physics-2019").getPath() + "/", page.baseUrl);
        assertTrue(page.data.indexOf("page1.gif") < page.data.indexOf("page2.gif"));
        assertTrue(shadowOf(web).getJavascriptInterface("JSInterface") instanceof WebBridge);

        // Without a path extra, once papers exist, the viewer opens the Chemistry paper, the one
        // listed first.
        WelveRexViewer first = Robolectric.buildActivity(WelveRexViewer.class).setup().get();
        assertEquals("Chemistry Paper 1 (2020)", first.getSupportActionBar().getTitle());
    }
}
