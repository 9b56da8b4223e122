/*
 * Forwards a tap on the activation dialog's positive button to MainActivity.verifyCredentials with
 * the typed user name and code, using register type 1 when the dialog has a label and 0 otherwise.
 */
package com.welverex.resapp;

import android.view.View;

class CredentialsClickListener implements View.OnClickListener {

    final CredentialsDialogListener listener;

    CredentialsClickListener(CredentialsDialogListener listenerParam) {

        listener = listenerParam;

    }


    @Override
    public void onClick(View view) {

        int registerType = 0;

        if (listener.label != null) {
            registerType = 1;
        }

        listener.activity.verifyCredentials(listener.dialog,
                listener.usernameView.getText().toString(),
                listener.codeView.getText().toString(),
                registerType
        );

    }
}
