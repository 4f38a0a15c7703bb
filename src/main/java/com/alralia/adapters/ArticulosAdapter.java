/*
 * Lists the articles offered with a reservation duration, keeping a tick state per position in a
 * parallel boolean array. The constructor pre-ticks mandatory articles and their boxes are
 * disabled. A change on an optional box updates the array and sends the whole current selection to
 * the listener, which recomputes the price.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alralia.model.reservas.Articulo;
import com.psapp_ifitness.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Articles of a reservation duration, each with a tick. Mandatory ones start ticked and cannot be
 * unticked; ticking or unticking an optional one reports the new selection through updatePrice.
 */
public class ArticulosAdapter extends RecyclerView.Adapter<ArticulosAdapter.ArticuloViewHolder> {

    private Context context;
    private List<Articulo> articulos;
    /**
     * Indexed like articulos and sized once in the constructor, so the list must not change length
     * afterwards.
     */
    private boolean[] seleccionados;
    private ArticulosListener listener;

    public interface ArticulosListener {
        void updatePrice(List<Articulo> articulos);
    }

    public ArticulosAdapter(Context context, List<Articulo> articulos) {
        this.context = context;
        this.articulos = articulos;
        // Mandatory articles start ticked. The listener is not called here, so the initial
        // selection is only available through getSeleccionados.
        seleccionados = new boolean[articulos.size()];
        for (int i = 0; i < articulos.size(); i++) {
            seleccionados[i] = articulos.get(i).obligatorio;
        }
    }

    public void setListener(ArticulosListener listener) {
        this.listener = listener;
    }

    /**
     * The ticked articles, mandatory ones included, in list order.
     */
    public List<Articulo> getSeleccionados() {
        // For example, with A mandatory and B and C optional, ticking C gives [A, C].
        List<Articulo> result = new ArrayList<>();
        for (int i = 0; i < articulos.size(); i++) {
            if (seleccionados[i]) {
                result.add(articulos.get(i));
            }
        }
        return result;
    }

    @Override
    public ArticuloViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_articulo, parent, false);
        return new ArticuloViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ArticuloViewHolder holder, int position) {
        final Articulo articulo = articulos.get(position);

        // String.format uses the device locale, so 3.5 shows as "3.50€" or "3,50€" depending on
        // the decimal separator.
        holder.precio.setText(String.format("%.2f", articulo.precio) + "\u20ac");
        holder.obligatorio.setVisibility(articulo.obligatorio ? View.VISIBLE : View.GONE);

        // The old listener is removed before setChecked, so reusing a row for another article does
        // not record a false change or trigger a price update.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(seleccionados[position]);
        // Disabled boxes cannot be changed by the user, which keeps mandatory entries ticked in
        // the array.
        holder.check.setEnabled(!articulo.obligatorio);
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The holder's current position is read at click time rather than the bound one.
                // NO_POSITION means the row is no longer in the list, so the click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                seleccionados[pos] = isChecked;
                if (listener != null) {
                    // The full selection is rebuilt and sent on every change, not just the article
                    // that changed.
                    listener.updatePrice(getSeleccionados());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return articulos.size();
    }

    static class ArticuloViewHolder extends RecyclerView.ViewHolder {
        CheckBox check;
        TextView precio;
        TextView obligatorio;

        ArticuloViewHolder(View itemView) {
            super(itemView);
            check = (CheckBox) itemView.findViewById(R.id.articuloCheck);
            precio = (TextView) itemView.findViewById(R.id.articuloPrecio);
            obligatorio = (TextView) itemView.findViewById(R.id.articuloObligatorio);
        }
    }
}
