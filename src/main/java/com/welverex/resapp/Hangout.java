/*
 * Opens the page named by the go_to_url extra in a WebView, logging in first when no session is
 * stored. onCreate reads the URL, session and username. With an empty session it starts LoginTask,
 * and onLoginResult saves the new session and token before calling loadPage; otherwise loadPage
 * runs at once. The WebView client stops loads while offline, shows one connection toast on load
 * errors, keeps links starting with ServerUrls.baseUrl inside the view and hands every other link
 * to an external app.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.LoginListener;
import app.core.LoginTask;
import app.core.ServerUrls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Hangout extends AppCompatActivity implements LoginListener {

    private WebView webView;
	private boolean webViewSetUp = false;
    private String url = "";
    private String username = "";
    private String sessionId = "";
    /**
     * Set on the first load error and never cleared, so the toast shows at most once per activity
     * instance.
     */
    private boolean errorShown = false;
    private boolean startupChecked = false;

	private void loadPage() {
		webView = findViewById(R.id.hangoutWebView);
		if (webView == null) {
			setContentView(R.layout.res_webview);
			webView = findViewById(R.id.myWebView);
		}
		else {
			// A reused view drops its back history before the new URL loads.
			webView.clearHistory();
		}
		
		if (!webViewSetUp) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Connectivity is checked at each page start. When offline, the load is
					// stopped and an error is shown.
					boolean state = MainActivity.isNetworkConnected(Hangout.this);
					AppLog.info("intstate", "internet connection state: " + state);
					if (!state) {
						MainActivity.showConnectionError(Hangout.this);
						view.stopLoading();
					}
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
					if (!errorShown) {
						Toast.makeText(getApplicationContext(), "Could not connect to server.  Check your internet connection", Toast.LENGTH_LONG).show();
						errorShown = true;
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean retVal = true;
					
					// This is a case-sensitive prefix test on the baseUrl text. Returning false
					// lets the WebView load the link itself, while true means the link was sent to
					// an external app.
					if (url.startsWith(ServerUrls.baseUrl)) {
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
			AppLog.info("hangout", "Loading new url : " + url);
			webView.loadUrl(url);
		}
		else {
			webView.loadUrl(url);
		}
		
		findViewById(R.id.hangoutWebView).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hangout_activity);
        //Use the toolbar as the action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		url = getIntent().getStringExtra("go_to_url");
		sessionId = MainActivity.getFcmSession(this);
		username = MainActivity.getStoredUsername(this);
		AppLog.info("login-res", "username is :" + username + ", sessionid present: " + !"".equals(sessionId));
		// An empty stored session means no login yet, so the page waits for onLoginResult.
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
	    // On failure only the error is shown and loadPage never runs, so the page stays unloaded.
	    if (status.equals("success")) {
	        MainActivity.saveFcmSession(this, session);
	        MainActivity.saveFcmTokenId(this, token);
            AppLog.info("login-res", "finished login, launching hangout");
            loadPage();
        }
        else {
	        MainActivity.showConnectionError(this);
        }
    }

}
