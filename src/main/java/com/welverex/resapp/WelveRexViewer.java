/*
 * Shows one stored paper's pages in a WebView. The path comes from the "welverex_path" extra or,
 * failing that, from the first row the DAO lists. The title read from the DAO goes to the action
 * bar. An HTML page of the paper's GIF files is then loaded against a file base URL, so the bare
 * image names resolve inside the paper's folder. The DAO is closed on both exits, before any file
 * work starts.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.RespapersDao;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the pages of one stored paper, the one named by the "welverex_path" extra or else the
 * first in the list, in a WebView that has the JS bridge attached.
 */
public class WelveRexViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_webview);
        WebView webView = findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new WebBridge(this), "JSInterface");

        RespapersDao dao = new RespapersDao(getApplicationContext());
        dao.open();
        String path = getIntent().getStringExtra("welverex_path");
        if (path == null) {
            List<DownloadEntry> papers = dao.listRespapers(1, 0);
            if (papers.size() > 0) {
                path = papers.get(0).path;
            }
        }
        if (path == null) {
            dao.close();
            webView.loadData("<html><body><p>No ResPaper is downloaded yet.</p></body></html>", "text/html", "utf-8");
            return;
        }
        getSupportActionBar().setTitle(dao.getWelverexByPath(path).title);
        dao.close();

        // Drops the leading slash and turns the other slashes into dots, so "/x/chem-2020" maps to
        // the folder "x.chem-2020" under the files dir.
        File folder = new File(getFilesDir(), path.substring(1).replace('/', '.'));
        // list gives null when the folder is missing or unreadable; the next check turns that into
        // an empty page.
        String[] pages = folder.list((dir, name) -> name.endsWith(".gif"));
        if (pages == null) {
            pages = new String[0];
        }
        // Names are sorted as plain strings, which fixes the order the pages appear in.
        Arrays.sort(pages);
        String html = "<html><body style=\"margin:0px;\">";
        for (String page : pages) {
            html += "<img src=\"" + page + "\" style=\"width:100%;\"/>";
        }
        html += "</body></html>";
        AppLog.info("viewer", "showing " + pages.length + " pages of " + path);
        // The trailing slash keeps the folder itself as the base when the relative image names
        // resolve.
        webView.loadDataWithBaseURL("file://" + folder.getPath() + "/", html, "text/html", "utf-8", null);
    }
}
