/*
 * Opens the app's web screens, Inbox, Hangout, Alerts and ResFinder, under Robolectric. It checks
 * which URL each one loads, what happens at login, and how its WebViewClient sorts links. Server
 * pages stay in the view, with shouldOverrideUrlLoading returning false. Other links are handed to
 * a started intent. With no network, a link is blocked and a connection-error dialog is shown.
 * Pages that load after a login are awaited with waitFor, because the login runs as background
 * work against the test server.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.PushesDao;
import app.core.ServerUrls;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /**
     * Puts the target URL in go_to_url and runs the full lifecycle, so the screen has read the
     * extra by the time it is returned.
     */
    private static <T extends Activity> T open(Class<T> type, String url) {
        return Robolectric.buildActivity(type, new Intent(context(), type).putExtra("go_to_url", url)).setup().get();
    }

    private static String loaded(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getWebViewClient();
    }

    /**
     * Setting a null active network makes the screens treat the device as offline.
     */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void inboxLogsInSavesCookiesAndLoadsTheInbox() throws Exception {
        link("alice", "482913");
        Inbox inbox = open(Inbox.class, ServerUrls.baseUrl + "/inb");
        // The inbox page is loaded only after the login finishes, so the test polls for it.
        waitFor(() -> loaded(inbox, R.id.myWebView) != null);
        assertEquals(ServerUrls.baseUrl + "/inb", loaded(inbox, R.id.myWebView));
        String session = prefs().getString("fcm_sess", "");
        assertTrue(session, session.startsWith("SessionID="));
        // The stored cookie has the form SessionID=<id>; and so on. The id is cut out between the
        // 10-character prefix "SessionID=" and the first semicolon, and the server must map it to
        // alice.
        assertEquals("alice", StandInServer.sessions.get(session.substring(10, session.indexOf(';'))));
        assertTrue(prefs().getString("fcm_tokenid", "").startsWith("TokenID="));
    }

    @Test
    public void inboxLoginFailureShowsTheConnectionError() throws Exception {
        link("alice", "482913");
        // A wrong stored token makes the login fail, so nothing loads and the connection-error
        // dialog appears.
        prefs().edit().putString("fcm_token", "not-the-token").commit();
        Inbox inbox = open(Inbox.class, ServerUrls.baseUrl + "/inb");
        waitForDialog("Could not connect to server");
        assertNull(loaded(inbox, R.id.myWebView));
    }

    @Test
    public void inboxKeepsServerLinksAndSendsOthersToABrowser() throws Exception {
        link("alice", "482913");
        prefs().edit().putString("fcm_sess", "SessionID=s; Path=/").commit();
        Inbox inbox = open(Inbox.class, ServerUrls.baseUrl + "/inb");
        WebView view = inbox.findViewById(R.id.myWebView);
        // A link under the server base stays in the WebView (false). A link to another host
        // returns true and opens a browser with that URL.
        assertFalse(client(inbox, R.id.myWebView).shouldOverrideUrlLoading(view, ServerUrls.baseUrl + "/inb?page=2"));
        assertTrue(client(inbox, R.id.myWebView).shouldOverrideUrlLoading(view, "https://elsewhere.example/x"));
        assertEquals("https://elsewhere.example/x", nextStarted(inbox).getDataString());
        // Once offline, even a server link is intercepted and answered with the connection-error
        // dialog.
        goOffline();
        assertTrue(client(inbox, R.id.myWebView).shouldOverrideUrlLoading(view, ServerUrls.baseUrl + "/inb"));
        waitForDialog("Could not connect to server");
    }

    @Test
    public void chatButtonOpensTheHangoutAfterLogin() throws Exception {
        link("alice", "482913");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnChat).performClick();
        Intent intent = nextStarted(main);
        // The chat button starts Hangout with the chat URL, and the test builds Hangout from that
        // same intent.
        assertEquals(ServerUrls.baseUrl + "/chat?icse&m=1&hu=1", intent.getStringExtra("go_to_url"));
        Hangout hangout = Robolectric.buildActivity(Hangout.class, intent).setup().get();
        waitFor(() -> loaded(hangout, R.id.hangoutWebView) != null);
        assertEquals(ServerUrls.baseUrl + "/chat?icse&m=1&hu=1", loaded(hangout, R.id.hangoutWebView));
        WebView view = hangout.findViewById(R.id.hangoutWebView);
        assertFalse(client(hangout, R.id.hangoutWebView).shouldOverrideUrlLoading(view, ServerUrls.baseUrl + "/chat?x"));
        assertTrue(client(hangout, R.id.hangoutWebView).shouldOverrideUrlLoading(view, "https://www.studyhub.example/"));
        assertEquals(Intent.ACTION_VIEW, nextStarted(hangout).getAction());
    }

    private Alerts openAlerts() {
        return Robolectric.buildActivity(Alerts.class).setup().get();
    }

    @Test
    public void alertsRenderStoredPushesOrTheEmptyText() throws Exception {
        // With no pushes stored, the alerts page shows the empty text.
        assertTrue(shadowOf((WebView) openAlerts().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("Your DocShare alerts will appear here"));
        PushesDao pushes = new PushesDao(context());
        pushes.open();
        // These are three pushes of types 1, 3 and 12. The type 3 push's url data 77 becomes a
        // document link. The type 12 push's url data is used as the link itself, with its quote
        // escaped for the single-quoted JavaScript string.
        pushes.insertPush(1700000000, 1, "bob", "Bob", "", "hi");
        pushes.insertPush(1700000100, 3, "carol", "Carol", "77", "new paper");
        pushes.insertPush(1700000200, 12, "dan", "Dan", "https://www.docshare.example/q?t=it's", "see this");
        String html = shadowOf((WebView) openAlerts().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The type 1 alert text comes before the type 3 text in the page, matching their insertion
        // order.
        assertTrue(html.indexOf("Uploaded a new StudyDoc") > html.indexOf("One or more new Inbox messages."));
        assertTrue(html.contains("location.href='https://www.studydoc.example/f/r?id=77'"));
        assertTrue(html.contains("location.href='https://www.docshare.example/q?t=it\\'s'"));
        // Opening the page records the highest alert id shown, which is 3 after three inserts.
        assertEquals(3, prefs().getLong("last_alert_id", 0));
    }

    @Test
    public void alertLinksOpenInboxServerPagesOrABrowser() throws Exception {
        String token = link("alice", "482913");
        Alerts alerts = openAlerts();
        WebView view = alerts.findViewById(R.id.webview);
        WebViewClient client = client(alerts, R.id.webview);
        // A server inbox link starts the Inbox screen with that URL in go_to_url instead of
        // loading it in place.
        client.shouldOverrideUrlLoading(view, ServerUrls.baseUrl + "/inb");
        Intent inbox = nextStarted(alerts);
        assertEquals(Inbox.class.getName(), inbox.getComponent().getClassName());
        assertEquals(ServerUrls.baseUrl + "/inb", inbox.getStringExtra("go_to_url"));

        // An ftp link, and a link to the bare host without www, go straight to a browser.
        assertTrue(client.shouldOverrideUrlLoading(view, "ftp://www.docshare.example/a"));
        assertEquals("ftp://www.docshare.example/a", nextStarted(alerts).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://docshare.example/a"));
        assertEquals("https://docshare.example/a", nextStarted(alerts).getDataString());

        // An http link to the document host is wrapped. The app first gets an stoken for the user
        // from the server, then opens a login URL carrying the app token, that stoken, and the
        // encoded target as turl. The browser intent is awaited because the stoken request
        // finishes in the background.
        String target = "http://www.docshare.example/f/r?id=5";
        assertTrue(client.shouldOverrideUrlLoading(view, target));
        Intent browser = waitForStarted(alerts);
        assertTrue(browser.getDataString().startsWith("https://www.docshare.example/m/ping?cmd=gcmlogin&token=" + token));
        assertEquals("alice", StandInServer.stokens.get(browser.getData().getQueryParameter("stoken")));
        assertTrue(browser.getDataString().endsWith("&turl=" + URLEncoder.encode(target, "utf-8")));
    }

    @Test
    public void finderLogsInAndLoadsTheLastChoicesWithTheBridge() throws Exception {
        link("alice", "482913");
        // lastChoices stores a type and a subject, which ResFinder later adds to its URL as query
        // parameters.
        new WebBridge(Robolectric.buildActivity(Activity.class).get()).lastChoices("notes", "math");
        // Only create() runs here; the login and the page load happen in the background and are
        // awaited.
        ResFinder finder = Robolectric.buildActivity(ResFinder.class).create().get();
        waitFor(() -> loaded(finder, R.id.webViewFinder) != null);
        assertEquals(ResFinder.finderUrl + "?type=notes&subject=math", loaded(finder, R.id.webViewFinder));
        assertTrue(prefs().getString("fcm_sess", "").startsWith("SessionID="));
        assertTrue(shadowOf(finder.webView).getJavascriptInterface("JSInterface") instanceof WebBridge);
    }

    @Test
    public void finderKeepsSitePagesOpensOthersOutsideAndStopsOffline() throws Exception {
        ResFinder finder = Robolectric.buildActivity(ResFinder.class).create().get();
        // With no linked account, the finder loads its base URL at once, with no login step.
        assertEquals(ResFinder.finderUrl, loaded(finder, R.id.webViewFinder));
        WebViewClient client = client(finder, R.id.webViewFinder);
        // Only https pages on the main host stay in the view; the same path over http, and a page
        // on another subdomain, both open outside.
        assertFalse(client.shouldOverrideUrlLoading(finder.webView, "https://www.studyhub.example/r/abc"));
        assertTrue(client.shouldOverrideUrlLoading(finder.webView, "http://www.studyhub.example/r/abc"));
        assertEquals("http://www.studyhub.example/r/abc", nextStarted(finder).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(finder.webView, "https://pl.studyhub.example/x"));
        assertEquals("https://pl.studyhub.example/x", nextStarted(finder).getDataString());
        goOffline();
        // When offline, the finder's own URL is blocked without starting any activity, and the
        // connection-error dialog follows.
        assertTrue(client.shouldOverrideUrlLoading(finder.webView, ResFinder.finderUrl));
        assertNull(nextStarted(finder));
        waitForDialog("Could not connect to server");
    }
}
