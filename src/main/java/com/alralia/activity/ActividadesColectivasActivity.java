/*
 * Shows a pager of group-class timetables, one page per day, lets the user filter them by group,
 * activity or centre, and books or cancels places through the remote API. Loading starts in
 * loadClassesFromServer. Its ClassesLoadTask reply goes to loadClasses, which fills days and
 * activitiesByGroup and rebuilds the ClassAdapter; refreshView then syncs the day, week and
 * weekday labels. Tapping a class runs one listener: a booked class opens the cancel dialog, a
 * class with a reason text shows that text, and any other opens the seat picker or the confirm
 * dialog, which sends a bono, paid-credit or free booking. Booking and cancel tasks reload the
 * schedule after a readable reply, and dayIndex, weekOffset, pendingPageShift and pendingWeekday
 * carry the pager position across these reloads. The filter methods build the adapter from
 * filtered copies of days and remove nothing from days itself.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.custom.ClassAdapter;
import com.alralia.custom.ClassAdapter.ScheduleItemListener;
import com.alralia.gestores.RequestSigner;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.model.Bono;
import com.alralia.model.DatosCliente;
import com.alralia.model.ItemGroup;
import com.alralia.model.filter.FilterItem;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BaseToolbarActivity, which supplies setupDefaultToolbar and setToolbarCenterName. All
 * fields are read and written on the UI thread: the AsyncTask results arrive in onPostExecute,
 * which Android runs on the main thread.
 */
public class ActividadesColectivasActivity extends BaseToolbarActivity {

    // UI
    ProgressBar progressBar;
    TextView dayLabel;
    TextView weekLabel;
    TextView filterTitle;
    ViewPager pager;
    ClassAdapter adapter;
    /**
     * Set by updateWeekLabel to the Monday of the week shown, in dd-MM-yyyy form.
     */
    String weekStartDate;
    // Selected class for booking
    DatosCliente selectedClass;
    /**
     * The booked class whose cancel dialog is open. The cancel request reads its idUsuario as the
     * class id, while selectedClass holds the class being booked.
     */
    DatosCliente pendingClass;
    // Filter buttons
    Button groupButton;
    Button activityButton;
    Button centerButton;
    /**
     * The 2-suffixed buttons form the second filter row used in filter mode 1. Each picker sets
     * the same text on both rows so they stay in step.
     */
    Button groupButton2;
    Button activityButton2;
    Button centerButton2;
    Button searchButton;
    // Filter state
    public String selectedActivity;
    /**
     * Filled by BonoLoadTask from the server's bono reply, then read by showBonoDialog and
     * reserveWithBono. It is set to null when the reply cannot be parsed.
     */
    public Bono bono;
    /**
     * Set by the group picker. An empty string stands for no group and matches every class in
     * filterByGroup.
     */
    private String selectedGroup;
    /**
     * Small filter panel that toggleFilterPanel opens and closes; fullScreenFilter below is the
     * full-screen variant hidden by buscarCC.
     */
    RelativeLayout filterLayout;
    LinearLayout fullScreenFilter;
    Context context;


    // Weekday buttons
    Button mondayButton;
    Button tuesdayButton;
    Button wednesdayButton;
    Button thursdayButton;
    Button fridayButton;
    Button saturdayButton;
    Button sundayButton;
    // Data
    List<ItemGroup> days;
    /**
     * Maps each group name (the NombreAgrupacion of a class) to the distinct activity names seen
     * in that group. loadClasses rebuilds it, the group and activity pickers read it, and
     * hideFilterList uses its sizes to decide which filter buttons to show.
     */
    HashMap<String, List<String>> activitiesByGroup = new HashMap<>();
    /**
     * Keyed by the ids of trainers whose classes report TrainerHasImage; every value is null.
     */
    HashMap<Integer, String> trainerIdsWithImage = new HashMap<>();
    ListView filterListView;
    // Pager state
    public int dayIndex = 0;
    /**
     * False until the first ClassesLoadTask reply is handled. Day navigation and the filter
     * pickers show a wait toast while it is false.
     */
    boolean dataLoaded = false;
    /**
     * Set once any filter is chosen. After that, a reload in modes 2 or 3 no longer opens the
     * group picker on its own.
     */
    boolean filterApplied = false;
    /**
     * Count of date blocks requested so far, minus one. loadClassesFromServer increments it before
     * use, so -1 makes the next request start today.
     */
    int weekOffset = -1;
    /**
     * Copied from the config in onCreate. Mode 0 hides all filter UI, mode 1 uses the second
     * button row, and mode 2 adds remove-filter entries and chains the group picker into the
     * activity picker.
     */
    int filterMode = -1;
    /**
     * Pages to move past the current page once the next block of days arrives. goToWeekday and
     * derecha set it, and the load methods apply and clear it.
     */
    int pendingPageShift = 0;
    // Date formatters
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * These formatters use the device's default locale, so the month and weekday names they
     * produce follow the phone's language.
     */
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, MMMM");
    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    /**
     * Start time of the class in the open dialog. Its weekday sets pendingWeekday so the reload
     * returns to that day.
     */
    Date classDate = null;
    /**
     * Size of each date block in days. loadClassesFromServer multiplies it by weekOffset to get
     * the start date of the next request.
     */
    int daysToLoad = 0;
    // Credit/price tracking
    float classPrice = 0.0f;
    /**
     * Credit from the last CreditLoadTask reply. checkCreditsAndConfirm compares it with
     * classPrice.
     */
    float creditBalance = 0.0f;
    // Cross-center booking
    public int centerId = 0;
    /**
     * Weekday of the class just booked or cancelled, in the range 0 for Sunday to 6 for Saturday.
     * ClassesLoadTask jumps to it after reloading, then clears it.
     */
    public int pendingWeekday = 0;
    // Filter dialog state
    private boolean filterOpen = false;
    /**
     * True while a group filter is chosen. The activity picker and hideFilterList then count only
     * that group's activities.
     */
    private boolean groupFilterActive = false;
    /**
     * Seat chosen in showConfirmBookingDialog, kept for the credit and bono requests that are sent
     * after further dialogs. It is -1 when the class has no seat map.
     */
    int plazaId = 0;
    /**
     * Counts numeric replies from the price and credit loads; checkCreditsAndConfirm acts on the
     * second one.
     */
    public int loadCount = 0;

