/*
 * Drives the member's group-class schedule screen end to end against Stub. Each test logs a member
 * into a centre with CentreSession and opens ActividadesColectivasActivity from the menu. It waits
 * until the data is loaded and the progress bar is gone, then acts through the pager, dialogs,
 * filter lists and menu items. The static helpers are shared with
 * ActividadesColectivasActivityGeneralTest: open builds an activity from the intent the previous
 * screen started, find picks a class from the loaded days, and tap pages to its day and clicks its
 * row. The await helpers poll until a snackbar text or a reloaded schedule appears, and loads and
 * signed parameters are read back from Stub's request log.
 */
package com.alralia.activity;

import static com.alralia.activity.BonosActivityTest.dialog;
import static com.alralia.centercode.FirstRun.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.custom.ClassAdapter;
import com.alralia.gestores.RequestSigner;
import com.alralia.model.DatosCliente;
import com.alralia.model.ItemGroup;
import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The member's group-class schedule against the stand-in; its classes fall on weekdays relative to today. */
@RunWith(RobolectricTestRunner.class)
public class ActividadesColectivasActivityTest {
	/**
	 * Indexed by month value minus one to build the expected labels, so month 4 gives "Abril".
	 */
	static final String[] MONTHS = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
			"Septiembre", "Octubre", "Noviembre", "Diciembre"};

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/** The member's menu entry "Clases Colectivas", then the schedule it starts, loaded. */
	static ActividadesColectivasActivity openFromMenu() throws Exception {
		// Position 1 is the menu's group-class entry; the click only records the started intent,
		// which open then turns into a running activity.
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		((ListView) menu.findViewById(R.id.menuLV)).performItemClick(null, 1, 1);
		return open(shadowOf(menu).getNextStartedActivity(), ActividadesColectivasActivity.class);
	}

	static <T extends ActividadesColectivasActivity> T open(Intent next, Class<T> type) throws Exception {
		// Checking the target first makes a wrong navigation fail with both class names rather
		// than later on a missing view; the type bound lets the visitor subclass be opened by the
		// same code.
		assertEquals(type.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(type, next).setup().get();
		// setup() only starts the load, so both the loaded flag and the hidden progress bar are
		// waited for before any test reads days.
		Stub.await(() -> a.dataLoaded && a.progressBar.getVisibility() != View.VISIBLE);
		return a;
	}

	/** The days the pager shows now (filtered or not). */
	@SuppressWarnings("unchecked")
	static List<ItemGroup> shown(ActividadesColectivasActivity a) throws Exception {
		// ClassAdapter keeps the days it shows in a non-public field, and with a filter on these
		// differ from a.days, so reflection reads the list as the pager sees it.
		Field f = ClassAdapter.class.getDeclaredField("days");
		f.setAccessible(true);
		return (List<ItemGroup>) f.get(a.pager.getAdapter());
	}

	static LocalDate date(ItemGroup day) {
		// groupName holds the day as dd-MM-yyyy, e.g. "01-04-2027" parses to day 1 of month 4 of
		// that year.
		return LocalDate.parse(day.groupName, DateTimeFormatter.ofPattern("dd-MM-yyyy"));
	}

	static LocalDateTime start(DatosCliente c) {
		// The class's start is carried in apellidos as an ISO local date-time, which
		// LocalDateTime.parse reads as is.
		return LocalDateTime.parse(c.apellidos);
	}

	/** A class of that name: refused (with its reason), or booked by the person or open to book and still ahead. */
	static DatosCliente find(ActividadesColectivasActivity a, String name, boolean booked, boolean refused) {
		// Matches the name, activo (booked by the person) and a non-null email, which marks a
		// refused class and holds its reason. A class that is not refused must also still be
		// ahead: a booked one any time after now, an open one more than ten minutes after now. An
		// open class at 09:00 checked at 08:55 is therefore skipped. The first match in day order
		// wins.
		for (ItemGroup d : a.days)
			for (DatosCliente c : d.items)
				if (c.nombre.equals(name) && c.activo == booked && refused == (c.email != null)
						&& (refused || start(c).isAfter(LocalDateTime.now().plusMinutes(booked ? 0 : 10))))
					return c;
		// Naming the class makes a gap in the test data obvious instead of a later
		// NullPointerException.
		throw new AssertionError("no " + name + " class in the schedule");
	}

	static DatosCliente find(ActividadesColectivasActivity a, String name, boolean booked) {
		return find(a, name, booked, false);
	}

	/** Pages to the class's day and taps its row. */
	static void tap(ActividadesColectivasActivity a, DatosCliente c) throws Exception {
		// Indexes come from the days the pager shows, not a.days, because with a filter on the
		// same day can sit at another index.
		List<ItemGroup> days = shown(a);
		for (int i = 0; i < days.size(); i++)
			if (days.get(i).items.contains(c)) a.pager.setCurrentItem(i);
		// The condition is already true; the call is there so the page change settles before the
		// pager's children are searched.
		Stub.await(() -> true);
		for (int i = 0; i < a.pager.getChildCount(); i++) {
			// The pager's children include neighbouring pages and possibly other views, so only
			// ListViews are searched and the row is matched by identity with the class object.
			if (!(a.pager.getChildAt(i) instanceof ListView)) continue;
			ListView list = (ListView) a.pager.getChildAt(i);
			for (int j = 0; j < list.getAdapter().getCount(); j++)
				if (list.getAdapter().getItem(j) == c) {
					// A fresh row view from getView is clicked, so the activity's reaction must
					// come from what getView attaches to the row, not from the row already on
					// screen.
					list.getAdapter().getView(j, null, list).performClick();
					return;
				}
		}
		throw new AssertionError("class not on the page");
	}

	static String title() {
		// The title of the latest alert dialog, read from its alertTitle view.
		return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
	}

	static void confirm() {
		// Presses the latest dialog's positive button, accepting whatever that dialog asks.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String snackbar(View v) {
		// Walks the view tree depth first and collects every snackbar_text view's text, one per
		// line, so several snackbars on screen are all seen.
		String s = v.getId() == android.support.design.R.id.snackbar_text ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += snackbar(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static void awaitSnackbar(Activity a, String text) throws Exception {
		// The whole decor view is searched because the snackbar is not added under any view the
		// test holds.
		Stub.await(() -> snackbar(a.getWindow().getDecorView()).contains(text));
	}

	/** After a booking or cancelling the schedule is fetched again and shows the class so. */
	static void awaitBooked(ActividadesColectivasActivity a, int id, boolean booked) throws Exception {
		Stub.await(() -> {
			// A null days or a visible progress bar means the reload after booking or cancelling
			// has not finished, so the old schedule is not trusted.
			if (a.days == null || a.progressBar.getVisibility() == View.VISIBLE) return false;
			for (ItemGroup d : a.days)
				for (DatosCliente c : d.items)
					if (c.idUsuario == id) return c.activo == booked;
			// The class is not in the reloaded schedule yet, so the wait goes on.
			return false;
		});
	}

	static void pick(ActividadesColectivasActivity a, String entry) {
		ListView list = a.filterListView;
		// Asserting visibility catches a button that failed to open the picker.
		assertEquals(View.VISIBLE, list.getVisibility());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(list.getAdapter().getItem(i))) {
				// Entries are matched by equals on the adapter item, and the index is passed as
				// both position and id.
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(entry + " not in the picker");
	}

	/** How many classes the pager shows, checking all of them are named so (null: any). */
	static int count(ActividadesColectivasActivity a, String only) throws Exception {
		int n = 0;
		for (ItemGroup d : shown(a))
			for (DatosCliente c : d.items) {
				n++;
				// Every shown class must carry the expected name, so a filter that lets other
				// classes through fails here.
				if (only != null) assertEquals(only, c.nombre);
			}
		return n;
	}

	static int loads() {
		// Counts schedule requests in Stub's log: split with limit -1 keeps trailing empty pieces,
		// so a log naming the call twice splits into three and counts 2.
		return Stub.control("/stub/log").split("GetClasesColectivasParaReservar", -1).length - 1;
	}

	// ------------------------------------------------------------------ job 1: the schedule

	@Test
	public void scheduleShowsDaysOneAtATimeAndLoadsTheNextBlockPastTheLast() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		// Monday and Sunday of the current week frame the week label, while today is index 0 of
		// the loaded block.
		LocalDate today = LocalDate.now(), mon = today.with(DayOfWeek.MONDAY), sun = mon.plusDays(6);
		assertEquals(7, a.days.size());
		// Day is zero-padded and month comes from MONTHS, so day 5 of month 3 reads "05 Marzo"
		// followed by the year.
		assertEquals(String.format("%02d %s %d", today.getDayOfMonth(), MONTHS[today.getMonthValue() - 1], today.getYear()),
				a.dayLabel.getText().toString());
		assertEquals(String.format("%02d %s - %02d %s", mon.getDayOfMonth(), MONTHS[mon.getMonthValue() - 1],
				sun.getDayOfMonth(), MONTHS[sun.getMonthValue() - 1]), a.weekLabel.getText().toString());
		// a week whose Sunday's day and month numbers match (04-04) names each month once
		ItemGroup thursday = new ItemGroup();
		thursday.groupName = "01-04-2027";
		// updateWeekLabel takes its week from days.get(0); the Monday before this Thursday falls
		// in the previous month and its Sunday three days later, so both month names appear.
		ItemGroup first = a.days.set(0, thursday);
		a.updateWeekLabel();
		assertEquals("29 Marzo - 04 Abril", a.weekLabel.getText().toString());
		// The real first day is put back so the rest of the test works on the loaded schedule.
		a.days.set(0, first);
		// Going left from the first day stays at index 0.
		a.izquierda(null);
		assertEquals(0, a.pager.getCurrentItem());

		// Six steps right reach index 6, the last of the seven loaded days.
		for (int i = 1; i <= 6; i++) a.derecha(null);
		assertEquals(today.plusDays(6), date(a.days.get(a.pager.getCurrentItem())));
		// One step past the last day fetches the next block: the list grows from 7 to 14 and the
		// pager moves to index 7.
		a.derecha(null);
		Stub.await(() -> a.days.size() == 14 && a.pager.getCurrentItem() == 7);
		assertEquals(today.plusDays(7), date(a.days.get(a.dayIndex)));
		a.izquierda(null);
		assertEquals(6, a.pager.getCurrentItem());
	}

	@Test
	public void weekdayButtonsJumpWithinTheWeekLoadingDaysNotYetFetched() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		// ISO weeks start on Monday, so this is the current week's Sunday, zero to six days ahead.
		LocalDate sunday = LocalDate.now().with(DayOfWeek.SUNDAY);
		a.findViewById(R.id.domingo).performClick();
		assertEquals(sunday, date(a.days.get(a.dayIndex)));
		// imageView2 steps one day right; from Sunday that is the following Monday, which may need
		// loading, hence the wait.
		a.findViewById(R.id.imageView2).performClick();
		Stub.await(() -> date(a.days.get(a.dayIndex)).equals(sunday.plusDays(1)));
		// Saturday of the next week is six days after this Sunday, a day the button may have to
		// fetch before the pager can show it.
		a.findViewById(R.id.sabado).performClick();
		Stub.await(() -> a.dayIndex < a.days.size() && date(a.days.get(a.dayIndex)).equals(sunday.plusDays(6)));
		assertEquals(a.dayIndex, a.pager.getCurrentItem());
		// The chosen weekday button takes the primary colour and the others keep the secondary
		// one.
		assertEquals(AppSession.config.getPrimaryColor(), a.saturdayButton.getCurrentTextColor());
		assertEquals(AppSession.config.getSecondaryColor(), a.mondayButton.getCurrentTextColor());
	}

	@Test
	public void anEmptyScheduleSaysThereAreNoClasses() throws Exception {
		// This member's centre returns no classes.
		CentreSession.loggedIn(2024, "pablo@example.com", "pablo123");
		ActividadesColectivasActivity a = openFromMenu();
		assertEquals("No hay clases colectivas", ShadowToast.getTextOfLatestToast());
		assertEquals("No hay clases colectivas", a.dayLabel.getText().toString());
		// On an empty answer days stays null, and the day arrows and weekday buttons stop taking
		// clicks.
		assertNull(a.days);
		assertFalse(a.findViewById(R.id.imageView2).isClickable());
		assertFalse(a.findViewById(R.id.lunes).isClickable());
	}

	// ------------------------------------------------------------------ job 2: filters

	@Test
	public void filtersByGroupAndActivityClearAndSurviveTheRefresh() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		// Total before filtering, compared after clearing to show that every class is back.
		int all = count(a, null);
		// Filter mode 1: the full-screen filter first
		a.findViewById(R.id.agrupacionBT2).performClick();
		pick(a, "Ciclo");
		a.findViewById(R.id.buscarCC).performClick();
		assertEquals(View.INVISIBLE, a.fullScreenFilter.getVisibility());
		assertEquals("Ciclo", a.groupButton.getText().toString());
		assertTrue(count(a, "Spinning") > 0);

		// The menu's filter panel: the group's activities, and clearing both
		shadowOf(a).clickMenuItem(R.id.filtrar);
		assertEquals(View.VISIBLE, a.filterLayout.getVisibility());
		a.findViewById(R.id.actividadBT).performClick();
		// With this group chosen the activity list holds two entries: the clear entry and the
		// group's single activity.
		assertEquals(2, a.filterListView.getAdapter().getCount());
		// Clearing from the activity list drops the group filter as well, so the group button
		// shows its prompt again.
		pick(a, "Eliminar filtro");
		assertEquals(all, count(a, null));
		assertEquals("Seleccione agrupación", a.groupButton.getText().toString());

		shadowOf(a).clickMenuItem(R.id.filtrar);
		a.findViewById(R.id.actividadBT).performClick();
		// Without a group, entry 0 is the clear entry and entry 1 the first activity.
		assertEquals("Boxeo", a.filterListView.getAdapter().getItem(1));
		pick(a, "Yoga");
		int yoga = count(a, "Yoga");
		assertTrue(yoga > 0);

		// Refresh must fetch exactly once more and apply the Yoga filter to the new data.
		int loads = loads();
		shadowOf(a).clickMenuItem(R.id.refrescar);
		Stub.await(() -> a.days != null && a.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(loads + 1, loads());
		assertEquals(yoga, count(a, "Yoga"));
	}

	// ------------------------------------------------------------------ job 3: booking, seats

	@Test
	public void bookingAFreeClassConfirmsShowsTheAnswerAndReloadsOnItsWeekday() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		DatosCliente yoga = find(a, "Yoga", false);
		tap(a, yoga);
		// The confirm text starts with the name and the day of month, then holds the time and the
		// room.
		assertTrue(message(dialog()).startsWith("Yoga\n\nDía " + start(yoga).format(DateTimeFormatter.ofPattern("dd"))));
		assertTrue(message(dialog()).contains("a las 09:00\n\nSala 1"));
		confirm();
		awaitSnackbar(a, "Reserva realizada correctamente");
		awaitBooked(a, yoga.idUsuario, true);
		// The schedule reopens on the class's weekday when that is still ahead in this week
		int wd = start(yoga).getDayOfWeek().getValue(), today = LocalDate.now().getDayOfWeek().getValue();
		assertEquals(Math.max(0, wd - today), a.dayIndex);
	}

	@Test
	public void aClassWithSeatsOpensTheGridATakenSeatSaysSoAFreeOneIsBooked() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		// With the activity filter on, the seats are still asked of the member's centre.
		shadowOf(a).clickMenuItem(R.id.filtrar);
		a.findViewById(R.id.actividadBT).performClick();
		pick(a, "Spinning");
		DatosCliente spinning = find(a, "Spinning", false);
		tap(a, spinning);
		// A class with seats starts the seat grid for a result instead of showing the confirm
		// dialog.
		ShadowActivity.IntentForResult seatsIntent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ActividadesColectivasPlazasActivity.class.getName(), seatsIntent.intent.getComponent().getClassName());
		ActividadesColectivasPlazasActivity seats = Robolectric.buildActivity(ActividadesColectivasPlazasActivity.class, seatsIntent.intent).setup().get();
		// Waiting for position 5 to be laid out means all six seats can be clicked.
		Stub.await(() -> seats.recyclerView.getAdapter() != null && seats.recyclerView.findViewHolderForAdapterPosition(5) != null);
		assertEquals(6, seats.recyclerView.getAdapter().getItemCount());
		// Luis holds Bici 2
		seats.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		awaitSnackbar(seats, "La plaza ya está reservada");
		assertFalse(seats.isFinishing());
		// Position 3 is the fourth seat, with idPlaza 4; choosing a free seat finishes the grid
		// with result code 2.
		seats.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
		assertTrue(seats.isFinishing());
		assertEquals(2, shadowOf(seats).getResultCode());
		Intent chosen = shadowOf(seats).getResultIntent();
		assertEquals(4, chosen.getIntExtra("idPlaza", 0));

		// Robolectric does not pass results between activities, so the grid's result is delivered
		// by hand; the confirm text then ends with the seat name.
		shadowOf(a).receiveResult(seatsIntent.intent, 2, chosen);
		assertTrue(message(dialog()).endsWith("Bici 4"));
		confirm();
		awaitSnackbar(a, "Reserva realizada correctamente");
		awaitBooked(a, spinning.idUsuario, true);
		// The member's record in Stub must hold the booking with the class's start and seat 4.
		assertTrue(Stub.control("/stub/member?id=5001").contains("\"Nombre\":\"Spinning\",\"HoraInicio\":\"" + spinning.apellidos + "\",\"idPlaza\":4"));
	}

	@Test
	public void aRefusedClassOnlySaysWhyAndTheServersRefusalsAreShown() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		// Luis holds the only place of every Zumba
		DatosCliente zumba = find(a, "Zumba", false, true);
		tap(a, zumba);
		// The reason is shown as a snackbar and no confirm dialog opens.
		awaitSnackbar(a, zumba.email);
		assertNull(dialog());

		// From another device Ana cancels her Yoga, then books another: the schedule shown is stale
		String sign = "&idInstalacion=101&secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, a).hashIdWithSecret(101);
		DatosCliente held = find(a, "Yoga", true);
		// Cancelled behind the app's back, so the screen still shows the class as booked.
		HttpClient2.post(Stub.BASE + "/api/app/ActividadesColectivas/PostAnularClaseColectiva?idPersona=5001&idClaseColectiva=" + held.idUsuario + sign);
		tap(a, held);
		confirm();
		// The server's refusal is shown and the reload shows the class as free again.
		awaitSnackbar(a, "Esta reserva ya no se puede anular");
		awaitBooked(a, held.idUsuario, false);
		DatosCliente yoga = find(a, "Yoga", false);
		// The class is booked directly, so the app's own attempt afterwards meets a booking that
		// already exists.
		HttpClient2.put(Stub.BASE + "/api/app/ActividadesColectivas/PutIntentarReservarClaseColectiva?idPersona=5001&idPlaza=-1&idClaseColectiva=" + yoga.idUsuario + sign);
		tap(a, yoga);
		confirm();
		awaitSnackbar(a, "Ya tienes reservada esta clase");
		awaitBooked(a, yoga.idUsuario, true);
	}

	// ------------------------------------------------------------------ job 4: bono and credit

	@Test
	public void bookingWithABonoShowsItsSessionsAndTakesOne() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		DatosCliente pilates = find(a, "Pilates", false);
		tap(a, pilates);
		// The first confirm asks to book; after the bono is fetched a second dialog states its
		// sessions.
		confirm();
		Stub.await(() -> message(dialog()).startsWith("Dispones de 6 sesiones"));
		confirm();
		// Six sessions before the booking, so five remain after it.
		awaitSnackbar(a, "Reserva realizada con tu bono. Te quedan 5 sesiones");
		awaitBooked(a, pilates.idUsuario, true);
	}

	@Test
	public void bookingWithCreditFetchesPriceAndCreditAndCharges() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		DatosCliente boxeo = find(a, "Boxeo", false);
		tap(a, boxeo);
		confirm();
		// 25.00 of credit at 8.50 a class
		Stub.await(() -> message(dialog()).startsWith("Dispones de 2 sesiones disponibles"));
		confirm();
		awaitSnackbar(a, "Crédito restante: 16.50 €");
		awaitBooked(a, boxeo.idUsuario, true);
	}

	@Test
	public void tooLittleCreditOrNoBonoSessionsSaySoAndBookNothing() throws Exception {
		CentreSession.loggedIn(101, "luis@example.com", "luis123");
		ActividadesColectivasActivity a = openFromMenu();
		// Luis: 3.00 of credit, 10.00 a class for his client type
		tap(a, find(a, "Boxeo", false));
		confirm();
		awaitSnackbar(a, "No tienes saldo suficiente para reservar");
		// classPrice holds the price fetched for this member's client type, and 10.00 exceeds the
		// 3.00 of credit.
		assertEquals(10f, a.classPrice, 0f);
		// The latest dialog is still the confirmation, so no payment step followed.
		assertEquals("Confirmar reserva", title());
		// Luis has no Pilates bono
		tap(a, find(a, "Pilates", false));
		confirm();
		Stub.await(() -> "No tienes bonos disponibles, adquiere más".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refusal sent any booking request to the server.
		assertFalse(Stub.control("/stub/log").contains("PutIntentarReservar"));
	}

	// ------------------------------------------------------------------ job 5: cancelling

	@Test
	public void cancellingABookedClassFromItsDetails() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		ActividadesColectivasActivity a = openFromMenu();
		DatosCliente yoga = find(a, "Yoga", true);
		tap(a, yoga);
		// A booked class opens its details with a cancel button rather than a booking
		// confirmation.
		assertEquals("Detalles de la reserva", title());
		assertEquals("Anular reserva", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm();
		awaitSnackbar(a, "Reserva anulada correctamente");
		awaitBooked(a, yoga.idUsuario, false);
	}

	// ------------------------------------------------------------------ job 7: passport multi-centre

	@Test
	public void passportMultiCentreOpensFiltersByCentreAndBooksThere() throws Exception {
		Stub.control("/stub/centre?id=101&multi=true&centerFilter=true");
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		// Chains are loaded and all three awaited before the schedule opens, since the centre
		// picker lists regions and centres from them.
		AppSession.loadChains(true, RuntimeEnvironment.getApplication());
		Stub.await(() -> AppSession.chains != null && AppSession.chains.size() == 3);
		ActividadesColectivasActivity a = openFromMenu();
		// passport mode loads the schedule twice on open: both loads end before a centre is chosen
		Stub.await(() -> a.days.size() == 14 && a.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, a.centerButton2.getVisibility());
		// A group the next centre lacks stays chosen: its classes load, the activity picker only clears
		a.findViewById(R.id.agrupacionBT2).performClick();
		// Ciclo is chosen before switching centre; the new centre lacks that group, yet the group
		// stays applied and its load shows zero classes.
		pick(a, "Ciclo");
		a.centerButton2.performClick();
		// Regions, then that region's centres
		pick(a, "Sevilla");
		pick(a, "Sevilla, Club Sur");
		Stub.await(() -> a.days != null && a.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(0, count(a, null));
		a.findViewById(R.id.actividadBT2).performClick();
		// Under that group the new centre's activity picker holds only the clear entry.
		assertEquals(1, a.filterListView.getAdapter().getCount());
		pick(a, "Eliminar filtro");
		// centerId and the action bar title follow the chosen centre.
		assertEquals(102, a.centerId);
		assertEquals("Sevilla, Club Sur", a.getSupportActionBar().getTitle().toString());
		for (ItemGroup d : a.days)
			for (DatosCliente c : d.items) assertTrue(c.nombre.equals("Aquagym") || c.nombre.equals("Yoga"));

		// Booking there is signed for that centre, with the member's own as origin
		DatosCliente aquagym = find(a, "Aquagym", false);
		tap(a, aquagym);
		confirm();
		awaitSnackbar(a, "Reserva realizada correctamente");
		awaitBooked(a, aquagym.idUsuario, true);
		// The booking is signed for the chosen centre 102 and carries the member's own centre 101
		// as idinstalacionorigen.
		assertTrue(Stub.control("/stub/log").contains("&idInstalacion=102&secretKey="
				+ new RequestSigner(RequestSigner.SigningType.EspecificaCentro, a).hashIdWithSecret(102) + "&idinstalacionorigen=101"));
	}
}
