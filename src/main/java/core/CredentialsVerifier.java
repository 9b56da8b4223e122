/*
 * Runs the account activation check off the main thread. doInBackground posts a form with the
 * caller's three strings, the register type and a fixed command. It keeps the token from a reply
 * that begins "success;". onPostExecute then runs on the main thread, closes the dialog only on
 * success and passes the result and token to the activity.
 */
package core;

import android.app.AlertDialog;
import android.os.AsyncTask;

import app.core.AppLog;

import com.welverex.resapp.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the user id, activation code and push registration id with cmd=gcmreg; a "success;" reply
 * carries the app token, which is handed to MainActivity.onUpdate.
 */
public class CredentialsVerifier extends AsyncTask<String, Void, String> {

    private final MainActivity activity;
    private final int registerType;
    private final AlertDialog dialog;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards; it
     * stays null whenever the check fails.
     */
    private String token;

    public CredentialsVerifier(MainActivity activity, int registerType, AlertDialog dialog) {
        this.activity = activity;
        this.registerType = registerType;
        this.dialog = dialog;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "fail";
        try {
            // params must hold at least three strings, in this order: user id, activation code,
            // registration id. Each is URL-encoded; the int type needs no encoding.
            String parameters = "uid=" + URLEncoder.encode(params[0], "utf-8") +
                    "&code=" + URLEncoder.encode(params[1], "utf-8") +
                    "&regid=" + URLEncoder.encode(params[2], "utf-8") +
                    "&type=" + registerType +
                    "&cmd=gcmreg";
            URL url = new URL("https://www.studyhub.example/m/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(parameters);
            out.flush();
            out.close();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line + "\n");
            String res = sb.toString();
            if (res.startsWith("success;")) {
                result = "success";
                // Removing the prefix and trimming the newline turns that reply into the token
                // "abc".
                token = res.replace("success;", "").trim();
            } else {
                AppLog.info("ResAppMain", "FAIL in gcmreg. Message from Server: " + res);
            }
            in.close();
            reader.close();
        } catch (IOException e) {
            // A network error leaves result at "fail", so the activity sees a failure with a null
            // token.
            AppLog.info("ResAppMain", "Exception occurred: " + e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The activation dialog's button does not close it, so it is closed here once verified.
        if (result.equals("success")) {
            dialog.dismiss();
        }
        activity.onUpdate(result, token);
    }
}
