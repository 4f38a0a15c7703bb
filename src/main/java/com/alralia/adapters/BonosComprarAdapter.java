/*
 * Binds bonos on sale to recycled rows. The sessions figure uses BonosAdapter's formatting, with
 * the days of validity appended when there are any. The price is shown with two decimals. A tap on
 * a row passes that row's bono to the listener, if one has been set.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.model.BonoImporte;
import com.psapp_ifitness.R;

import java.util.List;

/**
 * Bonos for sale: name, description, sessions, days of validity and price. A click hands the
 * chosen bono to the listener.
 */
public class BonosComprarAdapter extends RecyclerView.Adapter<BonosComprarAdapter.BonoComprarViewHolder> {

    private Context context;
    private List<BonoImporte> bonos;
    /**
     * Optional; without one, taps do nothing.
     */
    private OnBonoClickListener listener;

    public interface OnBonoClickListener {
        void onBonoSelected(BonoImporte bono);
    }

    public BonosComprarAdapter(Context context, List<BonoImporte> bonos) {
        this.context = context;
        this.bonos = bonos;
    }

    public void setOnBonoClickListener(OnBonoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BonoComprarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_bono_comprar, parent, false);
        return new BonoComprarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BonoComprarViewHolder holder, int position) {
        final BonoImporte bono = bonos.get(position);

        holder.nombre.setText(bono.nombre);
        // Null and empty descriptions both hide the line. It is shown again explicitly because
        // rows are recycled.
        if (bono.descripcion != null && bono.descripcion.length() > 0) {
            holder.descripcion.setVisibility(View.VISIBLE);
            holder.descripcion.setText(bono.descripcion);
        } else {
            holder.descripcion.setVisibility(View.GONE);
        }
        // For example, 10.0 sessions gives "10" followed by the sessions string.
        String sesiones = BonosAdapter.formatearSesiones(bono.sesionesTotales) + " " + context.getString(R.string.sesiones);
        // Appended only when positive; 0 or less means no validity line. For example, 30 adds " -
        // " and the validity string for 30 days.
        if (bono.diasCaducidad > 0) {
            sesiones = sesiones + " - " + context.getString(R.string.bono_validez_dias, bono.diasCaducidad);
        }
        holder.sesiones.setText(sesiones);
        // Formatted with the device locale's decimal separator, like the article prices.
        holder.importe.setText(String.format("%.2f", bono.importe) + "\u20ac");

        // A new listener is set on each bind, capturing the bono now in this row, so a recycled
        // row never reports its old bono.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a listener set after binding still receives taps.
                if (listener != null) {
                    listener.onBonoSelected(bono);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bonos.size();
    }

    static class BonoComprarViewHolder extends RecyclerView.ViewHolder {
        TextView nombre;
        TextView descripcion;
        TextView sesiones;
        TextView importe;

        BonoComprarViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.bonoComprarNombre);
            descripcion = (TextView) itemView.findViewById(R.id.bonoComprarDescripcion);
            sesiones = (TextView) itemView.findViewById(R.id.bonoComprarSesiones);
            importe = (TextView) itemView.findViewById(R.id.bonoComprarImporte);
        }
    }
}
