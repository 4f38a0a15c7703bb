/*
 * Lists the dates of one activity and, when a date is picked, swaps the same RecyclerView to that
 * date's slots; picking a slot builds a ReservaDetallada from the slot's zone, the activity and
 * the picked date, and hands it to the host. The dates, the activity name and its id arrive as
 * arguments read in onCreate. selectedFecha links the two steps: onFechaSelected sets it and
 * onCuadranteSlotClicked copies it into the booking. onResume restores the date list on every
 * resume, so returning to the fragment starts again from the dates.
 */
package com.alralia.fragments.reservas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_ifitness.R;
import com.alralia.adapters.FechasAdapter;
import com.alralia.adapters.HuecosAdapter;
import com.alralia.model.reservas.FechaCuadrante;
import com.alralia.model.reservas.ReservaDetallada;

import java.util.ArrayList;

public class ReservasCuadranteFragment extends Fragment implements FechasAdapter.FechaListener, HuecosAdapter.HuecoListener {

    private ArrayList<FechaCuadrante> fechas;
    private CuadranteListenerMarker listener;
    private RecyclerView recyclerView;
    private TextView actividadTv;
    private String actividadNombre;
    private int actividadId;
    /**
     * selectedFecha stays null until a date is picked, and the slot list only appears after that.
     */
    private String selectedFecha;
    private ReservaChosenListener reservaListener;

    public static ReservasCuadranteFragment newInstance(ArrayList<FechaCuadrante> fechas,
                                                        String actividadNombre, int actividadId) {
        ReservasCuadranteFragment fragment = new ReservasCuadranteFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("fechasListado", fechas);
        args.putString("nombreActividad", actividadNombre);
        args.putInt("idActividad", actividadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservas_cuadrante, container,
                false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        actividadTv = (TextView) rootView.findViewById(R.id.actividad);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement both interfaces; if either is missing, a
            // ClassCastException fails the attach.
            listener = (CuadranteListenerMarker) activity;
            reservaListener = (ReservaChosenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fechas = getArguments().getParcelableArrayList("fechasListado");
            actividadNombre = getArguments().getString("nombreActividad");
            actividadId = getArguments().getInt("idActividad");
        }

    }

    /**
     * Only the zone comes from the slot: the booking time is the picked date's fecha text, other
     * fields keep their defaults, and type 3 is passed to the host.
     */
    @Override
    public void onCuadranteSlotClicked(FechaCuadrante.Hueco slot) {
        /*
            Create reserva and send it to the listener
         */
        ReservaDetallada reserva = new ReservaDetallada();
        reserva.idZona = slot.idZona;
        reserva.zona = slot.zona;
        reserva.actividad = actividadNombre;
        reserva.idActividad = actividadId;
        reserva.fechaHora = selectedFecha;
        reservaListener.onReservaChosen(reserva, 3);
    }

    @Override
    public void onFechaSelected(FechaCuadrante fecha) {
        // The date's slots replace the date list in the same RecyclerView, reusing the layout
        // manager set in onResume.
        HuecosAdapter adapter = new HuecosAdapter(getContext(), fecha);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        selectedFecha = fecha.fecha;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Both host references are cleared so that no callback reaches an activity the fragment
        // has left.
        reservaListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume installs a fresh layout manager and date adapter, dropping any slot list
        // that was shown before.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        FechasAdapter adapter = new FechasAdapter(getActivity(), fechas);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        actividadTv.setText(actividadNombre);
    }

    public interface CuadranteListenerMarker {

    }

    /**
     * Implemented by the host; it receives the booking built from a slot together with a type
     * code.
     */
    public interface ReservaChosenListener {
        void onReservaChosen(ReservaDetallada reserva, int type);
    }

}
