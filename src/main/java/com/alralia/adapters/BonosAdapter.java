/*
 * Binds each of the person's bonos to a recycled row. Remaining and total sessions are formatted
 * by formatearSesiones, which BonosComprarAdapter also uses. The sessions text is coloured by the
 * percentage left, compared in turn with the three thresholds held by the owning BonosActivity.
 * Optional expiry and family-member lines are shown or hidden on every bind.
 */
package com.alralia.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.activity.BonosActivity;
import com.alralia.model.Bono;
import com.psapp_ifitness.R;

import java.util.List;

/**
 * The person's bonos: name, sessions left of the total, expiry and, for a family member's bono,
 * that member's name. The sessions text is coloured by the share left, against the thresholds of
 * BonosActivity (umbralBajo, umbralMedio, umbralAlto).
 */
public class BonosAdapter extends RecyclerView.Adapter<BonosAdapter.BonoViewHolder> {

    /**
     * Held as BonosActivity, not a plain Context, so the thresholds can be read, and also used for
     * strings and inflation.
     */
    private BonosActivity context;
    private List<Bono> bonos;

    public BonosAdapter(BonosActivity context, List<Bono> bonos) {
        this.context = context;
        this.bonos = bonos;
    }

    /**
     * Whole numbers drop the decimal part and others keep it: 5.0 gives "5" and 2.5 gives "2.5".
     */
    static String formatearSesiones(double sesiones) {
        if (sesiones == Math.floor(sesiones)) {
            return String.valueOf((long) sesiones);
        }
        return String.valueOf(sesiones);
    }

    private int colorSesiones(Bono bono) {
        // A total of zero or less would divide by zero, so those bonos get a fixed colour.
        if (bono.sesionesTotales <= 0) {
            return Color.BLACK;
        }
        // For example, 3 left of 10 gives 30. With thresholds 25, 50 and 75 that falls in the
        // second band; 80 or more passes every threshold and gets the last colour.
        double porcentaje = bono.sesionesDisponibles * 100 / bono.sesionesTotales;
        // The thresholds are checked in increasing order, so they must be ascending for every band
        // to be reachable.
        if (porcentaje < context.umbralBajo) {
            return Color.parseColor("#D32F2F");
        } else if (porcentaje < context.umbralMedio) {
            return Color.parseColor("#F57C00");
        } else if (porcentaje < context.umbralAlto) {
            return Color.parseColor("#FBC02D");
        }
        return Color.parseColor("#388E3C");
    }

    @Override
    public BonoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_bono, parent, false);
        return new BonoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BonoViewHolder holder, int position) {
        Bono bono = bonos.get(position);

        holder.nombre.setText(bono.nombre);
        // For example, 3 of 10 reads "3/10" followed by the sessions string.
        holder.sesiones.setText(formatearSesiones(bono.sesionesDisponibles) + "/"
                + formatearSesiones(bono.sesionesTotales) + " " + context.getString(R.string.sesiones));
        holder.sesiones.setTextColor(colorSesiones(bono));

        // Visibility is set in both branches because a recycled row may still show the previous
        // bono's line.
        if (bono.fechaCaducidadTexto != null) {
            holder.caducidad.setVisibility(View.VISIBLE);
            holder.caducidad.setText(context.getString(R.string.bono_caduca, bono.fechaCaducidadTexto));
        } else {
            holder.caducidad.setVisibility(View.GONE);
        }

        if (bono.nombreFamiliar != null) {
            holder.familiar.setVisibility(View.VISIBLE);
            holder.familiar.setText(context.getString(R.string.bono_familiar, bono.nombreFamiliar));
        } else {
            holder.familiar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return bonos.size();
    }

    static class BonoViewHolder extends RecyclerView.ViewHolder {
        TextView nombre;
        TextView sesiones;
        TextView caducidad;
        TextView familiar;

        BonoViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.bonoNombre);
            sesiones = (TextView) itemView.findViewById(R.id.bonoSesiones);
            caducidad = (TextView) itemView.findViewById(R.id.bonoCaducidad);
            familiar = (TextView) itemView.findViewById(R.id.bonoFamiliar);
        }
    }
}
