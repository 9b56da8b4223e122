/*
 * Holds the user's on/off choice for five push notification types in SharedPreferences and sends
 * the disabled set to the server. The constructor builds display labels in NOTIFICATION_TYPES
 * order and loads the stored flags. A UI can read getLabels and getEnabled, then call savePrefs,
 * which stores the new flags, reloads them and runs the background POST.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welverex.resapp.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

public class NotificationPrefsTask extends AsyncTask<Void, Void, Void> {

    private SharedPreferences prefs;
    private String[] labels;
    private Hashtable<String, String> labelMap;
    private boolean[] enabled;
    /**
     * This order sets the index used by labels, enabled and the array passed to savePrefs.
     * labelMap must hold one label for each entry, since both arrays are sized from labelMap.
     */
    private static final String[] NOTIFICATION_TYPES = new String[]{
            "inbox_updates",
            "fave_updates",
            "new_welverex",
            "response_update",
            "comment_update"
    };

    private final MainActivity activity;

    public NotificationPrefsTask(MainActivity activity) {
        this.activity = activity;
        prefs = MainActivity.getPrefs(activity);
        labelMap = new Hashtable<>();
        labelMap.put("inbox_updates", "Inbox Messages");
        labelMap.put("fave_updates", "Faved Me");
        labelMap.put("new_welverex", "New ResPapers");
        labelMap.put("response_update", "New Responses");
        labelMap.put("comment_update", "New Comments/Ratings");

        labels = new String[labelMap.size()];
        enabled = new boolean[labelMap.size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = labelMap.get(NOTIFICATION_TYPES[i]);
        }

        loadPrefs();
    }

    private void loadPrefs() {
        for (int i = 0; i < labels.length; i++) {
            // A type that was never saved counts as enabled, so a new user gets every
            // notification.
            enabled[i] = prefs.getBoolean(NOTIFICATION_TYPES[i], true);
        }
    }

    @Override
    protected Void doInBackground(Void[] params) {
        // Example: with fave_updates and comment_update off this becomes
        // ",fave_updates,comment_update,". With nothing off it stays "," (length 1) and is sent as
        // "none".
        String disabledTypes = ",";
        for (int i = 0;i<NOTIFICATION_TYPES.length;i++) {
            if (!enabled[i]) {
                disabledTypes += NOTIFICATION_TYPES[i] + ",";
            }
        }
        if (disabledTypes.length() == 1) {
            disabledTypes = "none";
        }

        String savedUsername = MainActivity.getStoredUsername(activity);
        String token = MainActivity.getFcmToken(activity);

        // No request is made until both a stored username and a push token exist; if either is
        // empty the call is skipped.
        if (savedUsername.length() == 0 || token.length() == 0)
            return null;


        try {
            //sending the disabled notification types for the user
            String loginParam = "uid=" +
                    URLEncoder.encode(savedUsername, "utf-8") +
                    "&token=" + URLEncoder.encode(token, "utf-8") +
                    "&disabledTypes=" + URLEncoder.encode(disabledTypes, "utf-8") +
                    "&cmd=gcmprefs";
            URL url = new URL("https://www.studyhub.example/m/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(loginParam);
            out.flush();
            out.close();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line + "\n");
            String res = sb.toString();
            if (res.startsWith("success")) {

            }
            in.close();
            reader.close();
        } catch (IOException ie) {
        }
        return null;
    }

    public String[] getLabels() {
        return labels;
    }

    /**
     * Returns the field itself, not a copy, so a caller's edits change enabled until the next
     * loadPrefs.
     */
    public boolean[] getEnabled() {
        return enabled;
    }

    /**
     * newPrefs needs at least one entry per type, in NOTIFICATION_TYPES order. AsyncTask runs an
     * instance only once, so savePrefs works once per instance and must be called from the main
     * thread.
     */
    public void savePrefs(boolean[] newPrefs) {

        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < NOTIFICATION_TYPES.length; i++) {
            editor.putBoolean(NOTIFICATION_TYPES[i], newPrefs[i]);

        }
        // commit writes synchronously, so the loadPrefs that follows reads the new values, and
        // doInBackground then sends them.
        editor.commit();

        loadPrefs();
        execute(null, null, null);

    }

}
