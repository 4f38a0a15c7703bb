/*
 * Shows a read-only booking with its date, start and end time, zone, activity and description,
 * taken from a Reserva passed as an argument under "reservaDetallada". onCreate reads the booking,
 * onCreateView binds the text views, and onResume fills them through updateViews, so the views are
 * refilled each time the fragment resumes. The host must implement the empty
 * ReservaDetalleListener interface.
 */
package com.alralia.fragments.reservas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.model.Reserva;
import com.psapp_ifitness.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReservaDetalleFragment extends Fragment {

    private TextView fechaTv;
    private TextView horaTv;
    private TextView zonaTv;
    private TextView actividadTv;
    private TextView descripcionTv;
    private ReservaDetalleListener listener;

    private Reserva reserva;

    /**
     * These formats use the device's default locale, so day and month names appear in the device
     * language.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static ReservaDetalleFragment newInstance(Reserva reserva) {
        ReservaDetalleFragment fragment = new ReservaDetalleFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", reserva);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Formats the start as a capitalised "day, dd de month" text and the time as a start-to-end
     * range taken from the two booking timestamps.
     */
    private void updateViews() {
        Date date = null;
        Date endDate = null;
        /*
            Convert to fancy date
         */
        try {
            // Both timestamps separate date and time with a 'T', which is swapped for a space to
            // match the pattern.
            date = dateTimeFormat.parse(reserva.getFechaInicio().replace("T", " "));
            endDate = dateTimeFormat.parse(reserva.getFechaFin().replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Capitalises the first letter of the localized names, so "lunes, 05" becomes "Lunes, 05".
        String dayName = dayNameFormat.format(date).substring(0,1)
                .toUpperCase() +
                dayNameFormat.format(date).substring(1);
        String month = monthFormat.format(date).substring(0,1)
                .toUpperCase() +
                monthFormat.format(date).substring(1);
        // The joining word is a fixed "de" here, not a string resource, so it is the same in every
        // language.
        String dateResult = dayName + " de " + month;

        // For days 1 to 9, every '0' is removed from the text, turning a day of "05" into "5".
        if (Integer.parseInt(dayFormat.format(date))< 10) {
            dateResult = dateResult.replace("0", "");
        }
        fechaTv.setText(dateResult);
        String timeText = getString(R.string.Hora) + ": " + timeFormat.format(date) + " - " + timeFormat.format(endDate);
        horaTv.setText(timeText);
        zonaTv.setText(reserva.getZona());
        actividadTv.setText(reserva.getActividad());
        String descripcion = reserva.getDescripcion();
        // A null description is shown as empty text.
        if (descripcion != null) {
            descripcionTv.setText(descripcion);
        } else {
            descripcionTv.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservas_detalle, container, false);

        fechaTv = (TextView) rootView.findViewById(R.id.fecha);
        horaTv = (TextView) rootView.findViewById(R.id.hora);
        zonaTv = (TextView) rootView.findViewById(R.id.zona);
        actividadTv = (TextView) rootView.findViewById(R.id.actividad);
        descripcionTv = (TextView) rootView.findViewById(R.id.descripcion);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ReservaDetalleListener, or attaching fails with
            // ClassCastException.
            listener = (ReservaDetalleListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilling here relies on onCreate having read the booking and onCreateView having bound
        // the views, both of which run before onResume.
        updateViews();
    }

    public interface ReservaDetalleListener {

    }

}
