/*
 * Serves the group-class schedule to a visitor who has not logged in, reusing the member
 * schedule's loading and display. loadClassesFromServer moves one page forward, picks the centre
 * and sends the request with person and client type set to 0. ClassesLoadTask then loads the
 * result. Each later refreshView call redirects a chosen class to the login screen instead of
 * booking it.
 */
package com.alralia.activity;

import android.content.Intent;

import com.psapp_ifitness.R;
import com.alralia.custom.ClassAdapter;
import com.alralia.gestores.RequestSigner;
import com.alralia.model.DatosCliente;
import com.alralia.session.AppSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The group-class schedule for a visitor, opened from the start screen before login. It loads the
 * same days and classes without a person, and a class chosen to book leads to the login screen.
 */
public class ActividadesColectivasActivityGeneral extends ActividadesColectivasActivity {

    /**
     * Same request as the member's schedule, with person and client type 0.
     */
    @Override
    public void loadClassesFromServer(int requestedCenterId) {
        // Increments before the date is computed, so each call fetches the page after the previous
        // one.
        weekOffset++;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyy-dd-MM");
        // The start date moves forward by whole pages from today; for example, with daysToLoad 7
        // and weekOffset 2 the request starts 14 days ahead.
        cal.add(Calendar.DATE, weekOffset * daysToLoad);
        String fechaEmpezar = myFormat.format(cal.getTime());
        RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
        // The centre is chosen in priority order: the activity's own centreId when positive, then
        // the requested id when positive, otherwise the installation the app belongs to.
        int targetCenterId = AppSession.installationId;
        if (centerId > 0) {
            targetCenterId = centerId;
        } else if (requestedCenterId > 0) {
            targetCenterId = requestedCenterId;
        }

        // The secretKey is hashed from the same centre id that is sent as idInstalacion, so the
        // two must stay in step. idinstalacionOrigen always carries the app's own installation.
        String url = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica)
                + "ActividadesColectivas/GetClasesColectivasParaReservar?idPersona=0&idTipoDeCliente=0"
                + "&idInstalacion=" + targetCenterId
                + "&secretKey=" + requestSigner.hashIdWithSecret(targetCenterId)
                + "&fechaAEmpezar=" + fechaEmpezar
                + "&dias=" + AppSession.config.getDaysToLoad()
                + "&idinstalacionOrigen=" + AppSession.installationId;

        // Runs asynchronously; this method returns before any class arrives.
        new ClassesLoadTask().execute(url);
    }

    /**
     * Every new schedule passes through here, so its classes are pointed at the login screen.
     */
    @Override
    public void refreshView() {
        // The listener is set after the parent's refresh, so it applies to the adapter as it
        // stands once that refresh has run.
        super.refreshView();
        // With no adapter yet, nothing is redirected.
        if (adapter != null) {
            adapter.setItemListener(new ClassAdapter.ScheduleItemListener() {
                @Override
                public void onItemSelected(DatosCliente item) {
                    // Only the login screen is opened. The selected class is not passed along, so
                    // the visitor has to find it again after logging in.
                    startActivity(new Intent(ActividadesColectivasActivityGeneral.this, FullLoginActivity.class));
                }
            });
        }
    }
}
