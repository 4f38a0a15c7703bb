/*
 * Lists the Hueco entries of a single FechaCuadrante, one row per entry showing its zona, and
 * hands the clicked Hueco (not the whole FechaCuadrante) to the HuecoListener. The FechaCuadrante
 * is fixed at construction, and its huecos list is read on every bind and every count.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralia.model.reservas.FechaCuadrante;
import com.psapp_ifitness.R;

/**
 * Free slots (one per zone) of one start time. A click hands the chosen slot to the listener.
 */
public class HuecosAdapter extends RecyclerView.Adapter<HuecosAdapter.HuecoViewHolder> {

    private Context context;
    private FechaCuadrante fecha;
    private HuecoListener listener;

    public interface HuecoListener {
        void onCuadranteSlotClicked(FechaCuadrante.Hueco slot);
    }

    public HuecosAdapter(Context context, FechaCuadrante fecha) {
        this.context = context;
        this.fecha = fecha;
    }

    public void setListener(HuecoListener listener) {
        this.listener = listener;
    }

    @Override
    public HuecoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_hueco, parent, false);
        return new HuecoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HuecoViewHolder holder, int position) {
        final FechaCuadrante.Hueco hueco = fecha.huecos.get(position);
        // A null zona shows as an empty row rather than the text "null".
        holder.zona.setText(hueco.zona != null ? hueco.zona : "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a listener set after binding still gets the click.
                if (listener != null) {
                    listener.onCuadranteSlotClicked(hueco);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Requires fecha.huecos to be non-null; an empty list simply gives zero rows.
        return fecha.huecos.size();
    }

    static class HuecoViewHolder extends RecyclerView.ViewHolder {
        TextView zona;

        HuecoViewHolder(View itemView) {
            super(itemView);
            zona = (TextView) itemView.findViewById(R.id.huecoZona);
        }
    }
}
