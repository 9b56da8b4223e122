/*
 * Drives MainActivity under Robolectric against StandInServer, restarted before each test. It
 * covers first launches with and without a linked account and the extras that open a dialog or
 * another screen. It also covers the dialog chain that links an account with a right or wrong
 * code, the no-account browser path, the notification settings dialog, sharing and upload. Started
 * intents are read with nextStarted or waitForStarted, and dialogs are found by their text with
 * waitForDialog.
 */
package com.welverex.resapp;

import static com.welverex.resapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    private MainActivity launch(Intent intent) {
        // setup runs create, start and resume, so views, dialogs and started intents exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        return launch(new Intent(context(), MainActivity.class));
    }

    private int colorOf(MainActivity activity, int id) {
        // Buttons are told apart as blocked or active by the colour of their ColorDrawable
        // background.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void unlinkedStartChecksPlayServicesAndOpensPapersWithBlockedButtons() {
        MainActivity activity = launch();
        boolean playDialog = false;
        // Any shown alert whose message names the play-services check passes, whatever its place
        // among the shown dialogs.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            playDialog |= d instanceof AlertDialog && ("" + shadowOf((AlertDialog) d).getMessage()).contains("Google Play");
        }
        assertTrue(playDialog);
        // Even unlinked, the activity opens the papers screen and asks for the notification
        // permission.
        assertEquals(ResPapers.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The alerts button keeps the blocked colour while no account is linked.
        assertEquals(activity.getColor(R.color.colorPrimaryBlocked), colorOf(activity, R.id.btnAlerts));
    }

    @Test
    public void autoOtpExtraOpensPrefilledActivationDialog() {
        // autoOTP together with u and o fills the activation dialog's user and code fields.
        launch(new Intent(context(), MainActivity.class).putExtra("autoOTP", "1").putExtra("u", "alice").putExtra("o", "482913"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alice", ((TextView) dialog.findViewById(R.id.userName)).getText().toString());
        assertEquals("482913", ((TextView) dialog.findViewById(R.id.activationCode)).getText().toString());
    }

    @Test
    public void haveAccountExtraStartsRegistration() throws Exception {
        launch(new Intent(context(), MainActivity.class).putExtra("main_action", "haveAccount"));
        waitForDialog("Do you already have a WelveRex account?");
        // By the time the account question shows, a registration id has already been stored in
        // prefs.
        assertFalse(prefs().getString("fcm_registration_id", "").isEmpty());
    }

    @Test
    public void linkedStartShowsUserScreenAndRefreshesProfilePicture() throws Exception {
        link("alice", "482913");
        // A 10-pixel cached picture is written first, so the image view has something to show
        // before the refresh replaces it with a picture 160 pixels wide.
        Bitmap cached = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        File profile = new File(context().getFilesDir(), "profile.jpg");
        try (FileOutputStream out = new FileOutputStream(profile)) {
            cached.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        MainActivity activity = launch();
        assertEquals("ResApp - alice", activity.getSupportActionBar().getTitle());
        // Once linked, all five feature buttons take the normal primary colour.
        for (int id : new int[]{R.id.btnResPapers, R.id.btnWelveRexViewer, R.id.btnInbox, R.id.btnChat, R.id.btnAlerts}) {
            assertEquals(activity.getColor(R.color.colorPrimary), colorOf(activity, id));
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.profilePicture)).getDrawable());
        waitFor(() -> android.graphics.BitmapFactory.decodeFile(profile.getPath()).getWidth() == 160);
        activity.findViewById(R.id.btnWelveRexViewer).performClick();
        assertEquals(WelveRexViewer.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void launchToExtraOpensThatScreen() throws Exception {
        link("alice", "482913");
        MainActivity activity = launch(new Intent(context(), MainActivity.class).putExtra("launch_to", "alerts"));
        assertEquals(Alerts.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** Walks from a feature tap while unlinked to the activation dialog, and enters the code. */
    private MainActivity activateWith(String code) throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnInbox).performClick();
        // A feature tap while unlinked leads to the activation dialog through three prompts: yes,
        // then yes, then the negative button on the one-time prompt.
        click(waitForDialog("linked to a WelveRex account"), AlertDialog.BUTTON_POSITIVE);
        click(waitForDialog("Do you already have"), AlertDialog.BUTTON_POSITIVE);
        click(waitForDialog("one-time authentication"), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog activation = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) activation.findViewById(R.id.userName)).setText("bob");
        ((TextView) activation.findViewById(R.id.activationCode)).setText(code);
        // The positive button starts verification, and the callers wait for the dialog that
        // reports the outcome.
        click(activation, AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void linkingWithTheRightCodeSavesTheAccount() throws Exception {
        MainActivity activity = activateWith("775120");
        waitForDialog("Successfully verified your credentials");
        assertEquals("bob", prefs().getString("fcm_username", ""));
        // The stored token must be the one the server issued for that user, and the stored
        // registration id must be the static one.
        assertEquals(StandInServer.appTokens.get("bob"), prefs().getString("fcm_token", ""));
        assertEquals(MainActivity.regId, prefs().getString("fcm_registration_id", ""));
        assertEquals("ResApp - bob", activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.btnResPapers, R.id.btnWelveRexViewer, R.id.btnInbox, R.id.btnChat, R.id.btnAlerts}) {
            assertEquals(activity.getColor(R.color.colorPrimary), colorOf(activity, id));
        }
    }

    @Test
    public void linkingWithAWrongCodeClearsTheUsername() throws Exception {
        activateWith("000000");
        waitForDialog("could not be verified");
        // The default "x" makes this prove that an empty string was stored, not merely that the
        // key is missing.
        assertEquals("", prefs().getString("fcm_username", "x"));
        assertEquals("", MainActivity.username);
    }

    @Test
    public void noAccountOffersAccountCreationInABrowser() throws Exception {
        MainActivity activity = launch(new Intent(context(), MainActivity.class).putExtra("main_action", "haveAccount"));
        click(waitForDialog("Do you already have"), AlertDialog.BUTTON_NEGATIVE);
        click(waitForDialog("create a WelveRex account"), AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The target path with its query is URL-encoded inside turl.
        assertEquals("https://www.studyhub.example/?mobile=true&turl=/m/otp%3Fql%3Dyes", browser.getDataString());
    }

    @Test
    public void notificationSettingsSaveAndSendDisabledTypes() throws Exception {
        link("alice", "482913");
        // new_welverex is already off before the dialog opens, so the list sent to the server
        // includes it as well.
        prefs().edit().putBoolean("new_welverex", false).commit();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, shadowOf(dialog).getItems().length);
        // Lets the dialog finish its setup before an item is clicked.
        idle();
        // Item 1 turns fave_updates off, and the positive button saves the choice and sends it.
        shadowOf(dialog).clickOnItem(1);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("fave_updates", true));
        // The server receives the disabled keys joined and wrapped by commas, here two of them.
        waitFor(() -> ",fave_updates,new_welverex,".equals(StandInServer.disabledTypes.get("alice")));
    }

    @Test
    public void shareOpensAChooserWithTheShareText() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = nextStarted(activity);
        // The first started intent may name a component; in that case the chooser is the next one.
        if (chooser.getComponent() != null) {
            chooser = nextStarted(activity);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I use ResApp"));
    }

    @Test
    public void uploadOpensThePingUrlWithASessionToken() throws Exception {
        String token = link("alice", "482913");
        MainActivity activity = launch();
        activity.findViewById(R.id.btnUpload).performClick();
        // The upload button opens the browser only after a network call, so the intent is awaited.
        Intent browser = waitForStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The stoken must map back to the linked user, and the token must be the one link
        // returned.
        assertEquals("alice", StandInServer.stokens.get(browser.getData().getQueryParameter("stoken")));
        assertEquals(token, browser.getData().getQueryParameter("token"));
        // The upload target is appended, URL-encoded, as the last parameter, turl.
        assertTrue(browser.getDataString().endsWith("&turl=" + URLEncoder.encode("https://www.studyhub.example/m/up", "utf-8")));
    }
}
