/*
 * Logs a user in to the study site with two form POSTs on a background thread and hands the
 * outcome to a LoginListener on the main thread. The first POST asks for a session token for the
 * user id. The second sends the user id, a caller-supplied token and that session token with
 * cmd=gcmlogin. When login succeeds, every Set-Cookie header is copied into the WebView
 * CookieManager, and the session and token cookies are kept in fields that onPostExecute passes
 * on. Any failure leaves the result as "fail".
 */
package app.core;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class LoginTask extends AsyncTask<String, Void, String> {

    LoginListener listener;
    /**
     * Set only in doInBackground and read in onPostExecute; both stay null unless the login reply
     * carries matching Set-Cookie headers.
     */
    String sessionCookie;
    String tokenCookie;

    public LoginTask(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects params[0] as the user id and params[1] as the token; the result stays "fail"
        // unless both requests report success.
        String result = "fail";
        try {
            //fetching stoken
            String parameters = "ui=" + URLEncoder.encode(params[0], "utf-8") + "&cmd=getstoken";
            URL url = new URL("https://www.studyhub.example/m/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            AppLog.info("login-res", "parameters: " + parameters + ", url is: " + url.toString());
            // setDoOutput must come before getOutputStream so the connection can carry the
            // URL-encoded form body.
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
            AppLog.info("login-res", "response is : " + res);

            if (res.startsWith("success;")) {
                String stoken = res.replace("success;", "");

                // replace strips every "success;" in the reply, not just the prefix, and the token
                // is the next 32 characters. For "success;" followed by 32 characters and the
                // appended newline, substring(0, 32) keeps the 32 and drops the newline. The reply
                // needs at least 32 characters after the prefix.
                stoken = stoken.substring(0, 32);

                //logging in
                String loginParam = "uid=" + URLEncoder.encode(params[0], "utf-8") + "&token=" + URLEncoder.encode(params[1], "utf-8") + "&stoken=" + URLEncoder.encode(stoken, "utf-8") + "&cmd=gcmlogin&source=webview";
                // The second request goes to the same endpoint on a new connection and differs
                // only in its form fields, chiefly cmd=gcmlogin.
                URL url2 = new URL("https://www.studyhub.example/m/ping");
                HttpURLConnection conn2 = (HttpURLConnection) url2.openConnection();
                conn2.setDoOutput(true);
                conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn2.setRequestMethod("POST");
                OutputStreamWriter out2 = new OutputStreamWriter(conn2.getOutputStream());
                AppLog.info("login-res", "sending post data: " + loginParam);
                out2.write(loginParam);
                out2.flush();
                out2.close();

                InputStreamReader in2 = new InputStreamReader(conn2.getInputStream());
                BufferedReader reader2 = new BufferedReader(in2);
                StringBuilder sb2 = new StringBuilder();
                String line2;
                //if there are multiple lines
                while ((line2 = reader2.readLine()) != null) {
                    sb2.append(line2 + "\n");
                }
                String res2 = sb2.toString();
                reader2.close();
                AppLog.info("login-res", "response2 is : " + res2);
                // Unlike the first reply, this one only has to begin with "success", with no
                // semicolon.
                if (res2.startsWith("success")) {

                    // Null when the reply sets no cookie; login still counts as success, with both
                    // cookie fields left null.
                    List<String> cookies = conn2.getHeaderFields().get("Set-Cookie");

                    if (cookies != null) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        // Each cookie is stored under the site root for the WebView. The contains
                        // checks scan the whole header string, attributes included. SessionID is
                        // tested first, and when several headers match, the last one wins.
                        for (String cookie : cookies) {

                            AppLog.info("login-res", "cookie is: " + cookie + ", name is: " + HttpCookie.parse(cookie).get(0));
                            cookieManager.setCookie("https://www.studyhub.example/", cookie);
                            if (cookie.contains("SessionID")) {
                                sessionCookie = cookie;
                            } else if (cookie.contains("TokenID")) {
                                tokenCookie = cookie;
                            }
                        }
                    }

                    result = "success";
                    AppLog.info("login-res", "success in gcmlogin, with cookies.");
                } else {
                    result = "fail";
                    AppLog.info("login-res", "FAIL in gcmlogin.");
                }
            } else {
                result = "fail";
                AppLog.info("login-res", "FAIL in getstoken. Message from Server: " + res);

            }
            in.close();
            reader.close();
        } catch (IOException e) {
            result = "fail";
            AppLog.info("login-res", "Exception occurred: " + e.toString());
        }
        return result;


    }


    // onPostExecute passes the result and the session cookies to the listener.
    @Override
    protected void onPostExecute(String result) {

        // Runs on the main thread after doInBackground, so the listener is called on the UI
        // thread; the cookies may be null.
        AppLog.info("login-res", "passing to listener: " + sessionCookie + ", " + tokenCookie);
        listener.onLoginResult(result, sessionCookie, tokenCookie);

        AppLog.info("login-res", "from onPostExecute: " + result + "\n");

    }
}
