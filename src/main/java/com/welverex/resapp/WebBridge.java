/*
 * Exposes methods that page scripts in a WebView call through the JavaScript bridge. They save
 * fetched item data to the database and to per-item files, list and start downloads, open the
 * viewer, share a link, post form data to the site with the user's cookies, and show toasts or a
 * login prompt. The only state kept is the Activity, and each method that touches the database
 * opens its own RespapersDao. Paths arrive slash-separated with a leading slash and are turned
 * into dot-separated names for file folders and for the download list, and startDownload relies on
 * getDownloadedPaths returning that same form.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.RespapersDao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WebBridge {

    /**
     * Supplies the context for databases, the files directory, intents, dialogs and preferences;
     * saveHtml casts it to ResFinder, so that method needs a ResFinder host.
     */
    private Activity activity;

    public WebBridge(Activity activity) {this.activity = activity;}

    @JavascriptInterface
    public void updateResData(String pathName, String data, String resdata) {

        AppLog.info("jsi","request to update resdata");

        RespapersDao dao = new RespapersDao(activity.getApplicationContext());
        dao.open();

        try {

            JSONObject sentObject = new JSONObject(data);
            dao.updateWelverexFromJson(sentObject);
            // Closed as soon as the database update is done so the file writes run without it; the
            // catch also closes it for failures that happen before this line.
            dao.close();

            FileOutputStream fos;
            String fileName;

            // save data to the local file system:
            String mappedPathName = pathName.replace("/",".").substring(1);
            // Runs before any file is opened, so a name that resolves outside the files directory
            // is refused; the database update above has already been applied by then.
            checkInsideFilesDir(mappedPathName);

            fileName = activity.getApplicationContext().getFilesDir()+"/" + mappedPathName + "/resdata";
            AppLog.info("jsi","saving file: " + fileName);
            // Logs at most the first 128 characters, so large payloads do not flood the log.
            AppLog.info("jsi","writing: " + resdata.substring(0,Math.min(128, resdata.length())));
            fos = new FileOutputStream(fileName);
            fos.write(resdata.getBytes());
            fos.close();

            fileName = activity.getApplicationContext().getFilesDir()+"/" + mappedPathName + "/data";
            AppLog.info("jsi","saving file: " + fileName);
            AppLog.info("jsi","writing: " + data);
            fos = new FileOutputStream(fileName);
            fos.write(data.getBytes());
            fos.close();

            AppLog.info("jsi","updateResData request completed");

        } catch (Exception e) {
            dao.close();
            AppLog.info("jsi","updateResData request failed with exception: " + e);
        }
    }

    /**
     * Throws IOException unless the canonical folder lies strictly below the canonical files
     * directory. Because slashes were mapped to dots, pathName "/.." becomes "..", which resolves
     * to the parent and fails. "/." becomes ".", which resolves to the base itself and also fails,
     * because the test appends a separator.
     */
    private void checkInsideFilesDir(String mappedPathName) throws IOException {
        File base = activity.getApplicationContext().getFilesDir().getCanonicalFile();
        File dir = new File(base, mappedPathName).getCanonicalFile();
        if (!dir.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("path outside files directory: " + mappedPathName);
        }
    }

    @JavascriptInterface
    public void updateIndent(String pathName, int newIndent) {

        AppLog.info("jsi","request to change intent");

        RespapersDao dao = new RespapersDao(activity.getApplicationContext());
        dao.open();
        dao.updateLineIndent(pathName, newIndent);
        dao.close();

        AppLog.info("jsi","request completed");
    }

    @JavascriptInterface
    public void shareWelveRex(String welveRexPathName, String newTitle) {

        // Turns dots into hyphens and adds .html: "/a.b" gives "/a-b.html". It is appended
        // straight after the host, so the name should start with a slash.
        String welveRexPathHTML = welveRexPathName.replace(".","-") + ".html";
        String shareMsgText =
            "See this WelveRex:\n\n" + newTitle
                + "\n\nat:\n\n"
                + "https://www.welverex.com" + welveRexPathHTML
                + "\n\nDownload it to the WelveRex App:\n\n"
                + "http://play.google.com/store/apps/details?id=com.welverex.resapp";
        MainActivity.shareText(activity, shareMsgText);

    }

    @JavascriptInterface
    public void askLogin(String newTitle) {
        String message = "To add " + newTitle + " requires the app to be linked to a WelveRex account.  Would you like to do that now?";
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Passing null here and setting the real listeners in onShow means a click no longer
        // dismisses the dialog by default, so each handler calls dismiss itself; getButton returns
        // null until the dialog is shown.
        builder.setPositiveButton("Yes", null);
        builder.setNegativeButton("Not Now", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // then send them to the choose existing account page:
                        Intent goSettings = new Intent(activity,MainActivity.class);
                        // CLEAR_TOP finishes any activities above an existing MainActivity in the
                        // task and brings it to the front with the haveAccount extra.
                        goSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goSettings.putExtra("main_action","haveAccount");
                        activity.startActivity(goSettings);
                        dialog.dismiss();
                    }
                });
                Button ba = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                ba.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    @JavascriptInterface
    public String doAjax(String ajaxUrl, String formData) {

        AppLog.info("ajax","came to doAjax for url: " + ajaxUrl + ", and formdata: " + formData);
        // ajaxUrl is appended directly to the host, so it must begin with "/".
        String httpURL = "https://www.welverex.com" + ajaxUrl;

        try {

            URL url = new URL(httpURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            String ajaxCookies = "UserID=" + MainActivity.getStoredUsername(activity);

            String fcmSession = MainActivity.getFcmSession(activity);
            // Keeps only the text before the first ';': "sess=abc; Path=/" becomes "sess=abc". A
            // stored value with no ';' makes indexOf return -1 and substring throw
            // StringIndexOutOfBoundsException, which the IOException catch below does not handle.
            fcmSession = fcmSession.substring(0,fcmSession.indexOf(";"));
            String tokenId = MainActivity.getFcmTokenId(activity);
            tokenId = tokenId.substring(0,tokenId.indexOf(";"));
            // Produces a header such as "UserID=u;sess=abc;tok=xyz".
            ajaxCookies += ";" + fcmSession + ";" + tokenId;

            AppLog.info("ajax","setting cookies");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie",ajaxCookies);

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(formData);
            out.flush();
            out.close();

            // For an HTTP status of 400 or above, getInputStream throws IOException, so such
            // responses return "AJAX_ERROR".
            InputStreamReader ins = new InputStreamReader(connection.getInputStream());
            BufferedReader in = new BufferedReader(ins);
            StringBuilder res = new StringBuilder();
            String nextLine;
            while ((nextLine = in.readLine()) != null) {
                // readLine strips line endings, so each line gets "\n" back, including a trailing
                // one after the last line.
                res.append(nextLine + "\n");
            }

            String ret = res.toString();
            AppLog.info("ajax","response is : " + ret.substring(0,Math.min(128, ret.length())));
            ins.close();
            in.close();
            return ret;

        } catch (IOException ioe) {
            AppLog.info("login-res","Exception occurred: " + ioe.toString());
        }
        return "AJAX_ERROR";
    }

    @JavascriptInterface
    public String getDownloadedPaths() {
        AppLog.info("jsi","In getDownloadedPaths");
        RespapersDao dao = new RespapersDao(activity.getApplicationContext());
        dao.open();
        List<DownloadEntry> downloads = dao.listRespapers(200,0); // up to 200 files !!
        String ret ="";
        if (downloads != null && downloads.size() > 0) {
            Iterator<DownloadEntry> it = downloads.iterator();
            int count=0;
            while (it.hasNext()) {
                DownloadEntry downloadEntry = it.next();
                // Same mapping as updateResData: "/a/b" becomes "a.b". Dropping the first
                // character before or after the replace gives the same result.
                String pathName = downloadEntry.path.substring(1).replace('/','.');
                ret += pathName + ";";
                count++;
            }
            if (count > 0) {
                // Drops the trailing ';': "a.b;c.d;" becomes "a.b;c.d". With no downloads the
                // method returns an empty string.
                ret = ret.substring(0, ret.length()-1);
                AppLog.info("jsi", "found files: " + ret);
            } else {
                AppLog.info("jsi", "1 NO FILES WERE FOUND to return paths.");
            }
        } else {
            AppLog.info("jsi","2 NO FILES WERE FOUND to return paths.");
        }
        dao.close();
        return ret;
    }

    @JavascriptInterface
    public void startDownload(String pathName, String title, String uploaderID) {

        AppLog.info("jsi","Download request for: " + pathName + ", and: " + title);

        String downloadedPaths = getDownloadedPaths();
        // does it already exist?
        if (downloadedPaths.length() > 0) {
            String mappedPath = pathName.substring(1).replace('/','.');
            // Wrapping both the list and the name in ';' makes this a whole-entry match, so "a.b"
            // is not found inside "a.bc;x.y".
            if ((";" + downloadedPaths + ";").indexOf(";" + mappedPath + ";") >= 0) {
                toast("File is already downloaded!");
                return;
            }
        }

        Intent goDownload = new Intent(activity, ResDownloader.class);
        // The extras carry the original slash form, not the mapped name.
        goDownload.putExtra("welverex_path", pathName);
        goDownload.putExtra("welverex_title", title);
        goDownload.putExtra("welverex_uploader", uploaderID);
        activity.startActivity(goDownload);

    }

    @JavascriptInterface
    public void openWelveRex(String pathName) {

        AppLog.info("jsi","Open request for: " + pathName);

        Intent goWelveRexView = new Intent(activity, WelveRexViewer.class);
        goWelveRexView.putExtra("welverex_path", pathName);
        activity.startActivity(goWelveRexView);

    }

    @JavascriptInterface
    public void saveHtml() {

        AppLog.info("jsi","request to save web archive");

        ((ResFinder)activity).webView.post(new Runnable() {
            @Override
            public void run() {
                ((ResFinder)activity).webView.saveWebArchive(activity.getApplicationContext().getFilesDir()+"/" + "test.mht");
            }
        });

        AppLog.info("jsi","request completed");
    }

    @JavascriptInterface
    public void logMsg(String message) {
        AppLog.info("jsi",message);
    }

    @JavascriptInterface
    public void toast(String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void lastChoices(String type, String sub) {

        // Uses the preferences file named after MainActivity, so these keys sit beside that
        // activity's settings; commit writes synchronously and its boolean result is ignored.
        SharedPreferences prefs = activity.getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("last_type",type);
        editor.putString("last_sub",sub);
        editor.commit();

    }

}
