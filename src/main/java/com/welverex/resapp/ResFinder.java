/*
 * Shows a remote resource-finder page inside a WebView, making sure a stored session exists first.
 * onCreate reads the saved session and username: if a username exists but no session, a LoginTask
 * runs and its onLoginResult callback saves the new session and token before loading the page.
 * Otherwise the page loads at once, after clearing cookies when no user is stored. loadFinderPage
 * builds the target URL from the last saved type and subject, sets up the WebView only on its
 * first call, and marks the activity ready. After that, onResume asks the page to refresh its
 * downloaded list.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.LoginListener;
import app.core.LoginTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ResFinder extends AppCompatActivity implements LoginListener {

    /**
     * Also used as a prefix test in shouldOverrideUrlLoading: any URL beginning with this string
     * stays inside the WebView.
     */
    public static String finderUrl = "https://www.studyhub.example/r3";
    /**
     * Keeps the settings, bridge and client setup to a single pass even when loadFinderPage is
     * called more than once.
     */
    private boolean webViewConfigured = false;
    private String username = "", sessionId = "";
    /**
     * Stays false until loadFinderPage runs, so onResume never touches webView while it is still
     * null during a pending login.
     */
    private boolean ready = false;
    /**
     * Never reset, so the error toast appears at most once for each activity instance.
     */
    private boolean errorShown = false;
    private boolean startupChecked = false;

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finder);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sessionId = MainActivity.getFcmSession(this);
        username = MainActivity.getStoredUsername(this);
        AppLog.info("login-res", "in resfinder, username is :" + username + ", has session: " + (sessionId.length() > 0));

        // With no session and a username, log in first and load the page only from the callback;
        // with no username, start fresh with no cookies; with a stored session, load directly.
        if ("".equals(sessionId) && username.length() > 0) {
            new LoginTask(this).execute(username, MainActivity.getFcmToken(this));
        } else if ("".equals(sessionId) && username.length() == 0) {
            AppLog.info("login-res", "direct launch, first clearing cookies!");
            // Passing null means no callback, so removal finishes in the background without any
            // notice.
            CookieManager.getInstance().removeAllCookies(null);
            loadFinderPage();
        } else {
            AppLog.info("login-res", "direct launch!");
            loadFinderPage();
        }

        // Runs right away on every branch, without waiting for a pending login to finish.
        startupChecked = MainActivity.checkDismissAllowed(this, startupChecked);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ready) {
            webView.loadUrl("javascript:showDownloaded();");
        }
    }

    @Override
    public void onLoginResult(String result, String sessionId, String token) {
        // Only the exact string "success" counts; any other result shows the connection error and
        // leaves the page unloaded.
        if (result.equals("success")) {
            MainActivity.saveFcmSession(this, sessionId);
            MainActivity.saveFcmTokenId(this, token);
            AppLog.info("login-res", "in resfinder, finished login, launching inbox");
            loadFinderPage();
        } else {
            MainActivity.showConnectionError(this);
        }

    } // end onLoginResult

    public void loadFinderPage() {

        webView = findViewById(R.id.webViewFinder);
        // If the view is not found, the layout is inflated again so the WebView exists before it
        // is configured.
        if (webView == null) {
            setContentView(R.layout.activity_finder);
            webView = findViewById(R.id.webViewFinder);
        } else {
            // Clearing history on a reused view stops back navigation from returning to a page
            // shown before this reload.
            webView.clearHistory();
        }

        SharedPreferences settings = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String type = settings.getString("last_type", "");
        String subject = settings.getString("last_sub", "");
        String target = finderUrl;
        // Both values must be non-empty. For example, type "notes" and subject "math" give
        // finderUrl + "?type=notes&subject=math", with the values appended exactly as stored.
        if (type.length() > 0 && subject.length() > 0) {
            target += "?type=" + type + "&subject=" + subject;
        }

        if (!webViewConfigured) {

            // Enable Java Scripts
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // Interface setting for Calling through JAVA code of Webview code
            WebBridge bridge = new WebBridge(this);

            // Adding JS Interface to WebView
            webView.addJavascriptInterface(bridge, "JSInterface");

            // Handle page loads, errors and outside links
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    // check for network connection..
                    boolean isConnected = MainActivity.isNetworkConnected(ResFinder.this);
                    AppLog.info("intstate", "internet connection state: " + isConnected);
                    if (!isConnected) {
                        MainActivity.showConnectionError(ResFinder.this);
                        // Stops the load that just started, so no page request goes out while
                        // offline.
                        view.stopLoading();
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (!errorShown) { // only show once...
                        Toast.makeText(getApplicationContext(), "Could not connect to server.  Check your internet connection",
                                Toast.LENGTH_LONG).show();
                        errorShown = true;
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppLog.info("finder", "will compare: " + url + " to finderUrl: " + finderUrl + ", and baseurl: https://www.studyhub.example");
                    // url is the url coming in from the page being loaded
                    AppLog.info("istate", "internet connection state: " + MainActivity.isNetworkConnected(ResFinder.this));
                    // The connection is checked again before each navigation; returning true
                    // blocks the load while offline.
                    if(!MainActivity.isNetworkConnected(ResFinder.this)){
                        MainActivity.showConnectionError(ResFinder.this);
                        return true;
                    }
                    // Returning false lets the WebView load the URL itself. Anything else,
                    // including http links to the same host, goes to an outside browser.
                    if (url.equals(finderUrl) || url.startsWith(finderUrl) || isSiteUrl(url)) { // loading within this domain, return false;
                        return false;
                    } else {
                        // launch the machine's browser
                        AppLog.info("finder", "launching intent for: " + url);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        // Tags the intent with this app's package, so the browser can group links
                        // opened from this app.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, MainActivity.appContext.getPackageName());
                        startActivity(intent);
                        return true;
                    }
                }

            });

            webViewConfigured = true;
            AppLog.info("finder", "Loading new url : " + target);
            webView.loadUrl(target);
        } else {
            webView.loadUrl(target);
        }
        // Set after the first load call in either branch, so onResume only calls the page script
        // after a load has been requested.
        ready = true;
        findViewById(R.id.webViewFinder).setVisibility(View.VISIBLE);
    }

    /**
     * The scheme must be https and the host must match exactly, ignoring case. Subdomains fail,
     * and a string with no scheme yields null, which gives false.
     */
    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "www.studyhub.example".equalsIgnoreCase(uri.getHost());
    }


} // end class
