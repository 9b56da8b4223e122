/*
 * Runs the app's home screen and the flow that links the device to a user account before the gated
 * features open. On first use it fetches a Firebase Cloud Messaging token in registerDevice and
 * stores it. It then walks the user through yes/no dialogs to an activation dialog and sends name,
 * code and token to CredentialsVerifier, whose answer comes back in onUpdate. Registration id,
 * user name, tokens and sync time live in one private SharedPreferences file and are mirrored in
 * static fields that the callbacks here read. Static targetUrl carries the destination from the
 * opener to onStokenReceived, which builds a login ping URL and opens the matching screen or the
 * browser.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.BitmapCallback;
import core.CredentialsVerifier;
import app.core.NotificationPrefsTask;
import app.core.ProfileImageDownloader;
import app.core.ServerUrls;
import app.core.SessionTokenTask;
import app.core.TokenListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity implements TokenListener {

    /**
     * Static so any component can ask, through isMarkedResumed, whether this activity is in the
     * foreground; onResume sets it and onPause clears it.
     */
    private static boolean resumed = false;
    /**
     * Shown by verifyCredentials and dismissed in onUpdate, so it has to be assigned before the
     * verifier can report back.
     */
    ProgressDialog progressDialog;

    public static void markPaused() {
        resumed = false;
    }

    public static void markResumed() {
        resumed = true;
    }

    /**
     * Treats a network that is still connecting as available, and returns false when there is no
     * active network at all.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    private WebView webView;
    private String activationCode = "";
    private int loadState = 0;

    private BroadcastReceiver mMessageReceiver;
    /**
     * Static so the player outlives the receiver callback that creates it; each finished playback
     * releases its own player in the completion listener.
     */
    private static MediaPlayer mediaPlayer;

    private boolean pendingLogin = false;
    private boolean pendingOtp = false;
    /**
     * Decoded from a drawable once per process in onCreate and shared through this static field.
     */
    public static Bitmap defaultBitmap;
    private boolean profileLoaded = false;


    /**
     * username and regId are loaded from preferences in onCreate and must be non-null before
     * onResume and the open methods call length() on them; an empty string means not linked or not
     * registered.
     */
    protected static String username;
    protected static String regId;
    /**
     * Set just before a session-token request so that onStokenReceived knows where to send the
     * user once the token arrives.
     */
    protected static String targetUrl;
    /**
     * Assigned at the start of onCreate; the browser intents opened from dialogs use it for their
     * application id.
     */
    protected static Context appContext;

    private boolean registrationAttempted = false;

    /**
     * Returns true only when Play Services reports SUCCESS. A problem the user can fix shows
     * Play's error dialog with request code 9000 and keeps the activity; any other problem
     * finishes it. Both failure cases return false, and onCreate then shows its own message as
     * well.
     */
    private boolean checkPlayServices() {

        boolean success = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        AppLog.info("play", "resultCode is: " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                AppLog.info("play", "play services error is user recoverable.  showing dialog");
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                AppLog.info("play", "has the dialog appeared?");
            } else {
                AppLog.info("play", "play services error is NOT user recoverable, finishing.");
                finish();
            }
            AppLog.info("play", "returning false?  but why?");

        } else {
            AppLog.info("play", "returning true.");
            success = true;
        }
        return success;

    }

    /**
     * Every setting in this class lives in one private preferences file named after the class's
     * simple name, so the getters and save methods below share it by key.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no sync time has ever been saved.
     */
    public static long getLastSyncTime(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong("last_sync", 0);
    }

    /**
     * Falls back to a fixed default when no hangout name is stored; openHangout puts the value
     * directly into the chat URL query.
     */
    public static String getMyHangout(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("my_hangout", "icse");
    }

    /**
     * Yields the empty string, never null, when nothing is stored, because callers test length()
     * to decide whether the device is registered.
     */
    private String getStoredRegId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        String regId = prefs.getString("fcm_registration_id", "");
        if (regId.length() == 0) {
            AppLog.info("ResAppMain", "Registration not found.");
            return "";
        }
        return regId;
    }

    /**
     * The FCM session, token and token id each default to "" when absent; onCreate blanks the
     * session and token id whenever a linked user starts the app normally.
     */
    public static String getFcmSession(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("fcm_sess", "");
    }

    public static String getFcmToken(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("fcm_token", "");
    }

    public static String getFcmTokenId(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getString("fcm_tokenid", "");
    }

    /**
     * Turns a missing or empty entry into "", so callers can test length() without a null check.
     */
    public static String getStoredUsername(Context context) {

        String username = "";
        final SharedPreferences prefs = getPrefs(context);
        username = prefs.getString("fcm_username", "");
        if (username == null || username.length() == 0) {
            AppLog.info("ResAppMain", "UserName not found.");
            return "";
        }
        return username;
    }

    public static boolean checkDismissAllowed(final Activity context, final boolean quitApp) {
        return false;
    }

    public static boolean isMarkedResumed() {
        return resumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null && loadState == 1) {
            webView.loadData("<html><body></body></html>", "text/html", "utf-8");
        }
        // Cleared after the superclass call so that isMarkedResumed reports false while the
        // activity is paused.
        MainActivity.markPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.markResumed();

        // The feature buttons take the primary colour only when both a user name and a
        // registration id are stored; if either is empty all five take the blocked colour. For
        // example, a stored regId with an empty username gives the blocked colour.
        int buttonColor = getResources().getColor(R.color.colorPrimary);
        if (username.length() == 0 || regId.length() == 0) {
            buttonColor = getResources().getColor(R.color.colorPrimaryBlocked);
        }

        findViewById(R.id.btnResPapers).setBackgroundColor(buttonColor);
        findViewById(R.id.btnWelveRexViewer).setBackgroundColor(buttonColor);
        findViewById(R.id.btnInbox).setBackgroundColor(buttonColor);

        findViewById(R.id.btnChat).setBackgroundColor(buttonColor);
        findViewById(R.id.btnAlerts).setBackgroundColor(buttonColor);
    }

    private static void consumeBoolean(Boolean granted) {
        granted.booleanValue();
    }

    /**
     * Registered as a field initializer because an activity result launcher must be registered
     * before the activity is started; onCreate launches it on API 33 and above to request the
     * notification permission.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    (result) -> {
                        onPermissionResult(result);
                    }
            );

    public static void onPermissionResult(Boolean granted) {

        consumeBoolean(granted);
        return;
    }

    /**
     * Without a stored user name the tap starts device registration and the account-linking
     * dialogs instead of opening the chat. Otherwise the chat URL is the server base, "/chat?",
     * the stored hangout name and fixed flags, handed to Hangout in the "go_to_url" extra.
     */
    private void openHangout() {
        if (username.length() == 0) {
            registerDevice(false);
            return;
        }
        String myHangout = getMyHangout(this);
        // Also kept in the static targetUrl, which onStokenReceived checks for the "/chat?" prefix
        // to choose Hangout over Inbox.
        targetUrl = ServerUrls.baseUrl + "/chat?" + myHangout + "&m=1&hu=1";
        Intent i = new Intent(this, Hangout.class);
        i.putExtra("go_to_url", targetUrl);
        startActivity(i);
    }

    /**
     * Same account gate as openHangout; a linked user gets Inbox opened on the server's "/inb"
     * page.
     */
    private void openInbox() {
        if (username.length() == 0) {
            registerDevice(false);
            return;
        }
        targetUrl = ServerUrls.baseUrl + "/inb";
        Intent i = new Intent(this, Inbox.class);
        i.putExtra("go_to_url", targetUrl);
        startActivity(i);
    }

    private void openMapView() {
        if (username.length() == 0) {
            registerDevice(false);
            return;
        }
    }

    /**
     * The viewer and papers screens open without any account check, so they work before linking;
     * onCreate falls back to openResPapers for an unlinked launch that has no special extras.
     */
    private void openWelveRexViewer() {
        Intent i = new Intent(this, WelveRexViewer.class);
        startActivity(i);
    }

    private void openResPapers() {
        Intent i = new Intent(this, ResPapers.class);
        startActivity(i);
    }

    /**
     * Shows the image that ProfileImageSaver last wrote to profile.jpg in the app's files
     * directory; when no file exists yet, the view keeps whatever the layout gives it.
     */
    private void loadProfileImage() {
        String profileLocalFile = getApplicationContext().getFilesDir() + "/profile.jpg";
        File imgFile = new File(profileLocalFile);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(profileLocalFile);
            ((ImageView) findViewById(R.id.profilePicture)).setImageBitmap(myBitmap);
        }
    }

    /**
     * Wraps a plain-text send intent in the system chooser, with a fixed subject and the given
     * text as the body.
     */
    public static void shareText(Activity activity, String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ResApp -- The WelveRex App");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Any dismissal, the OK button included, finishes the given activity, so the error also closes
     * the screen that failed to connect. The dialog is shown only while that activity is not
     * finishing, so no window is attached to an activity on its way out.
     */
    static public void showConnectionError(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        String errorMessage = "Could not connect to server.\n\n" +
                "Please make sure that an internet " +
                "connection is available, and try again.\n\n" +
                "You may also access this feature on www.studyhub.example using a browser.";
        builder.setMessage(errorMessage).setPositiveButton("OK", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
        if (activity != null && !activity.isFinishing()) dialog.show();
    }

    /**
     * Alerts need a linked account; without a user name the tap starts registration like the other
     * gated openers.
     */
    private void openAlerts() {
        if (username.length() == 0) {
            registerDevice(false);
            return;
        }
        Intent i = new Intent(this, Alerts.class);
        startActivity(i);
    }

    /**
     * Builds the user name and activation code dialog, prefilled from the arguments. The positive
     * button gets a null listener here, and CredentialsDialogListener replaces its handler once
     * the dialog is shown, so a tap calls verifyCredentials, leaves the dialog open and passes the
     * dialog on to CredentialsVerifier. A non-null label also makes that tap use register type 1.
     */
    private void showActivationDialog(String label, String enteredUsername, String enteredPasscode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        builder.setTitle(R.string.dialog_activate);
        View dialogView = inflater.inflate(R.layout.activation_dialog, null);
        final TextView usernameTextView = dialogView.findViewById(R.id.userName);
        final TextView codeTextView = dialogView.findViewById(R.id.activationCode);
        usernameTextView.setText(enteredUsername);
        codeTextView.setText(enteredPasscode);

        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_activate, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        final AlertDialog dialog = builder.create();

        // Has to be set before show(), since the listener runs during show and is what wires up
        // the positive button.
        dialog.setOnShowListener(new CredentialsDialogListener(
                this, dialog, label, usernameTextView, codeTextView,
                enteredUsername, enteredPasscode));

        // A non-null label puts the prefilled code in as the hint as well as the text.
        if (label != null) {
            codeTextView.setHint(enteredPasscode);
        }

        dialog.show();

    }

    /**
     * commit() writes synchronously on the calling thread, so the value is on disk when the method
     * returns; its boolean result is not checked, here or in the other save methods.
     */
    public static void saveLastSyncTime(Context context, long newTimestamp) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_sync", newTimestamp);
        editor.commit();
        AppLog.info("ResAppMain", "DONE!! Saving token: " + newTimestamp);
    }

    /**
     * Persists the id and also updates the static regId, so onResume and ensureAccountLinked see
     * it without reading preferences again.
     */
    private void saveRegId(Context context, String regId) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_registration_id", regId);
        editor.commit();
        // regId is static, so this.regId reaches the same field that every other method reads.
        this.regId = regId;
        AppLog.info("ResAppMain", "DONE!! Saving regId.");
    }

    static void saveFcmSession(Context context, String token) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_sess", token);
        editor.commit();
        AppLog.info("ResAppMain", "DONE!! Saving token.");
    }

    private static void saveFcmToken(Context context, String token) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        editor.commit();
        AppLog.info("ResAppMain", "DONE!! Saving token.");
    }

    static void saveFcmTokenId(Context context, String token) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_tokenid", token);
        editor.commit();
        AppLog.info("ResAppMain", "DONE!! Saving token.");
    }

    /**
     * Saving "" marks the device as unlinked for every later length() check, including after a
     * restart.
     */
    private static void saveUsername(Context context, String newUsername) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_username", newUsername);
        editor.commit();
        AppLog.info("ResAppMain", "DONE!! Saving username: " + newUsername);
    }

    /**
     * Continues linking once a registration id is in hand. With no id and registrationAttempted
     * set it only shows a failure message. goDirectlyToChoices true jumps straight to
     * askHaveAccount; false first shows an explanation dialog whose Yes leads there.
     */
    public void ensureAccountLinked(boolean goDirectlyToChoices) {

        if (regId.length() == 0 && registrationAttempted) {
            showMessageDialog("Could not register device " +
                    "with Google Play Services.  " +
                    "Please try again later.", "OK", null, null);
            return;

        }

        if (goDirectlyToChoices) {
            askHaveAccount();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String msg = "This feature requires the app to be linked "
                    + "to a WelveRex account.  Let us do that now!";
            builder.setMessage(msg).setPositiveButton("Yes", null);
            final AlertDialog dialog = builder.create();

            // The buttons exist only after show, so their handlers are replaced in onShow; Yes
            // opens the next question before dismissing this dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogOld) {

                    Button buttonYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    buttonYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            askHaveAccount();
                            dialog.dismiss();
                        }
                    });

                    // This dialog sets no negative button; getButton(BUTTON_NEGATIVE) still returns
                    // the dialog's hidden button.
                    Button buttonNo = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    buttonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                }
            });

            dialog.show();
        }

    }

    /**
     * The first choice in linking. Yes leads to the activation-code instructions; No shows a
     * message whose Continue opens the account-creation page in the browser, while Cancel just
     * closes it.
     */
    public void askHaveAccount() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "Do you already have a WelveRex account?";
        builder.setMessage(msg).setPositiveButton("Yes", null);
        builder.setNegativeButton("No", null);
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogOld) {

                Button buttonYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOtpInstructions();
                        dialog.dismiss();
                    }
                });

                Button buttonNo = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMessageDialog("We will now create a WelveRex " +
                                "account for you. Click Continue.",
                                "Continue",
                                "https://www.studyhub.example/?mobile=true&turl=/m/otp%3Fql%3Dyes", "Cancel");
                        dialog.dismiss();
                    }
                });

            }
        });

        dialog.show();
    }

    /**
     * Called after a successful verification. It reads back the user name just saved, shows it in
     * the action bar, inflates the main layout again and, when online, starts a profile image
     * download that ProfileImageSaver stores and displays.
     */
    public void loadMainScreen() {

        username = getStoredUsername(this);
        getSupportActionBar().setTitle(
                "ResApp - " + username);
        setContentView(R.layout.activity_main);
        if (isNetworkConnected(MainActivity.this)) {

            String userImg = "https://pl.studyhub.example/160/" + username + ".jpg";
            ProfileImageDownloader.fetchProfileImage(userImg,
                    new ProfileImageSaver(userImg));

        }

    }

    /**
     * Shows a message and stops when offline. Otherwise it requests the FCM token asynchronously;
     * the listener runs later on the main thread, logs and gives up without a dialog on failure,
     * and on success stores the token in the static regId and continues in
     * onRegistrationIdReceived.
     */
    public void registerDevice(final boolean goDirectlyToChoices) {

        boolean connected = isNetworkConnected(getBaseContext());

        if (!connected) {
            showMessageDialog("No internet connection.  To use " +
                    "this feature, please make sure you are " +
                    "connected to the internet.", "OK", null, null);
            return;
        }

        AppLog.info("ResAppMain", "connection status: " + connected);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            AppLog.warn("ResAppMain",
                                    "Fetching FCM registration token failed " + task.getException());
                            return;
                        }
                        String token = task.getResult();
                        MainActivity.regId = token;
                        AppLog.debug("ResAppMain",
                                getString(R.string.msg_token));
                        onRegistrationIdReceived(MainActivity.regId, goDirectlyToChoices);
                    }
                });
    }
    
    /**
     * A non-empty token is persisted and linking continues; an empty one shows a failure message,
     * clears the saved user name and finishes the activity.
     */
    public void onRegistrationIdReceived(String regId, boolean goDirectlyToChoices)
    {
        
        if(regId.length() > 0) {
            
            saveRegId(this, regId);
            
            ensureAccountLinked( goDirectlyToChoices );
            
        } else {
            
            showMessageDialog("The device could not be registered " +
                    "with Google Cloud Messaging.  Please make sure you " +
                    "have a Google Account on the device and try again.", "OK", null, null);
            saveUsername(this, "");
            this.finish();
            
        }
        
    }

    /**
     * Both buttons lead to the activation dialog with empty fields. GET CODE first opens the code
     * page in the browser and then shows the activation dialog at once, so it is already waiting
     * when the user comes back with a code.
     */
    public void showOtpInstructions() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "A one-time authentication of the app is needed " +
                "for its use with your WelveRex account.\n\nTo create the Activation Code, click on " +
                "GET CODE below to go to studyhub.example on this device, or navigate to\nstudyhub.example/m/otp\n" +
                "on your computer.\n\nIf you already have the Activation Code, click on Continue.";
        builder.setMessage(msg).setPositiveButton("GET CODE", null);
        builder.setNegativeButton("Continue", null);
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogOld) {

                Button buttonYes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String urlToGo = "https://www.studyhub.example/m/otp?ql=yes";
                        AppLog.info("ResAppMain", "clicked Create, will open url: " + urlToGo);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToGo));
                        // EXTRA_APPLICATION_ID set to this package lets the browser reuse one
                        // window for links opened by this app instead of opening a new one each
                        // time.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                                appContext.getPackageName());

                        startActivity(intent);

                        showActivationDialog(MainActivity.this.getResources().getString(R.string.dialog_choose_activation), "", "");

                        dialog.dismiss();

                    }
                });


                Button buttonNo = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActivationDialog(MainActivity.this.getResources().getString(R.string.dialog_choose_activation), "", "");
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * A generic one- or two-button message. On the positive button a null url just closes, the
     * value "Stop" finishes the activity, and any other string is opened in the browser. A null
     * noText leaves out the negative button; a non-null one only closes the dialog.
     */
    public void showMessageDialog(String message, String yesText, final String url,
                                  String noText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (url != null) {
                    if (url.equals("Stop")) {
                        MainActivity.this.finish();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                                appContext.getPackageName());
                        startActivity(intent);
                    }
                }

            }
        });

        if (noText != null) {
            builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        // builder.show() creates and shows the dialog in one call, and no reference to it is kept.
        builder.show();
    }

    /**
     * Needs a linked account like the other gated features. The checked-state array from
     * NotificationPrefsTask is shared with the dialog and updated on each click, and only OK
     * passes it to savePrefs; Cancel saves nothing. getEnabled must supply one entry per label
     * from getLabels.
     */
    public void showNotificationSettings() {

        if (username.length() == 0) {
            registerDevice(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final NotificationPrefsTask prefsTask = new NotificationPrefsTask(this);
        final boolean[] enabled = prefsTask.getEnabled();

        // Set the dialog title
        builder.setTitle("Notification Preferences")
                // Specify the list array, the items checked by default,
                // and the listener through which to receive callbacks when
                // items are selected
                .setMultiChoiceItems(prefsTask.getLabels(), enabled,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // The dialog itself also writes each click into the array, so
                                // unchecking item 0 still turns it off.
                                if (isChecked) {
                                    // If the user checked the item, mark it
                                    // as selected
                                    enabled[which] = true;
                                } else if (which == 0) {
                                    // The "master" on/off switch: nothing
                                    // else to change here.
                                } else {
                                    // Else, unmark the item
                                    enabled[which] = false;
                                }
                            }
                        });

        // Set the action buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User positive button, store the choices,
                prefsTask.savePrefs(enabled);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Callback of the TokenListener interface; uploadWelveRex starts a SessionTokenTask with this
     * activity. Any status other than "success" shows an error dialog. On success it builds a
     * login ping URL from the saved FCM token, the session token, the user name and the target
     * URL, each URL-encoded, and opens it.
     */
    @Override
    public void onStokenReceived(String status, String stoken) {

        String targetUrlToSend = targetUrl;

        if (!status.equals("success")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            String errorMessage = "Could not connect to server to load messages.\n\n" +
                    "Please make sure that an internet connection is available, " +
                    "and try again.\n\nMessages are stored online, and may also " +
                    "be accessed using a browser through the link www.studyhub.example/in";
            builder.setMessage(errorMessage).setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {

            String appToken = getFcmToken(this);
            String pingUrl = "https://www.studyhub.example/m/ping?cmd=gcmlogin"
                    + "&token=" + URLEncoder.encode(appToken) + "&stoken=" + URLEncoder.encode(stoken) + "&uid=" + URLEncoder.encode(username)
                    + "&turl=" + URLEncoder.encode(targetUrlToSend);

            // Targets under the server base open inside the app and any other target opens in the
            // browser. For example, the base URL plus "/chat?icse&m=1&hu=1" starts Hangout with
            // the ping URL as "go_to_url", and the base plus "/inb" starts Inbox.
            if (targetUrlToSend.startsWith(ServerUrls.baseUrl)) {
                if (targetUrl.startsWith(ServerUrls.baseUrl + "/chat?")) {
                    Intent i = new Intent(this, Hangout.class);
                    i.putExtra("go_to_url", pingUrl);
                    startActivity(i);
                } else {
                    AppLog.info("login", "creating activity inbox");
                    Intent i = new Intent(this, Inbox.class);
                    i.putExtra("go_to_url", pingUrl);
                    startActivity(i);
                }
            } else {
                AppLog.info("inbox", "got stoken, and sending to url:" + targetUrlToSend);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pingUrl));
                intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                        appContext.getPackageName());
                startActivity(intent);
            }

        }

    }

    /**
     * Receives the downloaded profile picture, re-encodes it as JPEG at quality 100, overwrites
     * profile.jpg in the files directory and then calls loadProfileImage so the view shows the new
     * file. It is an inner class so it can reach the activity's context and views.
     */
    private class ProfileImageSaver implements BitmapCallback {

        public ProfileImageSaver(String anImageURL) {
        }

        @Override
        public void onBitmapReady(Bitmap downloadedBitmap) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            downloadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            FileOutputStream outputStream;

            String profileLocalFile = getApplicationContext().getFilesDir() + "/profile.jpg";

            AppLog.info("DFT", "saving profile image to: " + profileLocalFile);

            try {
                outputStream = new FileOutputStream(profileLocalFile);
                outputStream.write(byteArray);
                outputStream.close();
                loadProfileImage();
            } catch (IOException e) {
            }

        }

    }

    /**
     * The launch methods take a View only to fit a click-handler signature; each one forwards to
     * its open or show method, which performs any account check.
     */
    public void launchAlerts(View view) {
        openAlerts();
    }

    public void launchHangout(View view) {
        openHangout();
    }

    public void launchInbox(View view) {
        openInbox();
    }

    public void launchMapView(View view) {
        openMapView();
    }

    public void launchWelveRexViewer(View view) {
        openWelveRexViewer();
    }

    public void launchResPapers(View view) {
        openResPapers();
    }

    public void launchSettings(View view) {
        showNotificationSettings();
    }


    /**
     * Sets the static user name before the check, because onUpdate reports and saves that field.
     * The progress dialog is stored before the verifier starts so that onUpdate can dismiss it.
     * CredentialsVerifier receives the name, the code and the current regId, along with the
     * register type and the activation dialog.
     */
    protected void verifyCredentials(AlertDialog dialog, String enteredUsername, String enteredPasscode, int registerType) {

        username = enteredUsername;

        progressDialog = ProgressDialog.show(this, "", "Verifying user credentials...", true);

        AppLog.info("ResAppMain", "sending regid for verification.");

        CredentialsVerifier credsVerifier =
                new CredentialsVerifier(this, registerType, dialog);
        credsVerifier.execute(enteredUsername, enteredPasscode, regId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set before anything can show a dialog whose buttons use appContext for browser intents.
        appContext = getApplicationContext();

        AppLog.info("ResAppMain", "Starting...");

        // The stored id and name are read into the statics here, before onResume runs, since
        // onResume calls length() on both.
        regId = MainActivity.this.getStoredRegId(appContext);
        AppLog.info("ResAppMain", "regid is: " + (regId.length() > 0 ? "present" : "missing"));

        username = getStoredUsername(this);
        AppLog.info("ResAppMain", "username is: " + username);

        // POST_NOTIFICATIONS is a runtime permission from API 33 on; older versions post
        // notifications without asking.
        if (Build.VERSION.SDK_INT >= 33) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // On failure checkPlayServices has already shown Play's dialog or finished the activity;
        // this message is shown on top of that.
        if (!checkPlayServices()) {

            showMessageDialog("This app cannot work on your device, as it " +
                    "relies on the Google Play Services framework, which " +
                    "is not installed on your device. Please install that " +
                    "and try again.", "OK", null, null);

        }

        AppLog.info("receiver", "Creating new BroadCast receiver instance.");

        // Only a device that is both registered and linked listens for in-app update broadcasts.
        if (regId != null && regId.length() > 0
                && username != null && username.length() > 0
                ) {

            if (mMessageReceiver == null) {

                // Handles "update-yourself" broadcasts sent in-process through
                // LocalBroadcastManager. When the "play_sound" extra is exactly "YES" it plays the
                // bundled sound once and releases the player when playback completes; the other
                // extras are only logged.
                mMessageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        String message = intent.getStringExtra("message");
                        intent.getStringExtra("table_row");
                        String hideRow = intent.getStringExtra("row_to_hide");
                        String playSound = intent.getStringExtra("play_sound");

                        AppLog.warn("receiver", "Got message: " + message
                                + ", hideRow: " + hideRow
                                + ", playSound: " + playSound
                        );

                        if (message.equals("update-yourself")) {

                            if ("YES".equals(playSound)) {
                                AppLog.info("receiver", "WILL TRY to play b.mp3 ");
                                mediaPlayer = MediaPlayer.create(context, R.raw.b);
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        AppLog.info("receiver", "DONE PLAYING b.mp3.");
                                        mp.release();
                                    }
                                });
                                mediaPlayer.start();
                            }

                        }
                    }
                };

            }

            // The receiver listens for the action "update-yourself", and onDestroy unregisters the
            // same instance.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("update-yourself"));

        }

        // Unlinked launch. A "main_action" extra of "haveAccount" starts registration and goes
        // straight to the have-account question. An "autoOTP" extra opens the activation dialog
        // prefilled from the "u" and "o" extras. Otherwise the papers screen opens, which needs no
        // account.
        if (username.length() == 0 || regId.length() == 0) {

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("ResApp");
            }

            final String auto_action = getIntent().getStringExtra("main_action");
            if (auto_action != null && "haveAccount".equals(auto_action)) {

                registerDevice(true);

            } else {

                final String startWithOtp = getIntent().getStringExtra("autoOTP");
                if (startWithOtp != null) {

                    final String enteredUsername = getIntent().getStringExtra("u");
                    final String enteredPasscode = getIntent().getStringExtra("o");

                    final String title = getResources().getString(R.string.dialog_choose_activation);

                    showActivationDialog(title, enteredUsername, enteredPasscode);

                } else {
                    openResPapers();
                }
            }

        } else if (getIntent().getStringExtra("launch_to") != null) {

            // A linked launch with a "launch_to" extra opens chat, inbox or alerts directly; any
            // other value opens nothing and leaves the main screen in place.
            String launchTo = getIntent().getStringExtra("launch_to");

            if (launchTo.equals("chat")) {
                openHangout();
            } else if (launchTo.equals("inbox")) {
                openInbox();
            } else if (launchTo.equals("alerts")) {
                openAlerts();
            }

        } else {

            // Plain linked launch: shows the user name in the title, inflates the layout again,
            // shows the cached profile image at once and then refreshes it from the server when
            // online.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(
                        "ResApp - " + username);
            }
            setContentView(R.layout.activity_main);

            loadProfileImage();

            // The FCM session and token id are blanked on every plain linked start, so
            // getFcmSession and getFcmTokenId return "" until new values are saved.
            saveFcmSession(this, "");
            saveFcmTokenId(this, "");

            if (isNetworkConnected(MainActivity.this)) {

                String userImg = "https://pl.studyhub.example/160/" + username + ".jpg";
                ProfileImageDownloader.fetchProfileImage(userImg,
                        new ProfileImageSaver(userImg));

            }
        }

        // Static, so it is decoded only on the first onCreate in the process and reused after
        // that.
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_person_black_48dp);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity_options, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Settings is handled and consumed here; share opens the chooser and then still falls through
     * to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AppLog.info("ID", "id is: " + id);

        if (id == R.id.action_settings) {
            showNotificationSettings();
            return true;
        }

        if (id == R.id.action_share) {
            String shareText = "I use ResApp to prepare for the exam\n" +
                    "http://play.google.com/store/apps/details?id=com.welverex.resapp";
            shareText(this, shareText);
        }

        return super.onOptionsItemSelected(item);
    }

    public void onRegister(View view) {
        showMessageDialog("Yes, will register you: " + activationCode, "OK", null, null);
    }

    /**
     * Upload needs a linked account. It points the target at the upload page and asks
     * SessionTokenTask for a session token for this user; onStokenReceived then builds the login
     * ping and opens the page.
     */
    public void uploadWelveRex(View v) {
        if (username.length() == 0) {
            registerDevice(false);
            return;
        }
        targetUrl = "https://www.studyhub.example/m/up";
        SessionTokenTask stokenRetriever = new SessionTokenTask(this);
        stokenRetriever.execute(new String[]{username});
    }


    // Result of verifying the user name and activation code.
    @Override
    public void onUpdate(String result, String token) {

        // Dismissed first, so the spinner from verifyCredentials closes whatever the result.
        progressDialog.dismiss();

        // On success the user name set in verifyCredentials is persisted and the main screen
        // reloaded; on failure it is cleared in memory and in preferences so the device stays
        // unlinked.
        if (result.equals("success")) {

            if (token != null && token.length() > 0) {
                // On success the returned token is stored under the FCM token key and later
                // sent as the ping URL token.
                saveFcmToken(this, token);
            }

            String msg = "Successfully verified your credentials.  "
                    + "ResApp will now start receiving alerts and inbox messages "
                    + "for your user ID: " + username;
            showMessageDialog(msg, "OK", null, null);
            // Saved before loadMainScreen, which reads the name back from preferences.
            saveUsername(this, username);
            loadMainScreen();

        } else {

            String msg = "The user ID " + username + " and the code entered " +
                    "could not be verified.  Please check them, or generate " +
                    "new activation code, and try again.";
            showMessageDialog(msg, "OK", null, null);
            username = "";
            saveUsername(this, "");

        }

    }

}
