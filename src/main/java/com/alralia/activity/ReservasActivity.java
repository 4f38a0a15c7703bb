/*
 * Runs the court-booking flow in one container: the date grid, then the slot's details and
 * payment, then the booked court. Every server call goes through ApiTask, which shows the progress
 * bar and reports a missing or unreadable answer. Each step's answer decides the next fragment:
 * mostrarFragment either keeps the back stack or clears it. Payment by card or free booking leaves
 * for TPVActivity, and its return reloads the grid. Every request is signed with the app's own
 * installation id.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.common.model.Reserva;
import com.core.model.tpv.RedsysOperation;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.fragments.reservas.ConfirmarReservaFragment;
import com.alralia.fragments.reservas.ReservaDetalleFragment;
import com.alralia.fragments.reservas.ReservasCuadranteFragment;
import com.alralia.gestores.RequestSigner;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.model.GatewayResponse;
import com.alralia.model.reservas.FechaCuadrante;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.session.AppSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Court reservations. Shows in one container, in turn, the dates and their free slots
 * (ReservasCuadranteFragment), the chosen slot's durations, articles and payment
 * (ConfirmarReservaFragment) and the booked court (ReservaDetalleFragment).
 */
public class ReservasActivity extends BaseToolbarActivity implements
        ReservasCuadranteFragment.CuadranteListenerMarker,
        ReservasCuadranteFragment.ReservaChosenListener,
        ConfirmarReservaFragment.ConfirmarListener,
        ReservaDetalleFragment.ReservaDetalleListener {

    /**
     * Shown by each ApiTask as soon as it is built and hidden when it finishes.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);
        setupToolbar();
        setTitle(AppSession.config.getAppName());

        progressBar = (ProgressBar) findViewById(R.id.pb1);
        // The grid is requested immediately, so a logged user must already be set.
        cargarCuadrante();
    }

    /**
     * Hashes the app's installation id, which is also the idInstalacion of every URL here, so
     * signature and centre always match.
     */
    String firma() {
        return new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this).hashIdWithSecret(AppSession.installationId);
    }

    /**
     * Requests the dates with free slots of the centre's bookable activity.
     */
    void cargarCuadrante() {
        // AppSession.loggedUser is dereferenced here, so calling this without a logged user throws
        // before any request is made.
        String url = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Reservas/GetCuadrante?idInstalacion=" + AppSession.installationId
                + "&idPersona=" + AppSession.loggedUser.getId()
                + "&secretKey=" + firma();
        new ApiTask() {
            /**
             * Answer: {"IDActividad", "NombreActividad", "Fechas": [FechaCuadrante]}.
             */
            void mostrar(String result) throws Exception {
                JSONObject json = new JSONObject(result);
                ArrayList<FechaCuadrante> fechas = new ArrayList<>();
                JSONArray fechasJson = json.getJSONArray("Fechas");
                for (int i = 0; i < fechasJson.length(); i++) {
                    fechas.add(new FechaCuadrante(fechasJson.getJSONObject(i)));
                }
                // An empty list only raises a notice; the empty grid is still shown.
                if (fechas.size() == 0) {
                    Toast.makeText(ReservasActivity.this, R.string.reservas_sin_huecos, Toast.LENGTH_LONG).show();
                }
                // false clears the back stack, so back leaves the screen instead of returning to
                // an older step.
                mostrarFragment(ReservasCuadranteFragment.newInstance(fechas, json.getString("NombreActividad"), json.getInt("IDActividad")), false);
            }
        }.execute(url);
    }

    /**
     * volver true stacks the new fragment, so back returns to the previous one. With false,
     * earlier steps are dropped first.
     */
    void mostrarFragment(Fragment fragment, boolean volver) {
        if (volver) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.reservas_container, fragment)
                    .addToBackStack(null)
                    .commit();
        } else {
            // Starts again from this screen: nothing to step back to.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.reservas_container, fragment)
                    .commit();
        }
    }

    /**
     * A slot of the grid: its durations, articles and payment options are requested.
     */
    @Override
    public void onReservaChosen(final ReservaDetallada parcial, int type) {
        // Besides the slot, the person's client type is sent.
        String url = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica)
                + "Reservas/GetDetalleReserva?idInstalacion=" + AppSession.installationId
                + "&idActividad=" + parcial.idActividad
                + "&idZona=" + parcial.idZona
                + "&fechaHora=" + parcial.fechaHora
                + "&idPersona=" + AppSession.loggedUser.getId()
                + "&idTipoCliente=" + AppSession.loggedUser.getClientType().getId()
                + "&secretKey=" + firma();
        new ApiTask() {
            /**
             * Answer: the slot's durations, articles and payment options; the slot itself is the
             * grid's.
             */
            void mostrar(String result) throws Exception {
                // The slot fields are copied from the grid's partial object after parsing, so they
                // override anything the detail answer might hold.
                ReservaDetallada reserva = new ReservaDetallada(new JSONObject(result));
                reserva.idZona = parcial.idZona;
                reserva.zona = parcial.zona;
                reserva.idActividad = parcial.idActividad;
                reserva.actividad = parcial.actividad;
                reserva.fechaHora = parcial.fechaHora;
                // A slot with no durations cannot be booked. The member stays on the grid with a
                // notice.
                if (reserva.duraciones.size() == 0) {
                    Toast.makeText(ReservasActivity.this, R.string.reservas_sin_huecos, Toast.LENGTH_LONG).show();
                } else {
                    // Stacked, so back from the confirmation returns to the same grid.
                    mostrarFragment(ConfirmarReservaFragment.newInstance(reserva), true);
                }
            }
        }.execute(url);
    }

    /**
     * Sends the booking request built by ConfirmarReservaFragment.startPayment. Card (0) and free
     * (5) bookings continue in TPVActivity with the payment data, as bonos do; any other answer,
     * a refusal of those included, is {"reservaRealizada", "mensaje", "Reserva"}.
     */
    @Override
    public void onPaymentRequested(String url, final int paymentType, int tipoReserva) {
        new ApiTask() {
            protected String doInBackground(String... urls) {
                // Overrides the default GET, because this request is sent as a POST.
                return HttpClient2.post(urls[0]);
            }

            void mostrar(String result) throws Exception {
                // A literal "null" or "KO" body becomes an exception, which onPostExecute reports
                // as an unreadable answer.
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    throw new Exception(result);
                }
                JSONObject json = new JSONObject(result);
                // Card and free bookings whose answer has no reservaRealizada key are treated as
                // payment data. A refusal carries the key and falls through to the dialog below.
                if ((paymentType == 0 || paymentType == 5) && !json.has("reservaRealizada")) {
                    Intent i = new Intent(ReservasActivity.this, TPVActivity.class);
                    i.putExtra("tipoDePago", paymentType);
                    i.putExtra("pagoViene", 1);
                    // The gateway format is used when a TPV mode is configured (above -1) or the
                    // demo string is non-empty; otherwise the answer is parsed as a Redsys
                    // operation.
                    if (AppSession.config.getTpvMode() > -1 || getString(R.string.demo).isEmpty() == false)
                        i.putExtra("TPVOperacion", new GatewayResponse(result));
                    else
                        i.putExtra("TPVOperacion", new RedsysOperation(result));
                    // 1001 is the code onActivityResult checks to reload the grid.
                    startActivityForResult(i, 1001);
                    return;
                }
                // Throws when the key is missing, which ends in the unreadable-answer notice. For
                // example, a payment type of 3 with an answer lacking the key.
                boolean realizada = json.getBoolean("reservaRealizada");
                if (realizada) {
                    // A successful booking replaces everything and clears the stack, so back
                    // cannot reopen the paid confirmation.
                    mostrarFragment(ReservaDetalleFragment.newInstance(new Reserva(json.getJSONObject("Reserva"))), false);
                }
                // Shown in both outcomes, with the server's message or an empty one when mensaje
                // is absent.
                new AlertDialog.Builder(ReservasActivity.this)
                        .setTitle(realizada ? R.string.reservas_realizada : R.string.reservas_no_realizada)
                        .setMessage(json.optString("mensaje"))
                        .setPositiveButton(R.string.Aceptar, null)
                        .show();
            }
        }.execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the payment screen's outcome, the booking starts again from the dates.
        if (requestCode == 1001) {
            // Reloading resets the flow with a fresh grid, whatever the outcome of the payment.
            cargarCuadrante();
        }
    }

    /**
     * A request to the API with the progress bar shown; no answer or an unreadable one is
     * reported, any other goes to mostrar.
     */
    abstract class ApiTask extends AsyncTask<String, Void, String> {

        /**
         * Runs where the task is constructed; every caller here is on the main thread, which the
         * view change requires.
         */
        ApiTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... urls) {
            // Subclasses that POST override this method.
            return HttpClient2.get(urls[0]);
        }

        protected void onPostExecute(String result) {
            // Hidden before mostrar runs, so a failure inside mostrar still clears the bar.
            progressBar.setVisibility(View.INVISIBLE);
            // A null result is taken as no connection to the centre, not as a server error.
            if (result == null) {
                Toast.makeText(ReservasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Any exception from mostrar, including JSON errors, is shown as a server-answer
                // problem. The flow then stays where it was.
                mostrar(result);
            } catch (Exception e) {
                Toast.makeText(ReservasActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
            }
        }

        abstract void mostrar(String result) throws Exception;
    }
}
