/*
 * Chooses the login form once at creation, from the remembered credentials stored in the
 * "AppPrefs" preferences. It places either the fingerprint fragment or the password fragment in
 * logincontainer, passing the remembered user and password when there are any. A link on the
 * fingerprint screen can later swap in an empty password form through volverCredenciales.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.psapp_ifitness.R;
import com.alralia.fingerprint.CredentialsFragment;
import com.alralia.fingerprint.FingerprintFragment;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

/**
 * Login screen. With a remembered user ("recordarAuto" and the stored user and password) on a
 * device that can use a fingerprint, FingerprintFragment asks once for consent ("primeravez") and,
 * with consent, scans the finger. Otherwise CredentialsFragment shows the password form, which
 * logs in by itself when it receives the remembered user and password.
 */
public class FullLoginActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_login);
        setupDefaultToolbar();
        setMenuHidden(true);
        // The centre's start background, on which its navigation text colour reads.
        findViewById(R.id.logincontainer).setBackground(AppUtils.loadDrawable(1, getResources(), getApplicationContext()));

        // Missing keys read as empty strings or false, so a first launch always lands on the
        // password form.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String user = prefs.getString("UsuarioRecordado", "");
        String password = prefs.getString("PassRecordado", "");
        // The remembered login counts only when the flag and both stored values are all present. A
        // stored user with an empty password is treated as not remembered.
        boolean recordado = prefs.getBoolean("recordarAuto", false) && !user.isEmpty() && !password.isEmpty();

        boolean huella = recordado && AppUtils.canUseFingerprint(this);
        boolean consentimiento = prefs.getBoolean("consentimientoUsarHuella", false);

        Fragment fragment;
        Bundle args = new Bundle();
        // The consent question comes once, after the remembered login has logged the member in
        // (its NO goes straight to the menu).
        if (huella && (consentimiento || (prefs.getBoolean("primeraVezHuella", true) && AppSession.loggedUser != null))) {
            fragment = new FingerprintFragment();
            // primeravez is true only while consent is missing. For example, with no consent,
            // primeraVezHuella still at its default true and a logged user, the fragment opens in
            // its consent mode. With consent already given it scans straight away.
            args.putBoolean("primeravez", !consentimiento);
        } else {
            fragment = new CredentialsFragment();
        }
        // Both fragment types get the same credentials. With no remembered login the bundle stays
        // empty and the form is blank.
        if (recordado) {
            args.putString("user", user);
            args.putString("password", password);
        }
        fragment.setArguments(args);
        // replace, rather than add, leaves a single login fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.logincontainer, fragment)
                .commit();
    }

    /**
     * The fingerprint screen's link (android:onClick): replaces the scan with the empty password
     * form.
     */
    public void volverCredenciales(View v) {
        // The new fragment has no arguments, so it cannot log in on its own and waits for the
        // member to type.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.logincontainer, new CredentialsFragment())
                .commit();
    }
}
