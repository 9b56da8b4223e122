/*
 * Requests a session token for a user id with one form POST on a background thread and reports it
 * to a TokenListener on the main thread. The result is "success" with the token in stoken, or
 * "fail" with stoken left null.
 */
package app.core;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SessionTokenTask extends AsyncTask<String, Void, String> {

    String stoken;
    TokenListener listener;

    public SessionTokenTask(TokenListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "fail";
        try {
            // String.valueOf turns a null user id into the text "null" rather than throwing.
            String parameters = "ui=" + URLEncoder.encode(String.valueOf(params[0]), "utf-8") + "&cmd=getstoken";
            AppLog.info("ResAppMain", "parameters: " + parameters);
            URL url = new URL("https://www.studyhub.example/m/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            OutputStreamWriter out = new OutputStreamWriter(
                    conn.getOutputStream());
            out.write(parameters);
            out.flush();
            out.close();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            //if there are multiple lines
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            String res = sb.toString();

            if (res.startsWith("success;")) {
                result = "success";
                stoken = res.replace("success;", "");
                // After "success;" is stripped, the token is the first 32 characters; when exactly
                // 32 follow, the newline added by the read loop falls outside them. The reply must
                // hold at least 32 characters past the prefix.
                stoken = stoken.substring(0, 32);
                AppLog.info("ResAppMain", "Success, stoken is: '" + stoken + "'");
            } else {
                result = "fail";
                AppLog.info("ResAppMain", "FAIL. Message from Server: " + res);

            }

            in.close();
            reader.close();
        } catch (IOException ie) {

        }
        // IOException is ignored, so network errors also end as "fail" with stoken null.
        return result;

    }


    // onPostExecute passes the result and the session token to the listener.
    @Override
    protected void onPostExecute(String result) {

        // Runs on the main thread; stoken is null unless the reply began with "success;".
        listener.onStokenReceived(result, stoken);
        AppLog.info("ResAppMain", "from onPostExecute: " + result + "\n");

    }
}
