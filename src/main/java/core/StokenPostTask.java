/*
 * Syncs stored papers in the background. It posts the caller's prebuilt body to the caller's URL
 * and reads a JSON reply holding a timestamp and a list of papers. Each paper's path, data object
 * and resdata string go to WebBridge.updateResData. The timestamp and the count of written papers
 * are kept in fields so onPostExecute, on the main thread, can pass them to
 * ResPapers.onSyncFinished.
 */
package core;

import android.os.AsyncTask;

import app.core.AppLog;

import com.welverex.resapp.ResPapers;
import com.welverex.resapp.WebBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the stored papers' modification times to the sync server, writes each changed paper it
 * returns, and reports the outcome to ResPapers.onSyncFinished.
 */
public class StokenPostTask extends AsyncTask<String, Void, Boolean> {

    private final ResPapers activity;
    private long timestamp;
    private int updated = 0;

    public StokenPostTask(ResPapers activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // params[0] is the URL and params[1] the request body, which the caller has already
            // form-encoded.
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(params[1]);
            out.flush();
            out.close();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line + "\n");
            in.close();
            reader.close();

            JSONObject reply = new JSONObject(sb.toString());
            timestamp = reply.getLong("timestamp");
            JSONArray papers = reply.getJSONArray("papers");
            WebBridge bridge = new WebBridge(activity);
            // updated counts the papers written so far. If a later paper throws, the earlier ones
            // stay written and that count is reported together with false.
            for (int i = 0; i < papers.length(); i++) {
                JSONObject paper = papers.getJSONObject(i);
                bridge.updateResData(paper.getString("path"), paper.getJSONObject("data").toString(),
                        paper.getString("resdata"));
                updated++;
            }
            return true;
        } catch (IOException | JSONException e) {
            AppLog.info("sync", "sync failed: " + e.toString());
            // On failure timestamp keeps 0 unless the reply was parsed far enough to set it.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Zero written papers reports "no_change" and any other count reports "updated"; for
        // example, two papers give "updated" and 2.
        activity.onSyncFinished(success, timestamp, updated == 0 ? "no_change" : "updated", updated);
    }
}
