package com.alralia.model;

import android.content.Context;

import com.psapp_ifitness.R;
import com.alralia.session.AppSession;

/**
 * Full addresses of the purchase, payment and court-booking services on the configured API host.
 * Callers append the query.
 */
public class ServiceUrls {
    private final Context context;

    public ServiceUrls(Context context) {
        this.context = context;
    }

    /**
     * Reads the host on every call instead of caching it, so each URL uses the host configured at
     * that moment.
     */
    private String base() {
        return "https://" + AppSession.config.getApiUrl() + context.getString(R.string.ruta_generica);
    }

    public String getBuyBonoUrl() {
        return base() + "Bonos/PostComprarBono";
    }

    public String getPaymentUrl() {
        return base() + "Pagos/GetDatosPasarelaPago";
    }

    public String getReserveCourtUrl() {
        return base() + "Reservas/PostReservarPista";
    }
}
