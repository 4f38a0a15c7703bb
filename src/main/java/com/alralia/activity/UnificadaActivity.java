/*
 * Startup screen that, after a 1.5-second splash delay and only with a network connection, applies
 * saved login and centre settings and places the first fragment in the container. The delayed task
 * reads or clears the remembered-login preferences and stores the installation and chain codes
 * built into the app resources. It then adds ConfigDownloadFragment when an installation or chain
 * is known, or otherwise resets the config and adds CenterCodeFragment. onStart and onStop repost
 * and cancel that task, and the back button asks before closing the app.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.network.util.ConnectivityChecker;
import com.psapp_ifitness.R;
import com.alralia.centercode.CenterCodeFragment;
import com.alralia.centercode.ConfigDownloadFragment;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.model.AppConfig;
import com.alralia.model.LoginResponse;
import com.alralia.session.AppSession;

public class UnificadaActivity extends BaseToolbarActivity {
    FrameLayout container;
    ProgressBar progressBar;
    FragmentManager fragmentManager;
    Handler handler;
    Runnable startupTask;
    /**
     * recargaPersona and rememberLogin are static, so they outlive this activity; each onCreate
     * resets recargaPersona, and each splash run sets rememberLogin.
     */
    public boolean logout = false;
    public static LoginResponse recargaPersona;
    public static boolean rememberLogin = false;

    /**
     * Replaces the container's content, unlike the splash task, which adds the first fragment.
     */
    public void showFragment(Fragment fragment, String tag) {
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The container is still empty while the splash delay runs
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        String fragmentTag = current != null ? current.getTag().toString() : null;
        // Unless the current tag is descargarassets, back asks for confirmation before exiting.
        // super is never called, so back alone never pops a fragment or closes the activity.
        if (fragmentTag != "descargarassets") {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.SeguroQuieresSalir);

            builder.setCancelable(false).setPositiveButton(R.string.Si,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Below Lollipop, finishAffinity closes this activity and those
                            // beneath it with the same affinity; from Lollipop on,
                            // finishAndRemoveTask also removes the task from recents.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                finishAffinity();
                            } else {
                                finishAndRemoveTask();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.No,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressBar = (ProgressBar) findViewById(R.id.pb1);
        container = (FrameLayout) findViewById(R.id.container);


        fragmentManager = getSupportFragmentManager();
        logout = getIntent().getBooleanExtra("logout", false);
        recargaPersona = null;
        // The person to reload is read only when not logging out, so a logout intent always starts
        // with recargaPersona null.
        if ((!logout && getIntent().getStringExtra("personaRecarga") != null)) {
            recargaPersona = new LoginResponse(getIntent().getStringExtra("personaRecarga"));
        }
        handler = new Handler();
        startupTask = new Runnable() {
            @Override
            public void run() {
                SharedPreferences globalPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                // Logout turns off auto-remember and fingerprint consent, and in passport mode it
                // also sets the PRIMERAVEZCADENA flag of the current chain.
                if (logout) {
                    rememberLogin = false;
                    SharedPreferences.Editor editor = globalPrefs.edit();
                    if (AppSession.passportMode)
                        editor.putBoolean("PRIMERAVEZCADENA" + Integer.toString(AppSession.config.getChainId()), true);
                    editor.putBoolean("consentimientoUsarHuella", false);
                    editor.putBoolean("recordarAuto", false);
                    editor.apply();
                } else {
                    rememberLogin = globalPrefs.getBoolean("recordarAuto", false);
                }
                // Without a connection only a toast shows and no fragment is added; the task runs
                // again at the next onStart, because the container is still empty.
                if (ConnectivityChecker.isConnected(getApplicationContext())) {
                    // descarga de configuración
                    progressBar.setVisibility(View.INVISIBLE);
                    container.setVisibility(View.VISIBLE);
                    // A built-in installation id is stored only when EsAppIndependiente holds a
                    // non-zero value and the PRIMERAVEZCADENA flag of the built-in chain is still
                    // false.
                    if ((!getString(R.string.EsAppIndependiente).isEmpty()) && (!getString(R.string.EsAppIndependiente).equals("0")) && (globalPrefs.getBoolean("PRIMERAVEZCADENA" + getString(R.string.EsAppIndependienteCadena), false) == false)) {
                        AppSession.saveInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                    }
                    if ((!getString(R.string.EsAppIndependienteCadena).isEmpty()) && (!getString(R.string.EsAppIndependienteCadena).equals("0"))) {
                        AppSession.saveChainCode(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));
                        // With a built-in chain and no installation yet (id below 0), the built-in
                        // installation id is saved and the flag is set under the config's chain
                        // id; parseInt here needs EsAppIndependiente to hold a number.
                        if (AppSession.installationId < 0) {
                            AppSession.saveInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                            SharedPreferences.Editor editor = globalPrefs.edit().putBoolean("PRIMERAVEZCADENA" + Integer.toString(AppSession.config.getChainId()), true);
                            editor.apply();
                        }
                    }
                    String fragmentTag;
                    Fragment fragment;
                    // A positive installation or chain code means the centre is known; for
                    // example, chain 12 with installation -1 still downloads the config. Otherwise
                    // the config is reset before the centre code is asked for.
                    if ((AppSession.installationId > 0) || (AppSession.chainCode > 0)) {
                        fragment = new ConfigDownloadFragment();
                        fragmentTag = "descargarconfiguracion";
                    } else {
                        AppSession.saveConfig(new AppConfig());
                        fragment = new CenterCodeFragment();
                        fragmentTag = "selectorcodigocentro";
                    }


                    // add is used rather than replace because the container is empty when this
                    // runs, which onStart checks before posting.
                    UnificadaActivity.this.fragmentManager.beginTransaction()
                            .add(R.id.container, fragment, fragmentTag)
                            .commit();
                } else {
                    Toast.makeText(UnificadaActivity.this, R.string.NoHayInternet, Toast.LENGTH_LONG).show();
                }
            }
        };
        // onStart follows onCreate and removes this post before posting again, so only one run
        // stays pending.
        handler.postDelayed(startupTask, 1500);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop removes the splash task, so it is posted again here while no fragment shows; a
        // turned screen has its fragment restored and adds no second one.
        handler.removeCallbacks(startupTask);
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            handler.postDelayed(startupTask, 1500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here stops the task from committing a fragment while the activity is stopped,
        // since a commit after the state has been saved throws.
        handler.removeCallbacks(startupTask);
    }
}
