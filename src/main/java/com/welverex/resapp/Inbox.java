/*
 * Opens the page named by the go_to_url extra in a WebView, running LoginTask first when no
 * session is stored. onCreate either calls loadPage at once or waits for onLoginResult, which
 * stores the new session and token and then calls loadPage. The WebView client stops page loads
 * and blocks link taps while offline. It keeps links under ServerUrls.baseUrl in the view, opens
 * others in an external app, and shows a single connection toast for errors seen once a load has
 * reached full progress.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.LoginListener;
import app.core.LoginTask;
import app.core.ServerUrls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Inbox extends AppCompatActivity implements LoginListener {
    private WebView webView;
	private boolean webViewSetUp = false;
    private String url = "";
	private String username = "";
	private String sessionId = "";
	/**
	 * Once true it is never reset, so the toast appears at most once per activity instance.
	 */
	private boolean errorShown = false;
    private boolean startupChecked = false;

	private void loadPage() {
		webView = findViewById(R.id.myWebView);
		if (webView == null) {
			setContentView(R.layout.res_webview);
			webView = findViewById(R.id.myWebView);
		}
		else {
			// A reused view drops the back history of earlier pages before loading again.
			webView.clearHistory();
		}
		
		if (!webViewSetUp) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					boolean state = MainActivity.isNetworkConnected(Inbox.this);
					AppLog.info("intstate", "internet connection state: " + state);
					if (!state) {
						MainActivity.showConnectionError(Inbox.this);
						view.stopLoading();
					}
				}
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// WebResourceError.getDescription and WebResourceRequest.getUrl need API 23,
					// so older devices skip this log line.
					if (Build.VERSION.SDK_INT >= 23) {
						AppLog.info("inbox", "error: " + error.getDescription() + ", request was: " + request.getUrl());
					}
					if (!errorShown) {
						// The toast shows only when the error arrives with progress at 100.
						// Earlier errors leave errorShown false, so a later error can still show
						// it.
						if (view.getProgress() == 100) {
							errorShown = true;
							Toast.makeText(getApplicationContext(), "Could not connect to messaging server.  Check your internet connection", Toast.LENGTH_LONG).show();
						}
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean retVal = true;
					// state only feeds the log, and the decision below queries connectivity again.
					// When offline the method returns true, so the tapped link is not loaded
					// anywhere.
					boolean state = MainActivity.isNetworkConnected(Inbox.this);
					AppLog.info("istate", "internet connection state: " + state);
					if (!MainActivity.isNetworkConnected(Inbox.this)) {
						MainActivity.showConnectionError(Inbox.this);
					}
					else if (url.startsWith(ServerUrls.baseUrl)) {
						retVal = false;
					}
					else {
						AppLog.info("inbox", "launching intent for: " + url);
					    Intent browserIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, MainActivity.appContext.getPackageName());
					    startActivity(browserIntent);
					}

					return retVal;
				}
			});
			
			webViewSetUp = true;
			AppLog.info("inbox", "Loading new url : " + url);
			webView.loadUrl(url);
		}
		else {
			webView.loadUrl(url);
		}
		
		findViewById(R.id.myWebView).setVisibility(View.VISIBLE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_activity);
        //Use the toolbar as the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		url = getIntent().getStringExtra("go_to_url");
		sessionId = MainActivity.getFcmSession(this);
		username = MainActivity.getStoredUsername(this);
		AppLog.info("login-res", "username is :" + username + ", sessionid present: " + !"".equals(sessionId));
		if ("".equals(sessionId)) {
		    new LoginTask(this).execute(username, MainActivity.getFcmToken(this));
		}
		else {
		    loadPage();
		}
        startupChecked = MainActivity.checkDismissAllowed(this, startupChecked);
    }

    @Override
    public void onLoginResult(String status, String session, String token) {
        // The session and token are saved before loadPage runs. On failure only the error shows
        // and no page loads.
        if (status.equals("success")) {
            MainActivity.saveFcmSession(this, session);
            MainActivity.saveFcmTokenId(this, token);
            AppLog.info("login-res", "finished login, launching inbox");
            loadPage();
        }
        else {
            MainActivity.showConnectionError(this);
        }
    }

}
