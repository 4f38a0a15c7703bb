/*
 * Handles the three outcomes of a fingerprint authentication. Success logs in and replaces the
 * task with MenuCenterActivity. A rejected finger reveals mensaje_error with whatever text it
 * already holds. A system error writes its own message there unless the scan was cancelled. The
 * caller supplies the context, the CancellationSignal used for the scan and the view that contains
 * mensaje_error.
 */
package com.alralia.gestores;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.psapp_ifitness.R;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.session.AppSession;

/**
 * Result of a fingerprint scan started by FingerprintFragment. A recognised finger logs in with the
 * stored user and password and opens the menu; a failed one shows the error text of the screen.
 */
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private final Context context;
    private final CancellationSignal cancellationSignal;
    private final View view;

    public FingerprintAuthCallback(Context context, CancellationSignal cancellationSignal, View view) {
        this.context = context;
        this.cancellationSignal = cancellationSignal;
        this.view = view;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The stored password defaults to "" when none was saved; if AppSession.login returns
        // false, nothing changes on screen.
        if (AppSession.login(context, prefs.getString("PassRecordado", ""))) {
            Intent intent = new Intent(context, MenuCenterActivity.class);
            // NEW_TASK lets a context that may not be an Activity start the menu, and CLEAR_TASK
            // drops the login screens so Back does not return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        view.findViewById(R.id.mensaje_error).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A scan cancelled by the screen itself (leaving it) is not shown.
        if (!cancellationSignal.isCanceled()) {
            TextView errorText = view.findViewById(R.id.mensaje_error);
            errorText.setText(errString);
            errorText.setVisibility(View.VISIBLE);
        }
    }
}
