/*
 * Adapts one day's classes to rows of a ListView, reusing recycled row views. Each bind fills the
 * colour strip, the start time in HH:mm, the name, a zone line joined with the trainer, bookings
 * out of capacity and the booked mark. It also attaches a click listener for that row's class. The
 * two formats are shared by every row of the adapter.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alralia.model.DatosCliente;
import com.psapp_ifitness.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The classes of one day for a ListView. DatosCliente carries a class as ActividadesColectivasActivity
 * fills it: apellidos the start (HoraInicio), nombre the activity, direccion the zone, token the
 * trainer, idSexo the class colour, idPais the bookings made, edad the capacity and activo whether
 * the person has booked it. A row click hands the class to the listener.
 */
public class ClassListAdapter extends BaseAdapter {

    private Activity activity;
    private List<DatosCliente> clases;
    private OnClassSelectedListener listener;

    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static interface OnClassSelectedListener {
        public void onClassSelected(DatosCliente clase);
    }

    public ClassListAdapter(Activity activity, List<DatosCliente> clases) {
        this.activity = activity;
        this.clases = clases;
    }

    public void setOnClassSelectedListener(OnClassSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A 'T' between date and time becomes a space so the pattern matches, and only HH:mm is kept.
     * An unparsable value is returned as it is, and a null value throws inside the try and gives
     * "".
     */
    private String hora(String horaInicio) {
        try {
            return timeFormat.format(inputFormat.parse(horaInicio.replace("T", " ")));
        } catch (Exception e) {
            return horaInicio != null ? horaInicio : "";
        }
    }

    @Override
    public int getCount() {
        return clases.size();
    }

    @Override
    public Object getItem(int position) {
        return clases.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the class's idUsuario.
        return clases.get(position).idUsuario;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view in it is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_clase, parent, false);
        }
        final DatosCliente clase = clases.get(position);

        View color = convertView.findViewById(R.id.claseColor);
        TextView horaTv = (TextView) convertView.findViewById(R.id.claseHora);
        TextView nombreTv = (TextView) convertView.findViewById(R.id.claseNombre);
        TextView zonaTv = (TextView) convertView.findViewById(R.id.claseZona);
        TextView plazasTv = (TextView) convertView.findViewById(R.id.clasePlazas);
        TextView reservadaTv = (TextView) convertView.findViewById(R.id.claseReservada);

        // The value is used directly as an ARGB colour int.
        color.setBackgroundColor(clase.idSexo);
        horaTv.setText(hora(clase.apellidos));
        nombreTv.setText(clase.nombre);

        // For example, "Zone A" with trainer "T" gives "Zone A - T". With no zone it gives just
        // "T", and with no trainer just the zone.
        String zona = clase.direccion != null ? clase.direccion : "";
        if (clase.token != null && clase.token.length() > 0) {
            zona = zona.length() > 0 ? zona + " - " + clase.token : clase.token;
        }
        zonaTv.setText(zona);

        // A capacity of 0 or less hides the count; otherwise it reads, for example, "12/20" for 12
        // bookings of 20 places.
        if (clase.edad > 0) {
            plazasTv.setVisibility(View.VISIBLE);
            plazasTv.setText(clase.idPais + "/" + clase.edad);
        } else {
            plazasTv.setVisibility(View.GONE);
        }
        reservadaTv.setVisibility(clase.activo ? View.VISIBLE : View.GONE);

        // Reattached on every bind so a recycled row reports the class it shows now. A missing
        // listener makes the tap do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClassSelected(clase);
                }
            }
        });
        return convertView;
    }
}