    /**
     * Shows a dialog with class reservation details and allows cancellation.
     */
    private void showReservationDialog(DatosCliente item) {
        try {
            // HoraInicio arrives with a T between date and time. Replacing it with a space lets
            // dateTimeFormat (yyyy-MM-dd HH:mm:ss) parse it. A parse error is only printed, so
            // classDate keeps whatever it held before.
            classDate = dateTimeFormat.parse(item.apellidos.replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Format display date
        String displayDate = getString(R.string.Dia) + " "
                + dayFormat.format(classDate).substring(0, 1).toUpperCase() + dayFormat.format(classDate).substring(1)
                + "  " + weekdayFormat.format(classDate).substring(0, 1).toUpperCase() + weekdayFormat.format(classDate).substring(1)
                + " " + getString(R.string.aLas) + " " + timeFormat.format(classDate).substring(0, 1).toUpperCase() + timeFormat.format(classDate).substring(1);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.DetallesReserva));
        // The message stacks the class name, the date line, the zone name and the booked seat
        // name, with blank lines between them. In the date line the first letter of each piece is
        // upper-cased, which changes only the weekday name, since the day and time pieces are
        // digits.
        dialog.setMessage(item.nombre + "\n\n" + displayDate + "\n\n" + item.direccion + "\n\n" + item.dni);
        // AlertDialog closes itself on any button, so the acknowledge button needs no action.
        dialog.setNegativeButton(getString(R.string.Entendido), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Just close
            }
        });
        dialog.setPositiveButton(getString(R.string.anularReserva), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RequestSigner.hashIdWithSecret turns an installation id into the secretKey the
                // API expects for that id. The key must be built for whichever installation id the
                // request names.
                RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, ActividadesColectivasActivity.this);
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                // The form pairs always name the session installation, while the URL below may
                // name a centre picked in the filter; both go out in the same POST.
                nameValuePairs.add(new BasicNameValuePair("idInstalacion", Integer.toString(AppSession.installationId)));
                nameValuePairs.add(new BasicNameValuePair("idClaseColectiva", Integer.toString(pendingClass.idUsuario)));
                nameValuePairs.add(new BasicNameValuePair("idPersona", Integer.toString(AppSession.loggedUser.getId())));
                nameValuePairs.add(new BasicNameValuePair("secretKey", requestSigner.hashIdWithSecret(AppSession.installationId)));

                StringBuilder cancelUrl = new StringBuilder();
                cancelUrl.append("https://").append(AppSession.config.getApiUrl()).append(getString(R.string.ruta_generica))
                        .append("ActividadesColectivas/PostAnularClaseColectiva?idPersona=").append(AppSession.loggedUser.getId())
                        .append("&idClaseColectiva=").append(pendingClass.idUsuario);
                // When the user picked a different centre in the filter, the request is addressed
                // and signed for that centre, and the session installation is passed as the
                // origin.
                if (centerId > 0 && AppSession.installationId != centerId) {
                    cancelUrl.append("&idInstalacion=").append(centerId).append("&secretKey=").append(requestSigner.hashIdWithSecret(centerId)).append("&idinstalacionorigen=").append(AppSession.installationId);
                } else {
                    cancelUrl.append("&idInstalacion=").append(AppSession.installationId).append("&secretKey=").append(requestSigner.hashIdWithSecret(AppSession.installationId));
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(classDate);
                // Calendar counts Sunday as 1 through Saturday as 7, so subtracting one gives 0
                // for Sunday up to 6 for Saturday. A Sunday class gives 0, which ClassesLoadTask's
                // greater-than-zero check skips, so no jump follows.
                pendingWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;

                // CancelBookingTask posts the pairs to this URL and reloads the classes when the
                // reply can be read.
                new CancelBookingTask(nameValuePairs).execute(cancelUrl.toString());
            }
        });
        dialog.show();
    }

    /**
     * Shows a confirmation dialog before making a reservation.
     */
    private void showConfirmBookingDialog(String plazaName, final int seatId) {
        try {
            classDate = dateTimeFormat.parse(selectedClass.apellidos.replace("T", " "));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored because reserveWithCredit and reserveWithBono build their URLs later, after the
        // price, credit or bono replies and a second confirm dialog.
        plazaId = seatId;

        String fullDate = longDateFormat.format(classDate).substring(0, 1).toUpperCase()
                + longDateFormat.format(classDate).substring(1) + " " + getString(R.string.de) + " "
                + monthFormat.format(classDate).substring(0, 1).toUpperCase() + monthFormat.format(classDate).substring(1);

        String displayDate = getString(R.string.Dia) + " "
                + dayFormat.format(classDate).substring(0, 1).toUpperCase() + dayFormat.format(classDate).substring(1)
                + "  " + weekdayFormat.format(classDate).substring(0, 1).toUpperCase() + weekdayFormat.format(classDate).substring(1)
                + " " + getString(R.string.aLas) + " " + timeFormat.format(classDate).substring(0, 1).toUpperCase() + timeFormat.format(classDate).substring(1);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.ConfirmarReserva));
        // Same message layout as the reservation dialog, but the last line is the seat name chosen
        // in the seat picker.
        dialog.setMessage(selectedClass.nombre + "\n\n" + displayDate + "\n\n" + selectedClass.direccion + "\n\n" + plazaName);
        dialog.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, ActividadesColectivasActivity.this);

                // The branches are tried in order: a class with IDBono goes through the bono path
                // even if it also has IDArticulo, and only a class with neither is booked
                // directly.
                if (selectedClass.idCadena != -1) {
                    // Booking with bono
                    new BonoLoadTask().execute("https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "Bonos/GetSesionesDisponiblesXIdBonoXIdPersona?idBono=" + selectedClass.idCadena + "&idPersona=" + AppSession.loggedUser.getId() + "&idInstalacion=" + AppSession.installationId + "&secretKey=" + requestSigner.hashIdWithSecret(AppSession.installationId));
                } else if (selectedClass.idCentro != -1) {
                    // Paid booking - load price and credits
                    loadCount = 0;
                    // The price request sends the class's idImagen value, stored in idProvincia,
                    // as idActividadColectiva. The price and credit tasks run side by side, and
                    // loadCount was reset above so the dialog waits for both replies.
                    new PriceLoadTask().execute("https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "ActividadesColectivas/GetImporteXIDArticulo?idActividadColectiva=" + selectedClass.idProvincia + "&idTipoDeCliente=" + AppSession.loggedUser.getClientType().getId() + "&idInstalacion=" + AppSession.installationId + "&secretKey=" + requestSigner.hashIdWithSecret(AppSession.installationId));
                    new CreditLoadTask().execute("https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "Creditos/GetCreditoXPersona?idInstalacion=" + AppSession.installationId + "&idPersona=" + AppSession.loggedUser.getId() + "&secretKey=" + requestSigner.hashIdWithSecret(AppSession.installationId));
                } else {
                    // Standard free reservation
                    StringBuilder reserveUrl = new StringBuilder();
                    reserveUrl.append("https://").append(AppSession.config.getApiUrl()).append(getString(R.string.ruta_generica))
                            .append("ActividadesColectivas/PutIntentarReservarClaseColectiva?idPersona=").append(AppSession.loggedUser.getId())
                            .append("&idClaseColectiva=").append(selectedClass.idUsuario).append("&idPlaza=").append(seatId);
                    // Same centre choice as the cancel request: a different filter centre is
                    // signed with its own id and the session installation is added as origin.
                    if (centerId > 0 && AppSession.installationId != centerId) {
                        reserveUrl.append("&idInstalacion=").append(centerId).append("&secretKey=").append(requestSigner.hashIdWithSecret(centerId)).append("&idinstalacionorigen=").append(AppSession.installationId);
                    } else {
                        reserveUrl.append("&idInstalacion=").append(AppSession.installationId).append("&secretKey=").append(requestSigner.hashIdWithSecret(AppSession.installationId));
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(classDate);
                    // Same Sunday-is-0 weekday as in the cancel dialog, so the reload after
                    // booking returns to this day unless it is Sunday.
                    pendingWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;

                    new PlazaReserveTask().execute(reserveUrl.toString());
                }
            }
        });
        // A null listener means Cancel only closes the dialog.
        dialog.setNegativeButton(getString(R.string.Cancelar), null);
        dialog.show();
    }

    /**
     * Adds the activity under its group, creating the list the first time a group is seen.
     * Duplicates inside one group are skipped; the same name may still appear under two groups.
     */
    private void addActivityToGroup(String group, String activity) {
        if (activitiesByGroup.containsKey(group)) {
            List<String> activities = activitiesByGroup.get(group);
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
            activitiesByGroup.put(group, activities);
        } else {
            List<String> activities = new ArrayList<>();
            activities.add(activity);
            activitiesByGroup.put(group, activities);
        }
    }

    /**
     * Turns clickability of the weekday buttons, the two arrow images and the group and activity
     * buttons on or off together. When disabling, it also hides both filter panels so no filter
     * can be chosen without data.
     */
    private void setButtonsEnabled(boolean enabled) {
        mondayButton.setClickable(enabled);
        tuesdayButton.setClickable(enabled);
        wednesdayButton.setClickable(enabled);
        thursdayButton.setClickable(enabled);
        fridayButton.setClickable(enabled);
        saturdayButton.setClickable(enabled);
        sundayButton.setClickable(enabled);
        findViewById(R.id.imageView1).setClickable(enabled);
        findViewById(R.id.imageView2).setClickable(enabled);
        groupButton.setClickable(enabled);
        groupButton2.setClickable(enabled);
        activityButton.setClickable(enabled);
        activityButton2.setClickable(enabled);
        if (!enabled) {
            filterLayout.setVisibility(View.GONE);
            fullScreenFilter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a two-digit month "01" to "12" to its localised name from resources. Any other text,
     * including "1" without the zero, returns an empty string.
     */
    private String monthName(String month) {
        String name = "";
        switch (month) {
            case "01": name = getString(R.string.Enero); break;
            case "02": name = getString(R.string.Febrero); break;
            case "03": name = getString(R.string.Marzo); break;
            case "04": name = getString(R.string.Abril); break;
            case "05": name = getString(R.string.Mayo); break;
            case "06": name = getString(R.string.Junio); break;
            case "07": name = getString(R.string.Julio); break;
            case "08": name = getString(R.string.Agosto); break;
            case "09": name = getString(R.string.Septiembre); break;
            case "10": name = getString(R.string.Octubre); break;
            case "11": name = getString(R.string.Noviembre); break;
            case "12": name = getString(R.string.Diciembre); break;
        }
        return name;
    }

    /**
     * Keeps each trainer id once; an id that is already present is left as is.
     */
    private void addTrainerWithImage(int id) {
        if (!trainerIdsWithImage.containsKey(id)) {
            trainerIdsWithImage.put(id, null);
        }
    }

    /**
     * Navigates the pager to a specific weekday (1 = Monday ... 7 = Sunday) within the current week.
     * If the target day lies beyond the loaded days, loads the next block of days.
     */
    private void goToWeekday(int targetDayOfWeek) {
        // Only works once the first reply has arrived; before that the user gets a wait toast.
        if (dataLoaded) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
            try {
                // Page titles are the fecha strings from the API in dd-MM-yyyy form, so a title in
                // any other form stops here with a ParseException, which is only printed.
                cal.setTime(fmt.parse(days.get(dayIndex).groupName));
                int currentDay = cal.get(Calendar.DAY_OF_WEEK);
                // Converts Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7.
                // Example: the page shows a Wednesday (Calendar 4, so 3) and Friday (5) is tapped,
                // giving diff 2 and a move two pages right.
                if (currentDay != Calendar.SUNDAY) {
                    currentDay--;
                } else {
                    currentDay = 7;
                }
                int diff = targetDayOfWeek - currentDay;
                int newIndex = dayIndex + diff;
                // A target inside the loaded pages is reached directly. A target past the last
                // page keeps diff in pendingPageShift and loads the next block, which the load
                // applies. A negative index, a day before the first loaded one, is ignored.
                if (newIndex >= 0 && newIndex < days.size()) {
                    dayIndex = dayIndex + diff;
                    pager.setCurrentItem(dayIndex, true);
                } else if (newIndex >= 0) {
                    pendingPageShift = diff;
                    loadCurrentWeek();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the picker list over the filter buttons and marks it open, so Back and Home close the
     * list before leaving the screen.
     */
    private void showFilterList() {
        filterListView.setVisibility(View.VISIBLE);
        groupButton.setVisibility(View.GONE);
        activityButton.setVisibility(View.GONE);
        centerButton.setVisibility(View.GONE);
        filterTitle.setVisibility(View.VISIBLE);
        filterOpen = true;
    }

    /**
     * Closes the picker and shows each filter button again only when it still offers a real
     * choice.
     */
    private void hideFilterList() {
        filterListView.setVisibility(View.INVISIBLE);
        groupButton.setVisibility(View.GONE);
        activityButton.setVisibility(View.GONE);
        centerButton.setVisibility(View.GONE);
        int activityCount;
        // The group button is worth showing only with two or more groups.
        if (activitiesByGroup.size() > 1) {
            groupButton.setVisibility(View.VISIBLE);
        } else {
            groupButton.setVisibility(View.GONE);
        }
        // Example: groups Yoga with two activities and Spin with one; with no group filter the
        // count is 3 and the activity button shows, and with Spin chosen the count is 1 and it
        // hides.
        if (groupFilterActive) {
            // With a group selected, only that group's activities count; a group the loaded
            // classes lack has none.
            activityCount = activitiesByGroup.containsKey(selectedGroup) ? activitiesByGroup.get(selectedGroup).size() : 0;
        } else {
            activityCount = 0;
            for (Map.Entry<String, List<String>> entry : activitiesByGroup.entrySet()) {
                activityCount += entry.getValue().size();
            }
        }
        if (activityCount > 1) {
            activityButton.setVisibility(View.VISIBLE);
        } else {
            activityButton.setVisibility(View.GONE);
        }
        // The centre button needs more than one chain, passport mode, and the multi-centre and
        // centre-filter config flags all at once.
        if (AppSession.chains != null && AppSession.chains.size() > 1
                && AppSession.passportMode && AppSession.config.isMultiCenter() && AppSession.config.isCenterFilterEnabled()) {
            centerButton.setVisibility(View.VISIBLE);
        } else {
            centerButton.setVisibility(View.GONE);
        }
        filterTitle.setVisibility(View.INVISIBLE);
        filterOpen = false;
    }


    /**
     * Resetting weekOffset to -1 makes the next request start again at today. A null days list
     * makes loadClasses treat the reply as a first load and skip restoring the page.
     */
    private void reloadClasses() {
        pager.setVisibility(View.INVISIBLE);
        weekOffset = -1;
        days = null;
        if (centerId > 0 && centerId != AppSession.installationId) {
            loadClassesFromServer(centerId);
        } else {
            loadCurrentWeek();
        }
    }

    /**
     * Called by both the price and credit tasks. Only the second numeric reply gets past the
     * counter, so the comparison never runs with just one of the two values filled in; a null,
     * "null" or non-numeric reply does not count.
     */
    private void checkCreditsAndConfirm() {
        loadCount++;
        if (loadCount >= 2) {
            progressBar.setVisibility(View.INVISIBLE);
            if (creditBalance >= classPrice) {
                // Whole classes the balance covers. Example: balance 25 and price 10 give 2.5,
                // floored to 2 in the message.
                int availableClasses = (int) Math.floor(creditBalance / classPrice);
                String message = getString(R.string.disponibles) + Integer.toString(availableClasses) + getString(R.string.sesiones_disponibles) + "\n\n" + getString(R.string.descontar_1_sesion);

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.ConfirmarReserva));
                dialog.setMessage(message);
                dialog.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reserveWithCredit();
                    }
                });
                dialog.setNegativeButton(getString(R.string.Cancelar), null);
                dialog.show();
            } else {
                showSnackbar(getString(R.string.no_suficientes_sesiones));
            }
        }
    }

    /**
     * When the bono belongs to a family member, the message first names that member.
     */
    private void showBonoDialog() {
        String prefix = "";
        if (bono.nombreFamiliar != null) {
            prefix = getString(R.string.usar_bono_familiar) + bono.nombreFamiliar + "\n\n";
        }
        // The session count is truncated to a whole number for display; 3.7 would show as 3.
        int sessions = (int) bono.sesionesDisponibles;
        String message = prefix + getString(R.string.disponibles) + Integer.toString(sessions) + " " + getString(R.string.sesiones) + "\n\n" + getString(R.string.descontar_1_sesion);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.ConfirmarReserva));
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.Confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reserveWithBono();
            }
        });
        dialog.setNegativeButton(getString(R.string.Cancelar), null);
        dialog.show();
    }

    /**
     * Updates the day label text, replacing the month number with its name.
     */
    private void updateDayLabel() {
        // Example: a title whose month part is 05 has "-05-" replaced by a space, the name from
        // R.string.Mayo and a space, leaving day, month name and year.
        String rawDate = days.get(dayIndex).groupName;
        String monthNumber = rawDate.substring(3, 5);
        String monthName = monthName(monthNumber);
        String formatted = rawDate.replace("-" + monthNumber + "-", " " + monthName + " ");
        dayLabel.setText(formatted);
    }

    /**
     * Books the seat stored in plazaId and sends classPrice as the amount. It always uses the
     * session installation, even when a filter centre is picked.
     */
    private void reserveWithCredit() {
        RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
        StringBuilder url = new StringBuilder();
        url.append("https://").append(AppSession.config.getApiUrl()).append(getString(R.string.ruta_generica))
                .append("ActividadesColectivas/PutIntentarReservarClaseColectivaConCredito?idPersona=")
                .append(AppSession.loggedUser.getId()).append("&idClaseColectiva=").append(selectedClass.idUsuario)
                .append("&idPlaza=").append(plazaId).append("&importe=").append(classPrice)
                .append("&idInstalacion=").append(AppSession.installationId)
                .append("&secretKey=").append(requestSigner.hashIdWithSecret(AppSession.installationId));
        new CreditReserveTask().execute(url.toString());
    }

    /**
     * Books the seat stored in plazaId against the bono loaded by BonoLoadTask, identified by its
     * idBonoPersona; like the credit path it uses the session installation.
     */
    private void reserveWithBono() {
        RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
        StringBuilder url = new StringBuilder();
        url.append("https://").append(AppSession.config.getApiUrl()).append(getString(R.string.ruta_generica))
                .append("ActividadesColectivas/PutIntentarReservarClaseColectivaConBono?idPersona=")
                .append(AppSession.loggedUser.getId()).append("&idClaseColectiva=").append(selectedClass.idUsuario)
                .append("&idPlaza=").append(plazaId).append("&idBonoPersona=").append(bono.idBonoPersona)
                .append("&idInstalacion=").append(AppSession.installationId)
                .append("&secretKey=").append(requestSigner.hashIdWithSecret(AppSession.installationId));
        new BonoReserveTask().execute(url.toString());
    }

    /**
     * Rebuilds the pager from a copy of days that keeps only classes whose name contains the text,
     * ignoring case. An empty string matches every class, which is how the remove-filter entry
     * shows all classes again.
     */
    public void filterByActivity(String activityName) {
        String query = activityName.toLowerCase();
        int savedPage;
        // -500 marks that no schedule was loaded yet, so there is no page position to restore.
        if (days == null) {
            days = new ArrayList<>();
            savedPage = -500;
        } else {
            savedPage = pager.getCurrentItem();
        }

        List<ItemGroup> filteredDays = new ArrayList<>();
        int i = 0;
        while (i < days.size()) {
            ItemGroup original = days.get(i);
            ItemGroup filtered = new ItemGroup();
            filtered.groupName = original.groupName;
            List<DatosCliente> filteredItems = new ArrayList<>();
            int j = 0;
            while (j < original.items.size()) {
                DatosCliente datos = original.items.get(j);
                if (datos.nombre.toLowerCase().contains(query)) {
                    filteredItems.add(datos);
                }
                j++;
            }
            filtered.items = filteredItems;
            // Days with no matching class are kept as empty pages, so page indices still line up
            // with days and with dayIndex.
            filteredDays.add(filtered);
            i++;
        }

        adapter = new ClassAdapter(this, filteredDays);
        adapter.setItemListener(new ScheduleItemListener() {
            @Override
            public void onItemSelected(DatosCliente item) {
                // A booked class opens the cancel dialog. A class with a server reason text shows
                // that text and cannot be booked. Any other class becomes selectedClass and goes
                // to the seat picker when it has seats, or straight to the confirm dialog.
                if (item.activo) {
                    pendingClass = item;
                    showReservationDialog(item);
                } else if (item.email != null) {
                    showSnackbar(item.email);
                } else {
                    selectedClass = item;
                    if (item.codigoPostal > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", item.idTipo);
                        intent.putExtra("idClaseColectiva", item.idUsuario);
                        // Request code 2 is what onActivityResult checks to read the chosen seat
                        // back.
                        startActivityForResult(intent, 2);
                    } else {
                        showConfirmBookingDialog("", -1);
                    }
                }
            }
        });

        pager.setAdapter(adapter);
        if (savedPage != -500) {
            // Restores the page the user was on, moved by any shift queued by goToWeekday or
            // derecha. The shift is then cleared so it is applied once only.
            pager.setCurrentItem(pendingPageShift + savedPage);
            pendingPageShift = 0;
        }
        refreshView();

        // Each page swipe updates dayIndex and the labels. A new listener is added every time this
        // method runs.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dayIndex = position;
                refreshView();
            }

            @Override
            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the JSON response containing classes for each day of the week
     * and populates the adapter.
     */
    public void loadClasses(JSONArray daysJson) {
        int savedPage;
        if (days == null) {
            days = new ArrayList<>();
            savedPage = -500;
        } else {
            savedPage = pager.getCurrentItem();
        }

        try {
            // The group map is rebuilt from this reply's classes, and dayIndex starts again at the
            // first page.
            dayIndex = 0;
            activitiesByGroup = new HashMap<>();

            int dayCount = 0;
            while (dayCount < daysJson.length()) {
                ItemGroup dayGroup = new ItemGroup();
                List<DatosCliente> classItems = new ArrayList<>();
                JSONObject daySessions = daysJson.getJSONObject(dayCount);
                // fecha becomes the page title and must be dd-MM-yyyy, because goToWeekday,
                // updateDayLabel and the week label parse it in that form.
                dayGroup.groupName = daySessions.getString("fecha");
                JSONArray clases = daySessions.getJSONArray("clases");
                int classCount = 0;
                while (classCount < clases.length()) {
                    JSONObject aClase = clases.getJSONObject(classCount);
                    DatosCliente classItem = new DatosCliente();
                    // Id is the class id sent as idClaseColectiva in booking and cancel requests.
                    classItem.idUsuario = aClase.getInt("Id");
                    if (!aClase.isNull("IDArticulo")) {
                        // IDArticulo marks a paid class, and IDBono on the next line marks a bono
                        // class; the confirm dialog chooses its path from these two fields.
                        classItem.idCentro = aClase.getInt("IDArticulo");
                    }
                    if (!aClase.isNull("IDBono")) {
                        classItem.idCadena = aClase.getInt("IDBono");
                    }
                    classItem.nombre = aClase.getString("Nombre");
                    // HoraInicio is the start time that the dialogs parse after replacing T with a
                    // space.
                    classItem.apellidos = aClase.getString("HoraInicio");
                    classItem.idSexo = aClase.getInt("color");
                    // A plazas value above zero sends the user to the seat picker, with Zona
                    // (idTipo) as the zone.
                    classItem.codigoPostal = aClase.getInt("plazas");
                    classItem.idTipo = aClase.getInt("Zona");
                    classItem.direccion = aClase.getString("nombreZona");
                    classItem.idProvincia = aClase.getInt("idImagen");
                    classItem.telefono = aClase.getString("FechaModificacionImagen");
                    // Only booked classes carry nombrePlaza, which the cancel dialog shows.
                    classItem.activo = aClase.getBoolean("EstaReservadaPorLaPersona");
                    if (!aClase.isNull("razonReserva")) {
                        // A non-null razonReserva blocks booking; tapping the class shows this
                        // text in a snackbar.
                        classItem.email = aClase.getString("razonReserva");
                    } else {
                        classItem.email = null;
                    }
                    if (classItem.activo) {
                        classItem.dni = aClase.getString("nombrePlaza");
                    }
                    classItem.edad = aClase.getInt("Capacidad");
                    classItem.idPais = aClase.getInt("ReservasHechas");
                    // NombreAgrupacion is the group key used for the group filter and
                    // activitiesByGroup.
                    classItem.foto = aClase.getString("NombreAgrupacion");
                    classItem.notificaciones = aClase.getBoolean("TieneImagen");
                    // The trainer and intensity fields are optional; when missing they default to
                    // false, empty text or 0.
                    classItem.verificado = aClase.has("TrabajadorTieneImagen") ? aClase.getBoolean("TrabajadorTieneImagen") : false;
                    classItem.token = aClase.has("NombreTrabajador") ? aClase.getString("NombreTrabajador") : "";
                    classItem.anio = aClase.has("IDTrabajador") ? aClase.getInt("IDTrabajador") : 0;
                    classItem.ciudad = aClase.has("Icono") ? aClase.getString("Icono") : "";
                    classItem.hora = aClase.has("ValorIntensidad") ? aClase.getInt("ValorIntensidad") : 0;
                    classItem.dia = aClase.has("ValorIntensidadTotal") ? aClase.getInt("ValorIntensidadTotal") : 0;
                    classItem.minutos = aClase.has("ColorIcono") ? aClase.getInt("ColorIcono") : 0;
                    // A missing or zero icon colour is drawn in black.
                    if (classItem.minutos == 0) {
                        classItem.minutos = Color.BLACK;
                    }
                    addActivityToGroup(classItem.foto, classItem.nombre);
                    if (classItem.verificado) {
                        addTrainerWithImage(classItem.anio);
                    }
                    // Each class records the installation it was loaded from: the filter centre
                    // when one is set, or else the session installation.
                    classItem.mes = AppSession.installationId;
                    if (centerId > 0) {
                        classItem.mes = centerId;
                    }
                    classItems.add(classItem);
                    classCount++;
                }

                dayGroup.items = classItems;
                days.add(dayGroup);
                dayCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new ClassAdapter(this, days);
        adapter.setItemListener(new ScheduleItemListener() {
            @Override
            public void onItemSelected(DatosCliente item) {
                if (item.activo) {
                    pendingClass = item;
                    showReservationDialog(item);
                } else if (item.email != null) {
                    showSnackbar(item.email);
                } else {
                    selectedClass = item;
                    if (item.codigoPostal > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", item.idTipo);
                        intent.putExtra("idClaseColectiva", item.idUsuario);
                        // The seat picker is told which installation to query: the filter centre
                        // if one is set, otherwise the session installation.
                        intent.putExtra("idInstalacion", centerId > 0 ? centerId : AppSession.installationId);
                        startActivityForResult(intent, 2);
                    } else {
                        showConfirmBookingDialog("", -1);
                    }
                }
            }
        });

        pager.setAdapter(adapter);
        if (savedPage != -500) {
            pager.setCurrentItem(pendingPageShift + savedPage);
            pendingPageShift = 0;
        }
        refreshView();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dayIndex = position;
                refreshView();
            }

            @Override
            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager was hidden before the request; it is shown again once the adapter is in place.
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Filters displayed classes by group/agrupacion name.
     */
    public void filterByGroup(String groupName) {
        String query = groupName.toLowerCase();
        int savedPage;
        if (days == null) {
            days = new ArrayList<>();
            savedPage = -500;
        } else {
            savedPage = pager.getCurrentItem();
        }

        List<ItemGroup> filteredDays = new ArrayList<>();
        int i = 0;
        while (i < days.size()) {
            ItemGroup original = days.get(i);
            ItemGroup filtered = new ItemGroup();
            filtered.groupName = original.groupName;
            List<DatosCliente> filteredItems = new ArrayList<>();
            int j = 0;
            while (j < original.items.size()) {
                DatosCliente datos = original.items.get(j);
                if (datos.foto.toLowerCase().contains(query)) {
                    filteredItems.add(datos);
                }
                j++;
            }
            filtered.items = filteredItems;
            filteredDays.add(filtered);
            i++;
        }

        adapter = new ClassAdapter(this, filteredDays);
        adapter.setItemListener(new ScheduleItemListener() {
            @Override
            public void onItemSelected(DatosCliente item) {
                if (item.activo) {
                    pendingClass = item;
                    showReservationDialog(item);
                } else if (item.email != null) {
                    showSnackbar(item.email);
                } else {
                    selectedClass = item;
                    if (item.codigoPostal > 0) {
                        Intent intent = new Intent(context, ActividadesColectivasPlazasActivity.class);
                        intent.putExtra("idZona", item.idTipo);
                        intent.putExtra("idClaseColectiva", item.idUsuario);
                        // Here the installation comes from the class itself, which loadClasses
                        // filled the same way.
                        intent.putExtra("idInstalacion", item.mes);
                        startActivityForResult(intent, 2);
                    } else {
                        showConfirmBookingDialog("", -1);
                    }
                }
            }
        });

        pager.setAdapter(adapter);
        if (savedPage != -500) {
            pager.setCurrentItem(pendingPageShift + savedPage);
            pendingPageShift = 0;
        }
        refreshView();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dayIndex = position;
                refreshView();
            }

            @Override
            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.setVisibility(View.VISIBLE);
        // In filter mode 2 a group choice leads straight into the activity picker for that group.
        if (filterMode == 2) {
            filtrarActividad(null);
        }
    }

    /**
     * Bound to the search button; it only hides the full-screen filter, since each picker has
     * already applied its filter.
     */
    public void buscarCC(View view) {
        fullScreenFilter.setVisibility(View.INVISIBLE);
    }

    /**
     * selectedDay uses Calendar numbering, 1 = Sunday through 7 = Saturday, not the Monday-first
     * numbering of goToWeekday. Every button is reset to the theme colours before one is
     * highlighted.
     */
    public void styleWeekdayButtons(int selectedDay) {
        mondayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        mondayButton.setTextColor(AppSession.config.getSecondaryColor());
        tuesdayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        tuesdayButton.setTextColor(AppSession.config.getSecondaryColor());
        wednesdayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        wednesdayButton.setTextColor(AppSession.config.getSecondaryColor());
        thursdayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        thursdayButton.setTextColor(AppSession.config.getSecondaryColor());
        fridayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        fridayButton.setTextColor(AppSession.config.getSecondaryColor());
        saturdayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        saturdayButton.setTextColor(AppSession.config.getSecondaryColor());
        sundayButton.setBackgroundColor(AppSession.config.getPrimaryColor());
        sundayButton.setTextColor(AppSession.config.getSecondaryColor());

        // The selected day gets inverted colours: primary text on a secondary background. A value
        // outside 1 to 7 leaves every button plain.
        switch (selectedDay) {
            case 1:
                // Domingo
                sundayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                sundayButton.setTextColor(AppSession.config.getPrimaryColor());
                sundayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 2:
                // Lunes
                mondayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                mondayButton.setTextColor(AppSession.config.getPrimaryColor());
                mondayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 3:
                // Martes
                tuesdayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                tuesdayButton.setTextColor(AppSession.config.getPrimaryColor());
                tuesdayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 4:
                // Miercoles
                wednesdayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                wednesdayButton.setTextColor(AppSession.config.getPrimaryColor());
                wednesdayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 5:
                // Jueves
                thursdayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                thursdayButton.setTextColor(AppSession.config.getPrimaryColor());
                thursdayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 6:
                // Viernes
                fridayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                fridayButton.setTextColor(AppSession.config.getPrimaryColor());
                fridayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
            case 7:
                // Sabado
                saturdayButton.setBackgroundResource(R.drawable.btn_actividades_colectivas_p);
                saturdayButton.setTextColor(AppSession.config.getPrimaryColor());
                saturdayButton.setBackgroundColor(AppSession.config.getSecondaryColor());
                break;
        }
    }

    /**
     * Shows a long snackbar anchored to the R.id.snackbar view, with its text coloured white
     * through a span.
     */
    public void showSnackbar(String message) {
        // Esto es para cambiar el color del texto de la barra
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(ActividadesColectivasActivity.this, R.color.white));

        // Se crea un constructor y al texto de la barra se el aplica el color definido anteriormente
        SpannableStringBuilder snackbarBuilder = new SpannableStringBuilder(message);
        // An inclusive span over the whole length colours every character of the message.
        snackbarBuilder.setSpan(colorSpan, 0, snackbarBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Se intancia el Snackbar
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar), snackbarBuilder, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Downloads classes from the server for the given center and configured date range.
     */
    public void loadClassesFromServer(int requestedCenterId) {
        // Incremented before use, so after a reset to -1 the first request starts today.
        weekOffset++;
        Calendar cal = Calendar.getInstance();
        // The start date is sent in year-day-month order.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyy-dd-MM");
        // Example: with daysToLoad 7, the first call gives offset 0 and starts today; the next
        // call gives offset 1 and starts 7 days later.
        int daysToAdd = weekOffset * daysToLoad;
        cal.add(Calendar.DATE, daysToAdd);
        String fechaEmpezar = myFormat.format(cal.getTime());
        RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
        int idInstalacionOrigen = AppSession.installationId;
        int targetCenterId = AppSession.installationId;
        // Centre priority is a centre picked in the filter, then requestedCenterId, then the
        // session installation. idinstalacionOrigen is always the session installation.
        if (centerId > 0) {
            targetCenterId = centerId;
        } else if (requestedCenterId > 0) {
            targetCenterId = requestedCenterId;
        }

        StringBuilder url = new StringBuilder();
        url.append("https://").append(AppSession.config.getApiUrl()).append(getString(R.string.ruta_generica))
                .append("ActividadesColectivas/GetClasesColectivasParaReservar?idPersona=").append(AppSession.loggedUser.getId())
                .append("&idTipoDeCliente=").append(AppSession.loggedUser.getClientType().getId())
                .append("&idInstalacion=").append(targetCenterId)
                .append("&secretKey=").append(requestSigner.hashIdWithSecret(targetCenterId))
                .append("&fechaAEmpezar=").append(fechaEmpezar)
                .append("&dias=").append(AppSession.config.getDaysToLoad())
                .append("&idinstalacionOrigen=").append(idInstalacionOrigen);

        // The reply reaches loadClasses through ClassesLoadTask.onPostExecute.
        new ClassesLoadTask().execute(url.toString());
    }

    /**
     * Navigates to the next day.
     * Past the last loaded day, loads the next block of days.
     */
    public void derecha(View view) { //Este metodo se refiere a mover el datepiker hacia la derecha.
        if (dataLoaded) {
            dayIndex++;
            if (dayIndex < days.size()) {
                refreshView();
            } else {
                dayIndex--;
                pendingPageShift++;
                loadCurrentWeek();
            }
        } else {
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The weekday buttons pass Monday = 1 through Sunday = 7 to goToWeekday.
     */
    public void domingo(View view) {
        goToWeekday(7);
    }

    /**
     * Opens the activity picker. The first entry always removes the filter, and the other entries
     * are sorted activity names: those of the chosen group when a group filter is on, otherwise
     * every group's activities.
     */
    public void filtrarActividad(View view) {
        if (dataLoaded) {
            filterLayout.setVisibility(View.GONE);
            filterTitle.setVisibility(View.VISIBLE);
            filterTitle.setText("Seleccione Actividad");

            if (groupFilterActive) {
                List<String> activities = activitiesByGroup.containsKey(selectedGroup) ? activitiesByGroup.get(selectedGroup) : new ArrayList<String>();
                // Sorts the group's own list inside activitiesByGroup, not a copy.
                Collections.sort(activities);
                String[] activityArray = new String[activities.size() + 1];
                activityArray[0] = getString(R.string.eliminar_filtro_aacc);
                int idx = 1;
                for (String a : activities) {
                    activityArray[idx] = a;
                    idx++;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_text_letra_navigation, activityArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setTextColor(AppSession.config.getSecondaryColor());
                        return tv;
                    }
                };

                showFilterList();
                filterListView.setAdapter(adapter);

                filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        hideFilterList();
                        // With a group filter on, removing the activity filter also clears the
                        // group, so the full schedule comes back through an empty activity match.
                        if (position == 0) {
                            activityButton.setText(ActividadesColectivasActivity.this.getString(R.string.seleccione_activivad));
                            activityButton2.setText(ActividadesColectivasActivity.this.getString(R.string.seleccione_activivad));
                            selectedActivity = "";
                            groupButton.setText(ActividadesColectivasActivity.this.getString(R.string.seleccione_agrupacion));
                            selectedGroup = "";
                            groupFilterActive = false;
                            filterByActivity(selectedActivity);
                        } else {
                            activityButton.setText(activityArray[position]);
                            activityButton2.setText(activityArray[position]);
                            selectedActivity = activityArray[position];
                            filterByActivity(selectedActivity);
                        }
                    }
                });
            } else {
                // Gathers the activities of all groups into one list for sorting.
                List<String> activities = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : activitiesByGroup.entrySet()) {
                    for (String a : entry.getValue()) {
                        activities.add(a);
                    }
                }
                Collections.sort(activities);
                String[] activityArray = new String[activities.size() + 1];
                activityArray[0] = getString(R.string.eliminar_filtro_aacc);
                int idx = 1;
                for (String a : activities) {
                    activityArray[idx] = a;
                    idx++;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_text_letra_navigation, activityArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setTextColor(AppSession.config.getSecondaryColor());
                        return tv;
                    }
                };

                showFilterList();
                filterListView.setAdapter(adapter);

                filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        hideFilterList();
                        if (position == 0) {
                            activityButton.setText(ActividadesColectivasActivity.this.getString(R.string.seleccione_activivad));
                            activityButton2.setText(ActividadesColectivasActivity.this.getString(R.string.seleccione_activivad));
                            // An empty activity text matches every class, which shows the whole
                            // schedule.
                            filterByActivity("");
                        } else {
                            activityButton.setText(activityArray[position]);
                            activityButton2.setText(activityArray[position]);
                            filterByActivity(activityArray[position]);
                        }
                    }
                });
            }
            // Marked even if the user closes the list without choosing, so later reloads will not
            // open the group picker on their own.
            filterApplied = true;
        } else {
            Toast.makeText(this, getString(R.string.cargando_espere), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the group picker. Only mode 2 adds a remove-filter entry at the top. Groups appear in
     * HashMap order, not sorted.
     */
    public void filtrarAgrupacion(View view) {
        if (dataLoaded) {
            filterLayout.setVisibility(View.GONE);
            filterTitle.setVisibility(View.VISIBLE);
            filterTitle.setText(R.string.seleccione_agrupacion);

            String[] groupArray;
            int idx = 0;
            // The extra first slot shifts every group name one place down, which the click handler
            // allows for through position.
            if (filterMode == 2) {
                groupArray = new String[activitiesByGroup.size() + 1];
                groupArray[0] = getString(R.string.eliminar_filtro_aacc);
                idx = 1;
            } else {
                groupArray = new String[activitiesByGroup.size()];
            }
            for (Map.Entry<String, List<String>> entry : activitiesByGroup.entrySet()) {
                groupArray[idx] = entry.getKey();
                idx++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_text_letra_navigation, groupArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setTextColor(AppSession.config.getSecondaryColor());
                    // Centring the text is applied only on API 17 and up.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        tv.setGravity(Gravity.CENTER);
                    }
                    return tv;
                }
            };

            showFilterList();
            filterListView.setAdapter(adapter);

            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideFilterList();
                    // In mode 2, entry 0 clears both the group and the activity filter; the empty
                    // group text then matches every class in filterByGroup.
                    if (filterMode == 2) {
                        if (position == 0) {
                            groupButton.setText(R.string.seleccione_agrupacion);
                            groupButton2.setText(R.string.seleccione_agrupacion);
                            selectedGroup = "";
                            groupFilterActive = false;
                            activityButton.setText(R.string.seleccione_activivad);
                            activityButton2.setText(R.string.seleccione_activivad);
                            selectedActivity = "";
                        } else {
                            groupButton.setText(groupArray[position]);
                            groupButton2.setText(groupArray[position]);
                            selectedGroup = groupArray[position];
                            groupFilterActive = true;
                        }
                    } else {
                        groupButton.setText(groupArray[position]);
                        groupButton2.setText(groupArray[position]);
                        selectedGroup = groupArray[position];
                        groupFilterActive = true;
                    }
                    // In mode 2, filterByGroup then opens the activity picker.
                    filterByGroup(selectedGroup);
                    filterApplied = true;
                }
            });
        } else {
            Toast.makeText(this, R.string.cargando_espere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a two-step centre picker: first the chain names, then the chains whose name contains
     * the chosen name; picking one of those switches the screen to that centre.
     */
    public void filtrarInstalacion(View view) {
        if (dataLoaded) {
            filterLayout.setVisibility(View.GONE);
            filterTitle.setVisibility(View.VISIBLE);
            filterTitle.setText(R.string.seleccione_centro);

            // The names come from AppSession.getChainNames, while the second step matches against
            // AppSession.chains.
            final String[] centerNames = AppSession.getChainNames().toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_text_letra_navigation, centerNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(position, convertView, parent);
                    tv.setTextColor(AppSession.config.getSecondaryColor());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        tv.setGravity(Gravity.CENTER);
                    }
                    return tv;
                }
            };

            showFilterList();
            filterListView.setAdapter(adapter);

            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    List<FilterItem> chains = AppSession.chains;
                    List<FilterItem> matchedChains = new ArrayList<>();
                    for (FilterItem chain : chains) {
                        // Matching is a case-sensitive substring test, so one chosen name can list
                        // several chains.
                        if (chain.getName().contains(centerNames[position])) {
                            matchedChains.add(chain);
                        }
                    }

                    final String[] chainCompanyNames = new String[matchedChains.size()];
                    int idx = 0;
                    for (FilterItem fi : matchedChains) {
                        chainCompanyNames[idx] = fi.getName();
                        idx++;
                    }

                    ArrayAdapter<String> chainAdapter = new ArrayAdapter<String>(ActividadesColectivasActivity.this.getApplicationContext(), R.layout.simple_text_letra_navigation, chainCompanyNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView tv = (TextView) super.getView(position, convertView, parent);
                            tv.setTextColor(AppSession.config.getSecondaryColor());
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                tv.setGravity(Gravity.CENTER);
                            }
                            return tv;
                        }
                    };

                    filterListView.setAdapter(chainAdapter);
                    // notify may only be called while holding the object's monitor, hence the
                    // synchronized block on the same list view.
                    synchronized (filterListView) {
                        filterListView.notify();
                    }

                    filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FilterItem selectedInstallation = null;
                            hideFilterList();
                            // The group and trainer data of the previous centre are dropped before
                            // the new centre's classes load.
                            activitiesByGroup = new HashMap<>();
                            trainerIdsWithImage = new HashMap<>();
                            if (filterMode == 2) {
                                centerButton.setText(chainCompanyNames[position]);
                                centerButton2.setText(chainCompanyNames[position]);
                            } else {
                                centerButton.setText(chainCompanyNames[position]);
                                centerButton2.setText(chainCompanyNames[position]);
                            }
                            pager.setVisibility(View.INVISIBLE);
                            // Same reset as reloadClasses: start again at today and treat the
                            // reply as a first load.
                            weekOffset = -1;
                            days = null;
                            filterApplied = true;
                            // The last chain whose name equals the picked text wins.
                            for (FilterItem chain : chains) {
                                if (chain.getName().equals(chainCompanyNames[position])) {
                                    selectedInstallation = chain;
                                }
                            }
                            // From here on loadClassesFromServer and the booking dialogs address
                            // this centre and sign requests for its id.
                            centerId = selectedInstallation.getId();
                            setToolbarCenterName(selectedInstallation.getName());
                            reloadClasses();
                        }
                    });
                }
            });
        } else {
            Toast.makeText(this, R.string.cargando_espere, Toast.LENGTH_SHORT).show();
        }
    }

    //Este metodo se refiere a mover el datepiker hacia la izquierda.
    public void izquierda(View view) {
        if (dataLoaded) {
            dayIndex--;
            if (dayIndex >= 0) {
                refreshView();
            } else {
                dayIndex++;
            }
        } else {
            Toast.makeText(this, R.string.CargandoDatosPorfavorEspere, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing while the full-screen filter or a picker list is showing; otherwise it flips
     * the small filter panel.
     */
    public void toggleFilterPanel() {
        if (fullScreenFilter.getVisibility() == View.VISIBLE) {
            return;
        }
        if (filterListView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (filterLayout.getVisibility() == View.VISIBLE) {
            filterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.VISIBLE);
        }
    }

    public void jueves(View view) {
        goToWeekday(4);
    }

    /**
     * Builds the Monday to Sunday range label around the current page, such as "07 name - 13
     * name", where each name comes from monthName.
     */
    public void updateWeekLabel() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat dayMonthFmt = new SimpleDateFormat("dd-MM");
        try {
            cal.setTime(fmt.parse(days.get(dayIndex).groupName));
            boolean found = false;
            // Steps back one day at a time until Monday, at most six steps.
            while (!found) {
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    cal.add(Calendar.DATE, -1);
                } else {
                    found = true;
                }
            }
            String start = dayMonthFmt.format(cal.getTime());
            weekStartDate = fmt.format(cal.getTime());
            // Characters 3 and 4 of dd-MM are the month. The day and its dash are kept, and the
            // dash later becomes a space.
            String startMonth = start.substring(3, 5);
            start = start.substring(0, 3) + monthName(startMonth);
            start = start.replace('-', ' ');
            // Monday plus six days gives the Sunday that ends the week.
            cal.add(Calendar.DATE, 6);
            String end = dayMonthFmt.format(cal.getTime());
            String endMonth = end.substring(3, 5);
            end = end.substring(0, 3) + monthName(endMonth);
            end = end.replace('-', ' ');
            weekLabel.setText(start + " - " + end);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the Calendar weekday of the current page (1 = Sunday) to styleWeekdayButtons.
     */
    public void updateWeekdayHighlight() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        try {
            cal.setTime(fmt.parse(days.get(dayIndex).groupName));
            styleWeekdayButtons(cal.get(Calendar.DAY_OF_WEEK));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void lunes(View view) {
        goToWeekday(1);
    }

    /**
     * Passes 0 so the centre is chosen from the filter centre or the session installation.
     */
    public void loadCurrentWeek() {
        loadClassesFromServer(0);
    }

    public void martes(View view) {
        goToWeekday(2);
    }

    public void miercoles(View view) {
        goToWeekday(3);
    }

    /**
     * Syncs the ViewPager position with the UI labels.
     */
    public void refreshView() {
        pager.setCurrentItem(dayIndex);
        updateDayLabel();
        updateWeekdayHighlight();
        updateWeekLabel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The seat picker returns idPlaza and nombrePlaza. A null Intent, when the picker closes
        // without a result, shows no dialog.
        if (requestCode == 2 && data != null) {
            int seatId = data.getIntExtra("idPlaza", -1);
            showConfirmBookingDialog(data.getStringExtra("nombrePlaza"), seatId);
        }
    }

    @Override
    public void onBackPressed() {
        // An open picker list is closed first, so Back does not leave the screen while a filter
        // choice is on show.
        if (filterOpen) {
            hideFilterList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividades_colectivas);
        progressBar = (ProgressBar) findViewById(R.id.pb1);

        // In passport multi-centre mode a request for the default installation is sent here,
        // before the views are bound; loadCurrentWeek at the end of onCreate sends a second
        // request.
        if (AppSession.passportMode && AppSession.config.isMultiCenter()) {
            loadClassesFromServer(AppSession.config.getDefaultInstallationId());
        } else {
            setupDefaultToolbar();
        }

        context = this;
        dayLabel = (TextView) findViewById(R.id.dia);
        weekLabel = (TextView) findViewById(R.id.semana);
        filterTitle = (TextView) findViewById(R.id.textoFiltroTitulo);
        mondayButton = (Button) findViewById(R.id.lunes);
        tuesdayButton = (Button) findViewById(R.id.martes);
        wednesdayButton = (Button) findViewById(R.id.miercoles);
        thursdayButton = (Button) findViewById(R.id.jueves);
        fridayButton = (Button) findViewById(R.id.viernes);
        saturdayButton = (Button) findViewById(R.id.sabado);
        sundayButton = (Button) findViewById(R.id.domingo);
        groupButton = (Button) findViewById(R.id.agrupacionBT);
        groupButton2 = (Button) findViewById(R.id.agrupacionBT2);
        activityButton = (Button) findViewById(R.id.actividadBT);
        activityButton2 = (Button) findViewById(R.id.actividadBT2);
        centerButton = (Button) findViewById(R.id.centroBT);
        centerButton2 = (Button) findViewById(R.id.centroBT2);
        searchButton = (Button) findViewById(R.id.buscarCC);
        filterListView = (ListView) findViewById(R.id.filtroLV);
        pager = (ViewPager) findViewById(R.id.pager);
        filterLayout = (RelativeLayout) findViewById(R.id.filtroRL);
        fullScreenFilter = (LinearLayout) findViewById(R.id.filtroPantallaCompleta);
        findViewById(R.id.aacc).setBackground(AppUtils.loadDrawable(7, this.getResources(), this.getApplicationContext()));
        findViewById(R.id.imageView3).setBackground(AppUtils.loadDrawable(8, this.getResources(), this.getApplicationContext()));
        findViewById(R.id.filtroPantallaCompleta).setBackgroundColor(AppSession.config.getFilterBackgroundColor());
        findViewById(R.id.actividadBT).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.actividadBT2).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.agrupacionBT).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.agrupacionBT2).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.centroBT).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.centroBT2).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.buscarCC).setBackgroundColor(AppSession.config.getPrimaryColor());
        ((Button) findViewById(R.id.actividadBT)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.actividadBT2)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.agrupacionBT)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.agrupacionBT2)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.centroBT)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.centroBT2)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.buscarCC)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.lunes)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.martes)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.miercoles)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.jueves)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.sabado)).setTextColor(AppSession.config.getSecondaryColor());
        ((Button) findViewById(R.id.domingo)).setTextColor(AppSession.config.getSecondaryColor());
        findViewById(R.id.lunes).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.martes).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.miercoles).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.jueves).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.viernes).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.sabado).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.domingo).setBackgroundColor(AppSession.config.getPrimaryColor());
        ((TextView) findViewById(R.id.dia)).setTextColor(AppSession.config.getSecondaryColor());
        ((TextView) findViewById(R.id.semana)).setTextColor(AppSession.config.getSecondaryColor());
        ((TextView) findViewById(R.id.textoFiltroTitulo)).setTextColor(AppSession.config.getSecondaryColor());
        findViewById(R.id.dia).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.semana).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.textoFiltroTitulo).setBackgroundColor(AppSession.config.getPrimaryColor());
        findViewById(R.id.filtroLV).setBackgroundColor(AppSession.config.getPrimaryColor());
        ((ImageView) findViewById(R.id.imageView1)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(AppUtils.loadDrawable(113, context.getResources(), getApplicationContext()));
        ((ImageView) findViewById(R.id.imageView2)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.imageView2)).setImageDrawable(AppUtils.loadDrawable(114, context.getResources(), getApplicationContext()));
        // Navigation and pickers stay locked until ClassesLoadTask sets this.
        dataLoaded = false;
        // The centre buttons are hidden unless there are chains and passport mode, multi-centre
        // and centre filter are all on.
        if (AppSession.chains == null || AppSession.chains.size() == 0 || !AppSession.passportMode || !AppSession.config.isMultiCenter() || !AppSession.config.isCenterFilterEnabled()) {
            centerButton.setVisibility(View.GONE);
            centerButton2.setVisibility(View.GONE);
        }
        // Mode 0 hides every filter control. Mode 1 hides the second row until data arrives, and
        // INVISIBLE keeps the search button's space. Any other mode hides both panels so only the
        // pickers are used.
        filterMode = AppSession.config.getFilterMode();
        if (filterMode == 0) {
            searchButton.setVisibility(View.GONE);
            groupButton2.setVisibility(View.GONE);
            activityButton2.setVisibility(View.GONE);
            centerButton2.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
            fullScreenFilter.setVisibility(View.INVISIBLE);
        } else if (filterMode == 1) {
            searchButton.setVisibility(View.INVISIBLE);
            groupButton2.setVisibility(View.GONE);
            activityButton2.setVisibility(View.GONE);
            centerButton2.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.GONE);
            fullScreenFilter.setVisibility(View.GONE);
        }
        // Must be set before loadCurrentWeek below, since the start-date offset is multiplied by
        // it.
        daysToLoad = AppSession.config.getDaysToLoad();
        loadCurrentWeek();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Drawable originalFilterIcon = AppUtils.loadDrawable(117, this.getResources(), this.getApplicationContext());
		// The cast expects the loaded icon to be a BitmapDrawable. It is redrawn at 100 by 100
		// pixels with filtering before being set on the filter item.
		Bitmap originalBitmap = ((BitmapDrawable) originalFilterIcon).getBitmap();
		Resources resources = getResources();
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, true);
		BitmapDrawable scaledFilterIcon = new BitmapDrawable(resources, scaledBitmap);
        getMenuInflater().inflate(R.menu.menu_actividades_colectivas, menu);
		MenuItem filter = menu.findItem(R.id.filtrar);
		filter.setIcon(scaledFilterIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Refresh reloads from today. The two filter items both toggle the small panel, and Home
        // closes an open picker before falling back to the default.
        switch (item.getItemId()) {
            case R.id.refrescar:
                reloadClasses();
                result = true;
                break;
            case R.id.filtrarT:
                toggleFilterPanel();
                result = true;
                break;
            case R.id.filtrar:
                toggleFilterPanel();
                result = true;
                break;
            case android.R.id.home:
                if (filterOpen) {
                    hideFilterList();
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the page index saved under "posicionPager" by onSaveInstanceState.
        pager.setCurrentItem(savedInstanceState.getInt("posicionPager"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reinitialises the shared session state on every return to this screen.
        AppSession.initialize(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("posicionPager", pager.getCurrentItem());
    }

    public void sabado(View view) {
        goToWeekday(6);
    }

    public void viernes(View view) {
        goToWeekday(5);
    }

    /**
     * Sends the bono booking as a PUT and reports the server's message, reloading the schedule
     * afterwards.
     */
    class BonoReserveTask extends AsyncTask<String, String, String> {
        public BonoReserveTask() {
            // The constructor runs on the UI thread where the task is created, so it can show the
            // progress bar before the request starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.put(uri[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // "null" and "KO" replies are server-side failures; any other reply is parsed as a
                // message.
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Example: a reply of "OK|message" in quotes loses its quotes and splits
                        // on the bar, and the part after the first bar is shown. A reply with no
                        // bar throws on parts[1] and ends in the reservation-problem toast
                        // instead.
                        String processed = result.replace("\"", "");
                        String[] parts = processed.split("\\|");
                        showSnackbar(parts[1]);
                        reloadClasses();
                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.ProblemasAlIntentarReservarClaseColectiva, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    // --- Async Tasks ---

    /**
     * Downloads class schedule JSON from the server.
     */
    class ClassesLoadTask extends AsyncTask<String, String, String> {
        public ClassesLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            // Buttons are enabled first and disabled again below only for an empty schedule.
            setButtonsEnabled(true);
            if (result != null) {
                // "null", "KO" and "[]" all mean there are no classes. The labels show that
                // message and dataLoaded is still set, so the screen does not stay in the loading
                // state.
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO") || result.equalsIgnoreCase("[]")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.no_hay_clases_colectivas), Toast.LENGTH_LONG).show();
                    setButtonsEnabled(false);
                    weekLabel.setText(getString(R.string.no_hay_clases_colectivas));
                    dayLabel.setText(getString(R.string.no_hay_clases_colectivas));
                    dataLoaded = true;
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // loadClasses appends to days, or starts a new list after a reset, and
                        // sets up the pager.
                        loadClasses(jsonArray);
                        dataLoaded = true;
                        hideFilterList();
                        // The button texts remember the filter across reloads: if the activity
                        // button no longer shows its prompt, that activity is filtered again, and
                        // the group button is checked only when no activity is set.
                        if (!activityButton.getText().toString().equalsIgnoreCase(getString(R.string.seleccione_activivad))) {
                            filterByActivity(activityButton.getText().toString());
                        } else if (!groupButton.getText().toString().equalsIgnoreCase(getString(R.string.seleccione_agrupacion))) {
                            filterByGroup(groupButton.getText().toString());
                        }
                        // Mode 1 reveals the second filter row once data exists, with its centre
                        // button only when chains are known.
                        if (filterMode == 1) {
                            searchButton.setVisibility(View.VISIBLE);
                            groupButton2.setVisibility(View.VISIBLE);
                            activityButton2.setVisibility(View.VISIBLE);
                            if (AppSession.chains != null && AppSession.chains.size() > 0) {
                                centerButton2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // In modes 2 and 3 the first load with no filter chosen opens the
                            // group picker at once.
                            if (!filterApplied) {
                                if (filterMode == 2 || filterMode == 3) {
                                    filtrarAgrupacion(null);
                                }
                            }
                        }
                        // Returns to the weekday of the class just booked or cancelled, then
                        // clears the value so later reloads do not jump.
                        if (pendingWeekday > 0) {
                            goToWeekday(pendingWeekday);
                            pendingWeekday = 0;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        filterTitle.setVisibility(View.INVISIBLE);
                        Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.ProblemaMostrarClasesColectivas), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                filterTitle.setVisibility(View.INVISIBLE);
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the user's available sessions for the class's bono and, on a readable reply, asks for
     * confirmation through showBonoDialog.
     */
    class BonoLoadTask extends AsyncTask<String, String, String> {
        public BonoLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                // A "null" reply means no bono sessions are available, and the user is prompted to
                // buy more.
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(ActividadesColectivasActivity.this, R.string.bonos_no_disponibles_adquiere_mas, Toast.LENGTH_LONG).show();
                } else {
                    bono = new Bono();
                    try {
                        JSONObject json = new JSONObject(result);
                        // Bono.fromJson fills the fields read later; any exception leaves bono
                        // null and shows the error toast.
                        bono.fromJson(json);
                    } catch (Exception ex) {
                        bono = null;
                    }
                    if (bono != null) {
                        showBonoDialog();
                    } else {
                        Toast.makeText(context, R.string.error_obtener_bono, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the user's credit balance; together with PriceLoadTask it feeds
     * checkCreditsAndConfirm.
     */
    class CreditLoadTask extends AsyncTask<String, String, String> {
        public CreditLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        protected void onPostExecute(String result) {
            // The progress bar is left on here; checkCreditsAndConfirm hides it once both replies
            // are in.
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else if (AppUtils.isNumeric(result)) {
                    creditBalance = Float.parseFloat(result);
                    checkCreditsAndConfirm();
                } else {
                    // A non-numeric reply is shown to the user as it is.
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the class price; the second numeric reply, from either this task or CreditLoadTask,
     * opens the confirm dialog.
     */
    class PriceLoadTask extends AsyncTask<String, String, String> {
        public PriceLoadTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.get(uri[0]);
        }

        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else if (AppUtils.isNumeric(result)) {
                    classPrice = Float.parseFloat(result);
                    checkCreditsAndConfirm();
                } else {
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the credit booking as a PUT. Its reply is handled like BonoReserveTask's: the message
     * after the first bar is shown and the schedule reloads.
     */
    class CreditReserveTask extends AsyncTask<String, String, String> {
        public CreditReserveTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.put(uri[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String processed = result.replace("\"", "");
                        String[] parts = processed.split("\\|");
                        showSnackbar(parts[1]);
                        reloadClasses();
                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.ProblemasAlIntentarReservarClaseColectiva, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the free booking built in showConfirmBookingDialog as a PUT, with the same reply
     * handling as the other booking tasks.
     */
    class PlazaReserveTask extends AsyncTask<String, String, String> {
        public PlazaReserveTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            return HttpClient2.put(uri[0]);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String processed = result.replace("\"", "");
                        String[] parts = processed.split("\\|");
                        showSnackbar(parts[1]);
                        reloadClasses();
                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.ProblemasAlIntentarReservarClaseColectiva, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the cancellation with its form pairs and reports the outcome. The schedule reloads in
     * every readable case, so the class's booked state is redrawn.
     */
    class CancelBookingTask extends AsyncTask<String, String, String> {
        ArrayList<NameValuePair> nameValuePairs;

        public CancelBookingTask(ArrayList<NameValuePair> pairs) {
            nameValuePairs = pairs;
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... uri) {
            // The same values go both in the URL query built by showReservationDialog and in the
            // POST body.
            return HttpClient2.post(uri[0], nameValuePairs);
        }

        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")) {
                    Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        String cleaned = result.replace("\"", "");
                        // After quotes are removed, "OK" or a first bar-separated part equal to OK
                        // means success. "KO" in either form means the server refused, and
                        // anything else is reported as not cancelled.
                        if (cleaned.equalsIgnoreCase("OK") || cleaned.split("\\|")[0].equalsIgnoreCase("OK")) {
                            showSnackbar(getString(R.string.reservaAnuladaCorrectamente));
                        } else if (cleaned.equalsIgnoreCase("KO") || cleaned.split("\\|")[0].equalsIgnoreCase("KO")) {
                            showSnackbar(getString(R.string.noAnularReservaCc));
                        } else {
                            showSnackbar(getString(R.string.noSeHaPodidoAnular));
                        }
                        reloadClasses();
                    } catch (Exception ex) {
                        Toast.makeText(ActividadesColectivasActivity.this, R.string.noSeHaPodidoAnular, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(ActividadesColectivasActivity.this, getString(R.string.SinConexionAlCentro), Toast.LENGTH_LONG).show();
            }
        }
    }
}
