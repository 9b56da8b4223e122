/*
 * Shows the stored push alerts as an HTML table in a WebView and routes taps on its links.
 * loadAlerts builds the page from PushesDao rows, renders each one against the last-seen alert id
 * kept in SharedPreferences, then advances that id. A tapped server link is kept in pendingUrl
 * while SessionTokenTask runs, and onStokenReceived then reads it and opens the link in an
 * external browser, so the two methods share that field. The inbox link opens the Inbox activity,
 * and any other link goes straight to an external app.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.NotificationItem;
import app.core.PushesDao;
import app.core.ServerUrls;
import app.core.SessionTokenTask;
import app.core.TokenListener;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.URLEncoder;
import java.util.List;

public class Alerts extends AppCompatActivity implements TokenListener {
    private PushesDao alertStore;
    private WebView webView;
    private boolean webViewSetUp = false;
    private boolean startupChecked = false;
    /**
     * Holds the last server link tapped. Each new tap overwrites it, so if two taps happen before
     * a token reply arrives, the browser opens the later one.
     */
    private String pendingUrl = "";

	/**
	 * commit writes synchronously, so a getLastAlertId call made right after this sees the new
	 * value.
	 */
	private void saveLastShownAlertId(long id) {
		SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("last_alert_id", id);
		editor.commit();
		AppLog.info("Alerts", "DONE!! Saving lastShown: " + id);
	}

	private static boolean isServerUrl(String url) {
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		String host = target.getHost();
		if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
			return false;
		}
		// With no baseUrl set, serverHost is null and equalsIgnoreCase(null) is false, so only the
		// fixed host can match.
		String serverHost = ServerUrls.baseUrl == null ? null : Uri.parse(ServerUrls.baseUrl).getHost();
		return host.equalsIgnoreCase("www.docshare.example") || host.equalsIgnoreCase(serverHost);
	}

	private void loadAlerts() {
		
		if (alertStore == null) {
			alertStore = new PushesDao(this);
			alertStore.open();
		}
		// If the current layout has no webview, the whole content view is swapped for
		// alert_webview, which replaces the toolbar layout set in onCreate.
		webView = findViewById(R.id.webview);
		if (webView == null) {
			setContentView(R.layout.alert_webview);
			webView = findViewById(R.id.webview);
		}

		// The settings and client are attached only once per activity instance, and later calls
		// only rebuild the page.
		if (!webViewSetUp) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean retVal = false;

					AppLog.info("Alerts", "notiWebview request for: " + url);
					// The inbox row's link opens the Inbox screen. Returning false also lets the
					// WebView load the tapped URL.
					if (url.equals(ServerUrls.baseUrl + "/inb")) {
						String inboxUrl = ServerUrls.baseUrl + "/inb";
						Intent browserIntent  = new Intent(Alerts.this,Inbox.class);
						browserIntent.putExtra("go_to_url", inboxUrl);
						startActivity(browserIntent);
						AppLog.info("Alerts", "inbox alert! Let's launch the activity");
					}
					else if (isServerUrl(url)) {
						// Returning true below stops the WebView from loading this link. The
						// browser opens it later, from onStokenReceived.
						pendingUrl = url;
						AppLog.info("downloader", "initiating stoken for: " + pendingUrl);
						new SessionTokenTask(Alerts.this).execute(MainActivity.username);
						retVal = true;
					}
					else {
						AppLog.info("Alerts", "launching intent for: " + url);
						Intent browserIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getApplicationContext().getPackageName());
						startActivity(browserIntent);
						retVal = true;
					}

					return retVal;
				}
			});

			webViewSetUp = true;
		}


		webView.setVisibility(View.VISIBLE);
		List<NotificationItem> alerts = alertStore.listPushes(100,0);
		String html = NotificationItem.htmlHeader();
		int sz = alerts.size();
		if (sz == 0) {
			html += "<tr><td align=\"center\" colspan=\"4\"><div style=\"font-size:1.2em;padding:20px;border-radius:8px;\">Your DocShare alerts will appear here.  These will include events of interest to you, such as when you receive an inbox message, someone comments on or rates any of your responses, Friend requests, or one of your Friends uploads a new DocShare, and other similar events.</div></td></tr>";
		}
		else {
			// The mark is read before any row is rendered, so every row is compared with the value
			// from the previous visit, not the one saved below.
			long lastShown = getLastAlertId();
			// Rows are added from the last list item to the first. With three items, indices 2, 1
			// and 0 are appended in that order, so item 0 ends the table.
			for(int i=0; i<sz; i++) {
				html += alerts.get(sz - i - 1).toRowHtml(lastShown);
			}

			// Item 0's alert id is stored as the new mark, and only when it moves forward, so the
			// mark never goes back.
			if (lastShown < alerts.get(0).getAlertId()) {
				saveLastShownAlertId(alerts.get(0).getAlertId());
			}
		}
		html += NotificationItem.htmlFooter();
		// The fixed base URL lets relative links in the rows resolve to that host, so taps on them
		// still pass through shouldOverrideUrlLoading.
		webView.loadDataWithBaseURL("https://www.docshare.example", html, "text/html", "utf-8", null);

	}

	@Override
	public void onStokenReceived(String status, String stoken) {
		// On failure pendingUrl is left in place and nothing opens.
		if (!status.equals("success")) {
			MainActivity.showConnectionError(this);
		}
		else {

			// open it in the external browser
			SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
			String token = sharedPref.getString("fcm_token", "");
			// The target is wrapped in a ping URL that passes the push token, session token and
			// user id, and the original URL is URL-encoded into turl.
			String url = "https://www.docshare.example/m/ping?cmd=gcmlogin&token=" + URLEncoder.encode(token) + "&stoken=" + URLEncoder.encode(stoken) + "&uid=" + URLEncoder.encode(String.valueOf(MainActivity.username)) + "&source=redir&turl=" + URLEncoder.encode(pendingUrl);
			AppLog.info("Alerts", "non local url, passing it to browserIntent: " + pendingUrl);
			Intent browserIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getApplicationContext().getPackageName());
			startActivity(browserIntent);
		}
	}

    @Override
    public void onUpdate(String result, String token) {
        //Nothing to do here.
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_activity);
        //Use the toolbar as the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	loadAlerts();
        startupChecked = MainActivity.checkDismissAllowed(this, startupChecked);
	}

	@Override
	protected void onDestroy() {
		// alertStore is set only by loadAlerts, so the check covers an activity destroyed before
		// that ran.
		if (alertStore != null) {
			alertStore.close();
		}
		super.onDestroy();
	}

	/**
	 * Returns 0 when no mark has been saved yet, so on the first visit any alert with a positive
	 * id advances the mark.
	 */
	public long getLastAlertId() {
		SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		return sharedPref.getLong("last_alert_id", 0);
	}

}
