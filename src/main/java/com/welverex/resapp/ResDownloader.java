/*
 * Downloads the file named by the welverex_path extra after fetching a session token. onCreate
 * sets up the toolbar when present and calls startDownload, which shows the title, builds
 * downloadUrl, chooses userId and starts SessionTokenTask. onStokenReceived then reads those two
 * fields, appends the push token, session token and user id, and runs ResourceDownloadTask. When
 * the token request fails, it shows an error dialog instead.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.ResourceDownloadTask;
import app.core.SessionTokenTask;
import app.core.TokenListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.URLEncoder;

public class ResDownloader extends AppCompatActivity implements TokenListener {
    private static String downloadBaseUrl = "https://www.docshare.example/dz?f=";

    private String downloadUrl = "";
    private String userId;

    private void startDownload(String welverexPath, String welverexTitle, String uploaderName) {
        TextView view = findViewById(R.id.title);
        if (view != null) {
            view.setText("Downloading \"" + welverexTitle + "\" by " + uploaderName);
        }

        // The path is form-encoded into the f parameter; for example, "a b/c" becomes "a+b%2Fc".
        downloadUrl = downloadBaseUrl + URLEncoder.encode(welverexPath);
        AppLog.info("downloader", "initiating stoken for: " + downloadUrl);
        userId = MainActivity.username;
        // Without a stored username, a guest id is built from MainActivity.regId.
        if (userId == null || userId.length() == 0) {
            userId = "guest.uid." + MainActivity.regId;
        }

        new SessionTokenTask(this).execute(userId);
    }

    @Override
    public void onUpdate(String result, String token) {
        //Nothing to do here.
    }

    @Override
    public void onStokenReceived(String status, String stoken) {
        if (!status.equals("success")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Could not connect to server.\n\nPlease make sure that an internet connection is available, and try again.\n\nDocShares may also be accessed using a browser through the link www.docshare.example");
            builder.setPositiveButton("OK", null);
            final Dialog dlg = builder.create();
            // The dialog is skipped while the activity is finishing, and any exception thrown by
            // show is ignored.
            if (!isFinishing()) {
                try {
                    dlg.show();
                }
                catch (Exception e) {}
            }

        }
        else {
            SharedPreferences sharedPref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
            String token = sharedPref.getString("fcm_token", "");
            // downloadUrl already holds the ?f= query, so the extra parameters are joined with &.
            String url = downloadUrl + "&token=" + URLEncoder.encode(token) + "&stoken=" + URLEncoder.encode(stoken) + "&uid=" + URLEncoder.encode(userId) + "&source=app";
            ResourceDownloadTask dlTask = new ResourceDownloadTask(this);
            dlTask.execute(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alternate_download_layout);
        // The toolbar and action bar are both null-checked, so a layout without a toolbar still
        // opens.
        View view = findViewById(R.id.toolbar);
        if (view != null) {
            setSupportActionBar((Toolbar) view);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        startDownload(getIntent().getStringExtra("welverex_path"), getIntent().getStringExtra("welverex_title"),
                getIntent().getStringExtra("welverex_uploader"));
    }

    /**
     * Takes a View to fit the android:onClick handler form, and it only closes this screen.
     */
    public void refreshPage(View v) {
        finish();
    }


}
