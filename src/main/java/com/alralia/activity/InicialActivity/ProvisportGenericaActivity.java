/*
 * Drives a setup screen that walks the user through choosing a sports installation before entering
 * the app. onCreate reads the app version, makes sure AppSession has a config with an API URL,
 * then builds a signed GetInstalacionesApp request and hands it to CentrosLoadTask. The field
 * pasoActual records which layout is showing, and onBackPressed and the home button use it to step
 * backwards. The entry buttons check AppSession.installationId, where -1 means no installation is
 * chosen, to decide between going on or opening step 1. Flags in the "AppPrefs" preferences make
 * some chain-specific steps run only once.
 */
package com.alralia.activity.InicialActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.network.util.ConnectivityChecker;
import com.psapp_ifitness.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.UnificadaActivity;
import com.alralia.menu.MenuActivity;
import com.alralia.model.AppConfig;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;
import com.alralia.gestores.RequestSigner;

import java.util.ArrayList;

public class ProvisportGenericaActivity extends MenuActivity {
    /**
     * Version name sent as versionApp in the installations request; set in onCreate, with "1" as
     * the fallback.
     */
    String versionApp;
    /**
     * Current step: 0 start layout, 1 step 1, 2 step 2; case 3 is also handled on back. Every show
     * method updates it, and back navigation switches on it.
     */
    int pasoActual = 0;
    Button botonAlta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inicializarVistas();
        spinnerProvincia = (Spinner) findViewById(R.id.provinciaSp);
        botonAlta = (Button) findViewById(R.id.darmeAltaBT);

