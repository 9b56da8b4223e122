/*
 * Supplies the activation dialog's show callback: once the dialog is on screen it replaces the
 * positive button's click handler with a CredentialsClickListener that reads the views and fields
 * held here. Because the handler is replaced, a tap no longer closes the dialog, so it stays open
 * while MainActivity checks the credentials.
 */
package com.welverex.resapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

class CredentialsDialogListener implements AlertDialog.OnShowListener {

    final MainActivity activity;
    final AlertDialog dialog;
    final String prefilledUser;
    final String prefilledCode;
    final String label;
    final TextView usernameView;
    final TextView codeView;

    CredentialsDialogListener(MainActivity parentActivity,
                              AlertDialog dialogInstance,
                              String labelParam,
                              TextView usernameViewParam,
                              TextView codeViewParam,
                              String prefilledUserParam,
                              String prefilledCodeParam) {

        activity = parentActivity;
        dialog = dialogInstance;
        label = labelParam;
        usernameView = usernameViewParam;
        codeView = codeViewParam;
        prefilledUser = prefilledUserParam;
        prefilledCode = prefilledCodeParam;
    }


    @Override
    public void onShow(DialogInterface dialogOld) {

        // The dialog's buttons exist only after it is shown, which is why the handler is swapped
        // in onShow and not when the dialog is built.
        View buttonPositive =
                dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new CredentialsClickListener(this));

    }

}
