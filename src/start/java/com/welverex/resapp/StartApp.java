/*
 * Drives the app under Robolectric the way a launcher would and prints what the user would see.
 * start launches MainActivity with extras taken from a system property, then polls. Each round
 * advances the main looper, lets real time pass and calls report. report opens any activity the
 * top one started, drops finished ones, and prints new screens, list rows, dialogs and toasts.
 * print keeps the set of lines already shown, so "changed" means a line not printed before. The
 * run ends after four quiet seconds or thirty in all, and then the top screen is drawn to a PNG.
 */
package com.welverex.resapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The host's part of a start: Android's launcher, played by Robolectric. It starts the stand-in
 * server, launches MainActivity with the extras in -Dextras=k=v,..., starts each activity the app
 * asks for, prints what opens, and draws the last screen to target/start.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Activities opened in this app, oldest first; the last one is the screen that report and draw
     * look at.
     */
    private final List<Activity> stack = new ArrayList<>();
    /**
     * Every line printed so far, used to suppress repeats.
     */
    private final Set<String> printed = new HashSet<>();
    /**
     * Toast count as of the last report, so only toasts shown since then print.
     */
    private int toasts = 0;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Registers a 1000 ms duration for the raw sound resource, so the shadow media player
            // has media info when the app plays it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + R.raw.b), new ShadowMediaPlayer.MediaInfo(1000, 0));
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
            // Extras come as comma-separated pairs split at the first '='. For example,
            // "u=a,o=1=2" gives u as "a" and o as "1=2". An entry with no '=' is skipped, and that
            // includes the empty default.
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.contains("=")) {
                    launch.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            launch(launch);
            long quietSince = System.currentTimeMillis();
            long end = quietSince + 30000;
            // Stops once no new line has printed for 4000 ms, or 30000 ms after launch, whichever
            // comes first.
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 4000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The real sleep gives background threads, such as network tasks, time to post
                // their results to the looper.
                Thread.sleep(100);
                if (report()) {
                    quietSince = System.currentTimeMillis();
                }
            }
            draw();
        } finally {
            StandInServer.stop();
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so the screen printed next is already laid out.
        stack.add(Robolectric.buildActivity(type, intent).setup().get());
        printScreen(top());
    }

    /** Prints what changed since the last call; true when something did. */
    private boolean report() throws ClassNotFoundException {
        boolean changed = false;
        Intent next;
        // launch pushes a new top, so later turns of this loop read the intents started by that
        // newer activity.
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivity()) != null) {
            changed = true;
            // Only explicit intents for this package are opened here; any other intent is printed
            // with its data instead.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(top().getPackageName())) {
                launch(next);
            } else {
                print("Other app: " + next + (next.getData() == null ? "" : " " + next.getData()));
            }
        }
        // Pops finished activities but keeps at least one, so top() always has an element.
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1);
        }
        changed |= printScreen(top());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                String text = "Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage();
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        text += " [" + button.getText() + "]";
                    }
                }
                // The identity hash makes each dialog instance a distinct line in the printed set;
                // print strips it again before output.
                changed |= print(text + " #" + System.identityHashCode(dialog));
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // Numbering by the toast count lets the same toast text print again when it shows a
            // second time.
            changed |= print("Toast: " + ShadowToast.getTextOfLatestToast() + " #" + toasts);
        }
        return changed;
    }

    private boolean printScreen(Activity activity) {
        String title = "" + activity.getTitle();
        String subtitle = "";
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            title = "" + bar.getTitle();
            subtitle = bar.getSubtitle() == null ? "" : " | " + bar.getSubtitle();
        }
        boolean changed = print("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                + " - " + title + subtitle);
        return changed | printViews(activity.getWindow().getDecorView());
    }

    private boolean printViews(View view) {
        boolean changed = false;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url == null && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                url = "HTML with base " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl;
            }
            // A WebView reports its last URL or, when it loaded data instead, the base URL of that
            // HTML.
            changed = url != null && print("WebView loads: " + url);
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows come from the adapter's getView with no recycled view, so rows that are not
                // on screen print too. The ListView's own children are not walked.
                changed |= print("Row " + i + ": " + texts(adapter.getView(i, null, (ListView) view)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                changed |= printViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return changed;
    }

    private String texts(View view) {
        if (view instanceof TextView) {
            // Only visible text views add their text, each followed by " / ".
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " / " : "";
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private boolean print(String line) {
        // Returns false for a line already printed, which keeps the poll loop's quiet timer
        // running.
        if (!printed.add(line)) {
            return false;
        }
        // The " #n" suffix only serves uniqueness in the set and is cut before printing.
        System.out.println("[start] " + line.replaceAll(" #\\d+$", ""));
        return true;
    }

    /** Draws the top screen, and the dialog shown on it last, to target/start.png. */
    private void draw() throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        // Unwraps context wrappers until an activity is reached, so a dialog built on a themed
        // wrapper still matches its activity.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // With no dialog, owner is null and never equals top, so isShowing is not reached.
        if (owner == top() && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centers the dialog on the screen; a 320-wide screen and a 280-wide dialog give a
            // shift of 20.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] drawn to target/start.png");
    }
}