        // Holds the one-time flags PRIMERAVEZPREGUNTAS, PRIMERAVEZCADENA and CENTROELEGIDOB, keyed
        // by installation or chain id where a number is appended.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        // If the package lookup throws, versionApp falls back to "1", so the URL always has a
        // value.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Si se quiere el codigo de version pInfo.versionCode
            versionApp = pInfo.versionName;
        } catch (Exception e) {
            versionApp = "1";
        }
        //Comprobamos si hay o no conexión a Internet
        if (ConnectivityChecker.isConnected(ProvisportGenericaActivity.this)) {
            //Cargamos las instalaciones
            RequestSigner signer = new RequestSigner(RequestSigner.SigningType.General, this);
            if (AppSession.config == null) {
                AppConfig config = new AppConfig();
                config.setApiUrl(getString(R.string.url_api));
                AppSession.saveConfig(config);
            }
            CentrosLoadTask tareaCarga = new CentrosLoadTask();
            String url = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + signer.signWithFixedKey();
            // With a positive chain resource and no PRIMERAVEZPREGUNTAS flag for the current
            // installation, the list is filtered by chain; otherwise it is filtered by version.
            // For example, resource "12" with the flag unset appends "&codigoCadena=12". A
            // resource that is not a number makes parseInt throw.
            if (Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZPREGUNTAS" + Integer.toString(AppSession.installationId), false))
                url += "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
            else
                url += "&versionApp=" + versionApp;

            // Any non-empty demo resource adds the demo parameter, here with the value 1.
            if (!getString(R.string.demo).isEmpty()) {
                url += "&demo=1";
            }
            // The load runs asynchronously, so the code below continues before the installations
            // arrive.
            tareaCarga.execute(url);

            // Runs only on the first start for the configured chain. The flag is written and
            // committed synchronously first, so later starts skip this block even if the activity
            // is closed at once.
            if (Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZCADENA" + Integer.toString(AppSession.config.getChainId()), false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PRIMERAVEZCADENA" + Integer.toString(AppSession.config.getChainId()), true);
                editor.commit();

                View v = findViewById(R.id.main_view_menu);
                // cambiarCentroCadena sets pasoActual to 2, which the check near the end of
                // onCreate uses to keep step 1 from replacing step 2.
                cambiarCentroCadena(v);

            }


        } else
            //No hay conexión a Internet
            Toast.makeText(contexto, R.string.NoHayInternet, Toast.LENGTH_LONG).show();

        // Runs whether or not the connectivity check passed. A "cargarCentros" action reloads the
        // installation list and shows step 1. The demo value here is "demo" rather than 1.
        if (getIntent().getStringExtra("action") != null) {
            if (getIntent().getStringExtra("action").equalsIgnoreCase("cargarCentros")) {
                CentrosLoadTask tareaCarga = new CentrosLoadTask();
                RequestSigner signer = new RequestSigner(RequestSigner.SigningType.General, this);
                String url = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + signer.signWithFixedKey();
                if (Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 && !prefs.getBoolean("PRIMERAVEZPREGUNTAS" + Integer.toString(AppSession.installationId), false))
                    url += "&codigoCadena=" + Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
                else
                    url += "&versionApp=" + versionApp;
                if (!getString(R.string.demo).isEmpty()) {
                    url += "&demo=demo";
                }
                tareaCarga.execute(url);
                mostrarPaso1();
            }
        }

        // With no saved CENTROELEGIDOB and no installation selected (-1), the user goes to step 1,
        // unless cambiarCentroCadena above has just shown step 2. If an installation is selected,
        // nothing changes.
        if (!prefs.contains("CENTROELEGIDOB")) {
            if (AppSession.installationId != -1) {
                if (AppSession.config != null) {
                    //Tengo centro
                }
            } else if (pasoActual != 2)
                mostrarPaso1();

        }

    }

    /**
     * Moves from step 1 to step 2; step 1 is set to GONE, so it gives up its layout space.
     */
    public void irPaso2(View v) {
        pasoActual = 2;
        layoutPaso1.setVisibility(View.GONE);
        layoutPaso2.setVisibility(View.VISIBLE);
    }

    /**
     * Shows step 1 without animation; the start and step 2 layouts are hidden, and step 3 is left
     * as it is.
     */
    public void mostrarPaso1() {
        pasoActual = 1;
        layoutInicio.setVisibility(View.GONE);
        layoutPaso1.setVisibility(View.VISIBLE);
        layoutPaso2.setVisibility(View.INVISIBLE);
    }

    /**
     * Step 1 clears the chosen installation and restarts at UnificadaActivity; step 2 goes back to
     * step 1 or to the start screen depending on the chain; step 3 goes to the start screen. Any
     * other value does nothing.
     */
    @Override
    public void onBackPressed() {
        switch (pasoActual) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                AppSession.saveInstallationId(-1);
                startActivity(new Intent(ProvisportGenericaActivity.this, UnificadaActivity.class));
                ProvisportGenericaActivity.this.finish();
                break;
            case 2:
                // Chain ids -1 and 9999 return to step 1; any other id, for example 5, returns to
                // the start layout.
                if (AppSession.config.getChainId() == -1 || AppSession.config.getChainId() == 9999) {
                    mostrarPaso1();
                } else {
                    mostrarInicio();
                }
                break;
            case 3:
                mostrarInicio();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button mirrors onBackPressed step by step, then hides the back arrow and consumes
        // the event.
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (pasoActual) {
                    case 0:
                        super.onBackPressed();
                        break;
                    case 1:
                        AppSession.saveInstallationId(-1);
                        startActivity(new Intent(ProvisportGenericaActivity.this, UnificadaActivity.class));
                        ProvisportGenericaActivity.this.finish();
                        break;
                    case 2:
                        if (AppSession.config.getChainId() == -1 || AppSession.config.getChainId() == 9999) {
                            mostrarPaso1();
                        } else {
                            mostrarInicio();

                        }
                        break;
                    case 3:
                        mostrarInicio();
                        break;
                }
                // The back arrow is hidden after every step, including step 1, which has already
                // finished the activity.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                return true;
        }

        // Item ids other than home go to the parent menu handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets to step 0 and hides all three step layouts along with the back arrow.
     */
    public void mostrarInicio() {
        pasoActual = 0;
        layoutInicio.setVisibility(View.VISIBLE);
        layoutPaso1.setVisibility(View.INVISIBLE);
        layoutPaso2.setVisibility(View.INVISIBLE);
        layoutPaso3.setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * With an installation chosen, this goes to login when registrationUrls is loaded, and
     * otherwise to the center access screen. Without one, it opens step 1 with animation.
     */
    @Override
    public void entrar(View v) {
        if (AppSession.installationId != -1) {
            if (AppSession.registrationUrls != null) {
                irAlLogin(null);
            } else {
                mostrarAccesoCentro();
            }

        } else
            mostrarPaso1Animado();
    }

    /**
     * Collective classes need a chosen installation; without one, the user is sent to step 1
     * first.
     */
    @Override
    public void clasesColectivas(View v) {
        if (AppSession.installationId != -1) {
            Intent i = new Intent(ProvisportGenericaActivity.this, ActividadesColectivasActivityGeneral.class);
            startActivity(i);
        } else
            mostrarPaso1Animado();
    }

    /**
     * Slides step 1 in from the right after a 300 ms delay, shows the back arrow, and shows
     * vistaVolver unless ocultarVolver is set.
     */
    public void mostrarPaso1Animado() {
        pasoActual = 1;
        mostrandoInicio = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_center);
        animation.setStartOffset(300);
        layoutPaso1.startAnimation(animation);
        layoutPaso1.setVisibility(View.VISIBLE);
        layoutInicio.setVisibility(View.INVISIBLE);
        if (ocultarVolver == false)
            vistaVolver.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before leaving the current center; cancelling only closes the dialog.
     */
    public void cambiarCentro(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setMessage("¿Está seguro de querer salir del centro " + AppSession.config.getCenterName() + " en la app?")
                .setTitle("IMPORTANTE")
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Accepting clears the installation id, the stored files, the chain list
                        // and the logged-in user, then restarts at UnificadaActivity and finishes
                        // this screen.
                        AppSession.saveInstallationId(-1);
                        AppUtils.clearFiles(getApplicationContext());
                        AppSession.chains = new ArrayList<>();
                        AppSession.loggedUser = null;
                        Intent i = new Intent(v.getContext(), UnificadaActivity.class);
                        startActivity(i);

                        ProvisportGenericaActivity.this.finish();

                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void cambiarCentroCadena(View v) {
        CentrosLoadTask tareaCarga = new CentrosLoadTask();
        RequestSigner signer = new RequestSigner(RequestSigner.SigningType.General, this);

        // The chain comes from the resource when it is positive and otherwise from the config; for
        // example, resource "0" with chainId 7 gives codigoCadena=7.
        int cadena = Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0 ? Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) : AppSession.config.getChainId();

        String urlGetInstalacionesApp = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetInstalacionesApp?secretKey=" + signer.signWithFixedKey() + "&codigoCadena=" + cadena;

        tareaCarga.execute(urlGetInstalacionesApp);
        // Step 2 is shown at once, without waiting for the load started above.
        irPaso2(v);
    }


}
