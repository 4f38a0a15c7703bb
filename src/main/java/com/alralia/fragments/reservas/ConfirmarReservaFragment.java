/*
 * Shows a booking before payment, with its date, time span, zone, activity, a spinner of
 * durations, a list of articles and the total price, then builds a booking request URL for the
 * chosen payment type and hands it to the host activity. The booking arrives as a parcelable
 * argument read in onCreate; onCreateView binds the views and fills the duration spinner, and
 * onResume and each new spinner choice call updateDetails, which needs both. The button gathers
 * payment options, the duration's minutes and the selected article ids, and either books at once
 * when nothing is owed or asks for a payment type first. startPayment then calls the
 * ConfirmarListener the host must implement, and article selection changes come back through
 * updatePrice.
 */
package com.alralia.fragments.reservas;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_ifitness.R;
import com.alralia.adapters.ArticulosAdapter;
import com.alralia.model.ServiceUrls;
import com.alralia.model.reservas.Articulo;
import com.alralia.model.reservas.Duracion;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.gestores.RequestSigner;
import com.alralia.session.AppSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConfirmarReservaFragment extends Fragment implements ArticulosAdapter.ArticulosListener {

    private TextView fechaTv;
    private TextView horaTv;
    private TextView zonaTv;
    private TextView actividadTv;
    private TextView precioTotalTv;
    private Spinner duracionSpinner;
    private ConfirmarListener listener;
    private RecyclerView recyclerView;
    private ArticulosAdapter adapter;

    private ReservaDetallada reserva;

    /**
     * -1 means no spinner choice has been handled yet, so the first onItemSelected call, even for
     * position 0, still runs updateDetails.
     */
    int selectedPosition = -1;
    /**
     * These formats use the device's default locale, so the day and month names below come out in
     * the device language.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    Date selectedDate;

    /**
     * Stores the booking under "reservaDetallada", the key onCreate reads back, so it is kept with
     * the fragment's arguments.
     */
    public static ConfirmarReservaFragment newInstance(ReservaDetallada reserva) {
        ConfirmarReservaFragment fragment = new ConfirmarReservaFragment();
        Bundle args = new Bundle();
        args.putParcelable("reservaDetallada", reserva);
        fragment.setArguments(args);
        return fragment;
    }

    private void showFirstDetails() {
        updateDetails(0);
    }

    /**
     * Fills every detail view for the duration at position in reserva.duraciones; it uses the text
     * views and recyclerView, so it may only run after onCreateView.
     */
    private void updateDetails(int position) {
        Date initialDate = null;
        Date finalDate = null;
        /*
            Convert to fancy date
         */
        try {
            // fechaHora separates date and time with a 'T', which the space-based pattern would
            // not accept, so it is swapped for a space first.
            initialDate = dateTimeFormat.parse(reserva.fechaHora.replace("T", " "));
            finalDate = dateTimeFormat.parse(reserva.fechaHora.replace("T", " "));
            // selectedDate keeps the start time before finalDate is moved on to the end time.
            selectedDate = finalDate;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(finalDate);
            // The end time is the start plus the duration's minutes, so a 10:00 start with a
            // 90-minute duration ends at 11:30; if there is no duration at position, the exception
            // is caught and the end shows the start time.
            calendar.add(Calendar.MINUTE, reserva.duraciones.get(position).minutos);
            finalDate = calendar.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Capitalises the first letter of the localized day name, so "lunes, 05" becomes "Lunes,
        // 05"; the month name gets the same treatment below.
        String dayName = dayNameFormat.format(initialDate).substring(0,1)
                .toUpperCase() +
                dayNameFormat.format(initialDate).substring(1);
        String month = monthFormat.format(initialDate).substring(0,1)
                .toUpperCase() +
                monthFormat.format(initialDate).substring(1);
        String dateResult = dayName + " " + getString(R.string.de) + " " + month;

        // For days 1 to 9, every '0' is removed from the joined text, turning a day of "05" into
        // "5".
        if (Integer.parseInt(dayFormat.format(initialDate))< 10) {
            dateResult = dateResult.replace("0", "");
        }
        // Html.fromHtml renders the <b> tags, so only the label is bold.
        fechaTv.setText(Html.fromHtml("<b>" + getString(R.string.Fecha) + ": </b>" + dateResult));

        String timeString = "<b>" + getString(R.string.Hora) + ":</b> " + timeFormat.format(initialDate) + " - " +
                timeFormat.format(finalDate);
        horaTv.setText(Html.fromHtml(timeString));

        zonaTv.setText(Html.fromHtml("<b>" + getString(R.string.Zona) + ": </b>" + reserva.zona));

        actividadTv.setText(reserva.actividad);

        /*
            Duracion spinner
         */
        String[] labels = new String[reserva.duraciones.size()];
        // Total in cents
        int total = 0;
        if (reserva.duraciones.size() > 0) {
            // The total is kept in whole cents rather than summing float prices: a duration price
            // of 12.5 starts it at 1250.
            total = (int) Math.round(reserva.duraciones.get(position).precio * 100.0F + total);
        }
        int counter = 0;
        // These labels follow the spinner's but show session counts whenever the duration has
        // them; here they only supply the price text when the total is negative.
        for (Duracion paymentDetail : reserva.duraciones) {
            labels[counter] = String.valueOf(paymentDetail.minutos) + " min";
            if (paymentDetail.precio >= 0) {
                labels[counter] = labels[counter] + " - " + paymentDetail.precio + "\u20ac";
            }
            if (paymentDetail.sesionesCuota > 0) {
                labels[counter] = labels[counter] + " - " + paymentDetail.sesionesCuota + " sesiones";
            } else
            if (paymentDetail.sesionesBono > 0) {
                labels[counter] = labels[counter] + " - " + paymentDetail.sesionesBono + " sesiones";
            }
            counter++;
        }
        /*
            Blocks prices and recyclerview
         */
        List<Articulo> articulos = reserva.getArticulos(position);
        // Only mandatory articles count toward the total shown here; optional ones reach the price
        // only through updatePrice.
        for (Articulo articulo : articulos) {
            if (articulo.obligatorio) {
                total = (int) Math.round(articulo.precio * 100.0F + total);
            }
        }
        double precio = (double)total / 100;
        // A new adapter on each call drops any earlier article selection, and registering this
        // fragment routes later selection changes to updatePrice.
        adapter = new ArticulosAdapter(getContext(), reserva.getArticulos(position));
        adapter.setListener(this);
        LLayoutWrapContentManager manager = new LLayoutWrapContentManager(getContext(), LinearLayoutManager.VERTICAL, false);
        manager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        /*
            Update total price
         */
        if(precio >= 0) {
            // "%.2f" follows the default locale, so 1250 cents may show as 12.50€ or 12,50€.
            precioTotalTv.setText(String.format("%.2f", precio) + "\u20ac");
        } else {
            // A negative total comes from a duration without a money price, so the label text
            // after its first '-' is shown instead: "60 min - 2 sesiones" gives " 2 sesiones".
            precioTotalTv.setText(labels[position].substring(labels[position].indexOf('-') + 1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservas_confirmar_detalle,
                container, false);

        fechaTv = (TextView) rootView.findViewById(R.id.fecha);
        horaTv = (TextView) rootView.findViewById(R.id.hora);
        zonaTv = (TextView) rootView.findViewById(R.id.zona);
        actividadTv = (TextView) rootView.findViewById(R.id.actividad);
        precioTotalTv = (TextView) rootView.findViewById(R.id.precioTotalTv);

        duracionSpinner = (Spinner) rootView.findViewById(R.id.duracionesSp);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Theme colours held in AppSession are applied to the activity title and the button.
        actividadTv.setTextColor(AppSession.ThemeColors.getHighlightColor());
        ((Button)rootView.findViewById(R.id.button)).setBackgroundColor(AppSession.ThemeColors.getButtonBackgroundColor());
        ((Button)rootView.findViewById(R.id.button)).setTextColor(AppSession.ThemeColors.getButtonTextColor());

        // Spinner labels read like "60 min - 10.0 €", with the price only when it is not negative;
        // the button handler and updatePrice split this text on '-', so its layout must stay in
        // step with them.
        String[] labels = new String[reserva.duraciones.size()];
        int counter = 0;
        for (Duracion paymentDetail : reserva.duraciones) {
            labels[counter] = paymentDetail.minutos + " min";
            if (paymentDetail.precio >= 0) {
                labels[counter] = labels[counter] + " - " + paymentDetail.precio + " \u20ac";
            }
            // A session count is shown only when the user has sessions of that kind left and the
            // duration has no articles; cuota sessions take precedence over bono sessions.
            if (paymentDetail.sesionesCuota > 0 && reserva.sesionesCuota > 0 &&
                    paymentDetail.articulos.size() == 0){
                labels[counter] = labels[counter] + " - " + paymentDetail.sesionesCuota + " sesiones";
            } else
            if (paymentDetail.sesionesBono > 0 && reserva.sesionesBono > 0 &&
                    paymentDetail.articulos.size() == 0){
                labels[counter] = labels[counter] + " - " + paymentDetail.sesionesBono + " sesiones";
            }
            counter++;
        }
        ArrayAdapter<String> duracionAdapter =
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item, labels);
        duracionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duracionSpinner.setAdapter(duracionAdapter);
        duracionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Only a position different from the last one handled rebuilds the details, so a
                // repeated report of the same position keeps the article list and its selection.
                if (selectedPosition != position) {
                    updateDetails(position);
                    selectedPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /*
            Click listener
         */
        ((Button)rootView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Label text is parsed below for its minutes, the field before the first '-'.
                final String duracion = duracionSpinner.getSelectedItem().toString();
                final List<String> paymentOptions = new ArrayList<>();
                boolean isPagable = false;
                // Each flag is true when any duration, not only the selected one, has a price or
                // session count of zero or more.
                for (Duracion paymentDetail : reserva.duraciones) {
                    if (paymentDetail.precio >= 0) {
                        isPagable = true;
                    }
                }
                boolean isPagableBono = false;
                for (Duracion paymentDetail : reserva.duraciones) {
                    if (paymentDetail.sesionesBono >= 0) {
                        isPagableBono = true;
                    }
                }
                boolean isPagableCuota = false;
                for (Duracion paymentDetail : reserva.duraciones) {
                    if (paymentDetail.sesionesCuota >= 0) {
                        isPagableCuota = true;
                    }
                }

                // The order of these additions fixes the dialog's indexes, because the click
                // handler maps index i back through paymentOptions.
                if (isPagable && reserva.pagoTarjeta) {
                    paymentOptions.add(getString(R.string.PagarTarjeta));
                }
                if (isPagable && reserva.pagoPaypal) {
                    paymentOptions.add(getString(R.string.PagarPaypal));
                }
                if (isPagable && reserva.credito > 0) {
                    paymentOptions.add(getString(R.string.PagarCredito)
                            + reserva.credito + "\u20ac");
                }
                // The else-if offers at most one session option: cuota whenever the user has cuota
                // sessions, otherwise bono.
                if (isPagableCuota && reserva.sesionesCuota > 0) {
                    paymentOptions.add(getString(R.string.PagarCuota) + reserva.sesionesCuota + " " + getString(R.string.sesiones));
                } else
                if (isPagableBono && reserva.sesionesBono > 0) {
                    paymentOptions.add(getString(R.string.PagarBonos) + reserva.sesionesBono + " " + getString(R.string.sesiones));
                }
                if (isPagable && reserva.pagoRecepcion) {
                    paymentOptions.add(getString(R.string.PagarRecepcion));
                }
                // Splitting the label on '-' leaves the minutes in the first field: "60 min - 10.0
                // €" gives "60 min ", which is cleaned to "60" below.
                String[] duracionArray = duracion.split("-");
                // The selected duration's own price: a negative one (a label with sessions or no
                // price at all) is no money to pay, and such a duration is never booked as free.
                double precioDuracion = reserva.duraciones.get(duracionSpinner.getSelectedItemPosition()).precio;
                double totalPrecio = Math.max(0, precioDuracion);

                /*
                    Calculate selected services here
                 */
                String ids = "";
                List<Articulo> articulos = adapter.getSeleccionados();
                // Selected article prices are summed as plain doubles, and their ids are joined
                // with '|' with the trailing separator cut, so ids 4 and 7 become "4|7"; with no
                // selection the text stays empty.
                for (Articulo articulo : articulos) {
                    totalPrecio = totalPrecio + articulo.precio;
                    ids = ids + String.valueOf(articulo.id) + "|";
                }
                if (ids.length() > 0) {
                    ids = ids.substring(0, ids.length() - 1);
                }
                final String idServicios = ids;

                final String minutos = duracionArray[0].replace("min","").replace(" ","");
                final double finalTotalPrecio = totalPrecio;
                // Only an exact zero duration price with nothing else owed books without asking,
                // using type 5; a sessions-only duration has a negative price and goes through the
                // dialog.
                if (totalPrecio == 0 && precioDuracion == 0 && reserva.duraciones.size() > 0) {
                    startPayment(5, minutos, idServicios, finalTotalPrecio);
                } else {
                    String[] payments = paymentOptions.toArray(new String[paymentOptions.size()]);
                    ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, payments);
                    AlertDialog dialog =
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getActivity().getString(R.string.elijaFormaPago))
                                    .setAdapter(paymentAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The type comes from keywords in the localized option
                                            // text; the checks run in this order, so a later match
                                            // overrides an earlier one, and text matching none
                                            // keeps -1.
                                            String selectedPayment = paymentOptions.get(i);
                                            int type = -1;
                                            if (selectedPayment.contains("Tarjeta")) {
                                                type = 0;
                                            }
                                            if (selectedPayment.contains("Paypal")) {
                                                type = 1;
                                            }
                                            if (selectedPayment.contains("bonos")) {
                                                type = 3;
                                            }
                                            if (selectedPayment.contains("credito")) {
                                                type = 2;
                                            }
                                            if (selectedPayment.contains("complejo")) {
                                                type = 4;
                                            }
                                            if (selectedPayment.contains("cuota")) {
                                                type = 6;
                                            }
                                            // Session payments, types 3 and 6, are refused when
                                            // any article is selected or when the matching session
                                            // count is below 1; in every branch the dialog is then
                                            // closed.
                                            if ((type == 3 || type == 6) && idServicios.length() > 0) {
                                                Toast.makeText(getContext(), R.string.NosePuedePagarArticulosObligatorios, Toast.LENGTH_LONG).show();
                                            } else
                                            if (type == 3 && reserva.sesionesBono < 1) {
                                                Toast.makeText(getContext(), R.string.sesionesdisponiblesbono,
                                                        Toast.LENGTH_LONG).show();
                                            } else
                                            if (type == 6 && reserva.sesionesCuota < 1) {
                                                Toast.makeText(getContext(), R.string.sesionesdisponiblesbono,
                                                        Toast.LENGTH_LONG).show();
                                            } else {

                                                startPayment(type, minutos, idServicios, finalTotalPrecio);
                                            }
                                            dialogInterface.dismiss();
                                        }
                                    }).create();
                    dialog.show();
                    // The list view is reached after show so that the first option is highlighted.
                    dialog.getListView().setSelection(0);
                }
            }
        });

        return rootView;
    }

    /**
     * Builds the booking request URL from the booking, the logged user and the installation, then
     * passes it to the host with a fixed third argument of 1.
     */
    public void startPayment(int paymentType, String duration, String idServicios, double totalPrecio) {
        RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext());
        // If encoding fails, url stays null and the listener receives null, although UTF-8 is a
        // charset every Java platform must support.
        String url = null;
        try {
            // Only idArticulos is URL-encoded, so '|' becomes %7C; importeTotal uses Locale.US, so
            // 12.5 is always sent as "12.50" with a dot whatever the device locale, and secretKey
            // is RequestSigner's hash of the installation id.
            url = new ServiceUrls(getContext()).getReserveCourtUrl()
                    + "?tipoDePago=" + paymentType + "&idInstalacion=" + AppSession.installationId +
                    "&idActividad=" + reserva.idActividad + "&idPersona=" +
                    AppSession.loggedUser.getId() + "&idTipoCliente=" + AppSession.loggedUser.getClientType().getId() + "&fechaHoraDeseada=" +
                    reserva.fechaHora + "&duracion=" + duration + "&IDZona=" + reserva.idZona + "&idArticulos=" +
                    URLEncoder.encode(idServicios, "UTF-8")
                    + "&importeTotal=" + String.format(Locale.US, "%.2f", totalPrecio)
                    + "&secretKey=" + requestSigner.hashIdWithSecret(AppSession.installationId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // listener is null between onDetach and the next onAttach, so a request made in that
        // window is dropped.
        if (listener != null) {
            listener.onPaymentRequested(url, paymentType, 1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ConfirmarListener, or attaching fails with
            // ClassCastException.
            listener = (ConfirmarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            // reserva is read here, before onCreateView builds the spinner from
            // reserva.duraciones.
            reserva = getArguments().getParcelable("reservaDetallada");
        }
    }

    @Override
    public void updatePrice(List<Articulo> articulos) {
        // Recomputes the total from scratch in cents: a 10.0 duration with articles of 2.5 and
        // 1.25 gives 1000 + 250 + 125 = 1375, shown as 13.75€.
        if (articulos != null) {
            // The selected duration's own price, as the button counts it; a negative one adds nothing.
            double precio = Math.max(0, reserva.duraciones.get(duracionSpinner.getSelectedItemPosition()).precio);
            // Total in cents
            int total = (int) Math.round(precio * 100.0F);
            for (Articulo articulo : articulos) {
                total = (int) Math.round(articulo.precio * 100.0F + total);
            }
            float precioTotal = total / 100F;
            String totalFormatted = String.format("%.2f", precioTotal) + "\u20ac";
            precioTotalTv.setText(totalFormatted);
        } else {
            float total = 0;
            // With a null list, the price is read back from the second '-' field of the spinner
            // label: "60 min - 10.0 €" gives "10.0", shown as "10.00€".
            String[] duracionArray = duracionSpinner.getSelectedItem().toString().split("-");
            String precio = duracionArray[1].replace("\u20ac", "");
            String precioString = precio.replace(" ", "");
            total = total + Float.parseFloat(precioString);
            String totalFormatted = String.format("%.2f", total) + "\u20ac";
            precioTotalTv.setText(totalFormatted);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops startPayment from calling an activity the fragment has left.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the details of the duration the spinner holds, the first one until another is chosen.
        if (selectedPosition > 0) {
            updateDetails(selectedPosition);
        } else {
            showFirstDetails();
        }
    }

    /**
     * Implemented by the host activity; it receives the request URL, the payment type code and a
     * booking kind, which this fragment always sends as 1.
     */
    public interface ConfirmarListener {
        void onPaymentRequested(String url, int paymentType, int tipoReserva);
    }

}
