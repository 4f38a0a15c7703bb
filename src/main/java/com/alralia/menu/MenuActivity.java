/*
 * Abstract start screen. onCreate makes sure AppSession has a configuration and an API host, then
 * sets the layout. A subclass then calls inicializarVistas and supplies what entrar and
 * clasesColectivas do. The centre search runs CentrosLoadTask, whose result fills the shared
 * centros list and the province spinner. mostrarCentros filters that list into the ListView, and a
 * tap on a centre goes through elegirCentro, which restarts the app on that centre.
 */
package com.alralia.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.model.AppConfig;
import com.alralia.model.Instalacion;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Start screen. layoutInicio holds the centre's logo and the Entrar, Actividades Colectivas and
 * Centros buttons. The manual search is layoutPaso1 (a province) and layoutPaso2 (that province's
 * centres, from GetInstalacionesApp); choosing a centre downloads its configuration.
 */
public abstract class MenuActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so CentrosLoadTask can show its toasts.
     */
    protected Context contexto;
    protected View layoutInicio;
    protected View layoutPaso1;
    protected View layoutPaso2;
    protected View layoutPaso3;
    protected View vistaVolver;
    protected Spinner spinnerProvincia;
    protected boolean mostrandoInicio = true;
    /**
     * When true the Volver link of step 1 stays hidden.
     */
    protected boolean ocultarVolver = false;

    ListView listaCentros;
    /**
     * Every centre of the last load, active or not; CentrosLoadTask replaces it and mostrarCentros
     * only reads it.
     */
    List<Instalacion> centros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start loads the stored installation and configuration.
        if (AppSession.config == null) {
            // Has to come before the getApiUrl check below, which would otherwise read a null
            // config on a fresh start.
            AppSession.initialize(getApplicationContext());
        }
        // The blank configuration of a first run (no centre yet) has no API host; the centre
        // search then asks the app's own.
        if (AppSession.config.getApiUrl() == null) {
            AppSession.config.setApiUrl(getString(R.string.url_api));
        }
        contexto = this;
        setContentView(R.layout.activity_inicio);
    }

    /**
     * Finds the step layouts and shows the centre's texts and images on the start layout.
     */
    protected void inicializarVistas() {
        // Must run after onCreate's setContentView; before it, every findViewById here returns
        // null.
        layoutInicio = findViewById(R.id.layoutInicio);
        layoutPaso1 = findViewById(R.id.layoutPaso1);
        layoutPaso2 = findViewById(R.id.layoutPaso2);
        layoutPaso3 = findViewById(R.id.layoutPaso3);
        vistaVolver = findViewById(R.id.volverTV);
        spinnerProvincia = (Spinner) findViewById(R.id.provinciaSp);
        listaCentros = (ListView) findViewById(R.id.listaCentrosLV);

        // The three button labels below are looked up by code in this translation map.
        HashMap<String, String> texts = AppUtils.loadTranslations(0, this);
        findViewById(R.id.main_view_menu).setBackground(AppUtils.loadDrawable(1, getResources(), getApplicationContext()));
        ((ImageView) findViewById(R.id.logoIV)).setImageDrawable(AppUtils.loadDrawable(0, getResources(), getApplicationContext()));
        // The last argument is the icon's image id: 100, 101 and 102 are the first three menu icon
        // files, as described at AppConfig.getMenuFileStates.
        ponerBoton((Button) findViewById(R.id.entrarBT), AppUtils.translate("02000000", texts), 100);
        ponerBoton((Button) findViewById(R.id.clasesColectivasBT), AppUtils.translate("02000001", texts), 101);
        ponerBoton((Button) findViewById(R.id.centrosBT), AppUtils.translate("02000002", texts), 102);
        // A centre of a chain also offers the chain's other centres (cambiarCentroCadena).
        if (AppSession.config.isChain()) {
            Button cadena = (Button) findViewById(R.id.cadenaBT);
            // The chain button reuses the Centros icon (102), and its label comes from a string
            // resource rather than from the translations.
            ponerBoton(cadena, getString(R.string.inicio_centros_cadena), 102);
            cadena.setVisibility(View.VISIBLE);
        }

        // Set once here; mostrarCentros only swaps the adapter, so getItemAtPosition always reads
        // from the list currently shown.
        listaCentros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                elegirCentro((Instalacion) parent.getItemAtPosition(position));
            }
        });
    }

    private void ponerBoton(Button boton, String texto, int idImagen) {
        boton.setText(texto);
        Drawable icono = AppUtils.loadDrawable(idImagen, getResources(), getApplicationContext());
        // A 48 dp square in pixels, for example 96 px on a screen of density 2.0.
        int lado = Math.round(AppUtils.dpToPx(this, 48.0F));
        // setCompoundDrawables draws a drawable at its own bounds, so without this the icon would
        // have no size. Passing it as the second argument puts it above the text.
        icono.setBounds(0, 0, lado, lado);
        boton.setCompoundDrawables(null, icono, null, null);
    }

    /**
     * The View parameter gives these methods the signature that android:onClick handlers need.
     */
    public abstract void entrar(View v);

    public abstract void clasesColectivas(View v);

    public void irAlLogin(View v) {
        startActivity(new Intent(this, FullLoginActivity.class));
    }

    /**
     * Access to the centre without registration addresses loaded: the login screen.
     */
    public void mostrarAccesoCentro() {
        // irAlLogin ignores its View, so null is enough.
        irAlLogin(null);
    }

    /**
     * The Volver link of step 1.
     */
    public void volver(View v) {
        onBackPressed();
    }

    /**
     * Stores the chosen centre with an empty configuration and starts again, so the launcher
     * downloads that centre's configuration.
     */
    void elegirCentro(Instalacion centro) {
        // The order matters. The id is stored first, then a blank AppConfig (version "0", no API
        // host) replaces the old centre's configuration, and the downloaded files are removed, so
        // nothing of the previous centre carries over into the restart.
        AppSession.saveInstallationId(centro.idInstalacion);
        AppSession.saveConfig(new AppConfig());
        AppUtils.clearFiles(getApplicationContext());
        Intent i = new Intent(this, UnificadaActivity.class);
        // CLEAR_TASK together with finish removes every screen of the old centre from the back
        // stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Lists in step 2 the active centres of the province (all of them for position 0).
     */
    void mostrarCentros(String provincia) {
        List<Instalacion> lista = new ArrayList<>();
        for (Instalacion centro : centros) {
            // Inactive centres are never listed, and a null provincia applies no province filter;
            // otherwise the match is on exact text.
            if (centro.activo && (provincia == null || provincia.equals(centro.provincia))) {
                lista.add(centro);
            }
        }
        listaCentros.setAdapter(new ArrayAdapter<Instalacion>(this, android.R.layout.simple_list_item_1, lista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // Shows nombreInstalacion instead of the item's toString, which the base getView
                // would use.
                v.setText(getItem(position).nombreInstalacion);
                return v;
            }
        });
    }

    /**
     * Loads the centres (a JSON array of Instalacion) and fills the province spinner.
     */
    public class CentrosLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Runs off the main thread; the task must be executed with the list's address as its
            // first argument.
            return HttpClient2.get(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // No answer leaves centros and the spinner as they were.
                Toast.makeText(contexto, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            // The list is replaced before parsing, so a bad element stops the loop but keeps the
            // centres read before it. If the third element fails, the first two and their
            // provinces are still offered.
            centros = new ArrayList<>();
            final List<String> provincias = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    Instalacion centro = new Instalacion();
                    centro.fromJson(array.getJSONObject(i));
                    centros.add(centro);
                    // Provinces come from active centres only, each added once, and a null
                    // province is skipped.
                    if (centro.activo && centro.provincia != null && !provincias.contains(centro.provincia)) {
                        provincias.add(centro.provincia);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(contexto, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
            Collections.sort(provincias);
            // The list is sorted first and the prompt goes in front afterwards, so spinner
            // position n is provincias.get(n). With ["prompt", "A", "B"], position 2 shows the
            // centres of "B" and position 0 shows all of them.
            provincias.add(0, getString(R.string.inicio_seleccione_provincia));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MenuActivity.this, android.R.layout.simple_spinner_item, provincias);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerProvincia.setAdapter(adapter);
            spinnerProvincia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mostrarCentros(position == 0 ? null : provincias.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Shows every active centre straight away, before any province is chosen.
            mostrarCentros(null);
        }
    }
}
