/*
 * Binds a flat list of Plaza objects to row_plaza cells, each either a placeholder or a coloured
 * seat that passes its click to OnPlazaClickListener. Holders are recycled, so each branch of
 * onBindViewHolder resets what the other one sets: visibility, text and clickability. The list
 * must not be null, since the count reads its size directly.
 */
package com.alralia.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.model.Plaza;
import com.psapp_ifitness.R;

import java.util.List;

/**
 * Cells of the seat grid, in row order. A reserved seat is grey and a free one green; a cell
 * with no seat (a Plaza built with no data) stays empty and takes no clicks.
 */
public class PlazasAdapter extends RecyclerView.Adapter<PlazasAdapter.PlazaViewHolder> {

    private static final int COLOR_LIBRE = Color.parseColor("#4CAF50");
    private static final int COLOR_RESERVADA = Color.parseColor("#9E9E9E");

    private Context context;
    private List<Plaza> plazas;
    private OnPlazaClickListener listener;

    public interface OnPlazaClickListener {
        void onPlazaClick(Plaza plaza);
    }

    public PlazasAdapter(Context context, List<Plaza> plazas) {
        this.context = context;
        this.plazas = plazas;
    }

    public void setOnPlazaClickListener(OnPlazaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PlazaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_plaza, parent, false);
        return new PlazaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlazaViewHolder holder, int position) {
        final Plaza plaza = plazas.get(position);

        // All three must hold together: id 0, no name and not reserved. A reserved Plaza with id 0
        // is still drawn as a seat.
        if (plaza.getId() == 0 && plaza.getNombre() == null && !plaza.isReservada()) {
            // Empty cell of the grid
            holder.nombre.setText("");
            holder.nombre.setVisibility(View.INVISIBLE);
            // setOnClickListener makes a view clickable again even when given null, so
            // setClickable(false) has to come after it; clearing the listener matters because a
            // recycled holder may still carry a previous seat's listener.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }

        // Undoes the INVISIBLE that a holder recycled from a placeholder may still carry.
        holder.nombre.setVisibility(View.VISIBLE);
        holder.nombre.setText(plaza.getNombre() != null ? plaza.getNombre() : "");
        // Reserved seats are only recoloured, not disabled: their clicks still reach the listener,
        // which decides what to do with them.
        holder.nombre.setBackgroundColor(plaza.isReservada() ? COLOR_RESERVADA : COLOR_LIBRE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlazaClick(plaza);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return plazas.size();
    }

    static class PlazaViewHolder extends RecyclerView.ViewHolder {
        TextView nombre;

        PlazaViewHolder(View itemView) {
            super(itemView);
            nombre = (TextView) itemView.findViewById(R.id.plazaNombre);
        }
    }
}
