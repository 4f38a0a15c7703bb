/*
 * Renders each FechaCuadrante of the list as a row with a day line and a time line, both derived
 * from its fecha text by formatear, and passes a row click to the FechaListener given to
 * setListener. The four SimpleDateFormat fields are shared by every bind. inputFormat reads the
 * text once its "T" has become a space, and the other three write the parts of the row. Binding
 * assumes the list is not null; only getItemCount copes with a null one.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Start times of the court grid. A click hands the chosen FechaCuadrante to the listener.
 */
public class FechasAdapter extends RecyclerView.Adapter<FechasAdapter.FechaViewHolder> {

    private Context context;
    private List<FechaCuadrante> fechas;
    private FechaListener listener;

    /**
     * Instance fields, so the formatters are built once per adapter rather than once per bound
     * row.
     */
    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE, d");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public interface FechaListener {
        void onFechaSelected(FechaCuadrante fecha);
    }

    public FechasAdapter(Context context, List<FechaCuadrante> fechas) {
        this.context = context;
        this.fechas = fechas;
    }

    public void setListener(FechaListener listener) {
        this.listener = listener;
    }

    /**
     * "2024-05-06T10:00:00" becomes "Lunes, 6 de Mayo" and "10:00". Text that does not parse is
     * shown as it came.
     */
    private String[] formatear(String fecha) {
        try {
            // Text with a "T" separator matches "yyyy-MM-dd HH:mm:ss" once the "T" becomes a
            // space; a null fecha throws here and ends in the catch.
            Date date = inputFormat.parse(fecha.replace("T", " "));
            String dayName = dayNameFormat.format(date);
            String month = monthFormat.format(date);
            // Each part gets its first letter upper-cased, and the two are joined with spaces
            // around the text of R.string.de; an empty part would throw on substring and also fall
            // into the catch.
            String dia = dayName.substring(0, 1).toUpperCase() + dayName.substring(1) + " "
                    + context.getString(R.string.de) + " "
                    + month.substring(0, 1).toUpperCase() + month.substring(1);
            return new String[]{dia, timeFormat.format(date)};
        } catch (Exception e) {
            // Covers parse failures and null input alike: the raw text, or "" for null, goes in
            // the day slot and the time slot stays empty.
            return new String[]{fecha != null ? fecha : "", ""};
        }
    }

    @Override
    public FechaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_fecha, parent, false);
        return new FechaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FechaViewHolder holder, int position) {
        final FechaCuadrante fecha = fechas.get(position);
        String[] textos = formatear(fecha.fecha);
        holder.dia.setText(textos[0]);
        holder.hora.setText(textos[1]);
        // The listener is read when the click happens, not at bind time, so a later setListener
        // also reaches rows already bound; with none set a click does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFechaSelected(fecha);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fechas == null ? 0 : fechas.size();
    }

    static class FechaViewHolder extends RecyclerView.ViewHolder {
        TextView dia;
        TextView hora;

        FechaViewHolder(View itemView) {
            super(itemView);
            dia = (TextView) itemView.findViewById(R.id.fechaDia);
            hora = (TextView) itemView.findViewById(R.id.fechaHora);
        }
    }
}
