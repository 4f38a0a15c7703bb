/*
 * Walks the court-booking flow for a logged-in member of centre 101. It starts at the dates grid,
 * then the free courts of a date, then the confirmation with its durations, articles and total.
 * Each payment option ends in the booking detail, a dialog or the card payment screen. open() logs
 * in and waits for ReservasCuadranteFragment, slot() taps a date and court two days ahead, pay()
 * confirms and picks an option, and member() reads the member's state from the stub to check
 * credit and bookings. Taps that reach the server are followed by Stub.await.
 */
package com.alralia.activity;

import static com.alralia.centercode.FirstRun.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alralia.adapters.FechasAdapter;
import com.alralia.adapters.HuecosAdapter;
import com.alralia.custom.LLayoutWrapContentManager;
import com.alralia.fragments.reservas.ConfirmarReservaFragment;
import com.alralia.fragments.reservas.ReservaDetalleFragment;
import com.alralia.fragments.reservas.ReservasCuadranteFragment;
import com.alralia.model.GatewayResponse;
import com.alralia.model.reservas.FechaCuadrante;
import com.alralia.model.reservas.ReservaDetallada;
import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReservasActivityTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/**
	 * Set by open(); a second open() replaces it, so it always drives the latest activity.
	 */
	ActivityController<ReservasActivity> controller;

	ReservasActivity open() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		controller = Robolectric.buildActivity(ReservasActivity.class).setup();
		ReservasActivity a = controller.get();
		// The dates fragment appears only later, so the test waits for it in reservas_container.
		Stub.await(() -> shown(a) instanceof ReservasCuadranteFragment);
		return a;
	}

	static Fragment shown(ReservasActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.reservas_container);
	}

	static View row(RecyclerView rv, int pos) {
		// Robolectric does not lay the list out by itself, so it is scrolled, measured at 480 by
		// 800 and laid out; otherwise findViewHolderForAdapterPosition returns null and the next
		// line throws.
		rv.scrollToPosition(pos);
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv.findViewHolderForAdapterPosition(pos).itemView;
	}

	/** Taps the date-time in 2 days at the hour, then the zone, as the screen lists them. */
	static ConfirmarReservaFragment slot(ReservasActivity a, int hour, String zona) throws Exception {
		Fragment f = shown(a);
		RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
		// The dates come from the fragment's arguments, in the order the adapter shows them.
		ArrayList<FechaCuadrante> fechas = f.getArguments().getParcelableArrayList("fechasListado");
		// LocalDate prints as ISO year-month-day, so hour 19 gives the date in two days followed
		// by T19:00:00.
		String fecha = LocalDate.now().plusDays(2) + String.format("T%02d:00:00", hour);
		int i = 0;
		while (!fechas.get(i).fecha.equals(fecha)) i++;
		// The search loop has no bound, so a date that is not listed ends in
		// IndexOutOfBoundsException; clicking the date swaps the list to that date's courts.
		row(rv, i).performClick();
		int z = 0;
		while (!fechas.get(i).huecos.get(z).zona.equals(zona)) z++;
		// z indexes the date's huecos and is used as the row position in the courts list, so the
		// two must be in the same order.
		row(rv, z).performClick();
		Stub.await(() -> shown(a) instanceof ConfirmarReservaFragment);
		// The fragment must also be resumed, so its spinner and views are ready when they are
		// read.
		Stub.await(() -> shown(a).isResumed());
		return (ConfirmarReservaFragment) shown(a);
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Confirms and picks the payment option whose label contains the word. */
	static void pay(ConfirmarReservaFragment f, String word) {
		f.getView().findViewById(R.id.button).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView l = d.getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i).toString().contains(word)) shadowOf(l).performItemClick(i);
	}

	/** "Lunes, 5 de Marzo" for the day in n days, in the device language. */
	static String day(int n) {
		LocalDate d = LocalDate.now().plusDays(n);
		String w = d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
		String m = d.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
		// Only the first letters of the weekday and the month are capitalised; with an English
		// default locale this gives "Monday, 5 de March".
		return w.substring(0, 1).toUpperCase() + w.substring(1) + ", " + d.getDayOfMonth() + " de "
				+ m.substring(0, 1).toUpperCase() + m.substring(1);
	}

	static JSONObject member() throws Exception {
		// The member record is read as JSON for its Credito and Pistas fields.
		return new JSONObject(Stub.control("/stub/member?id=5001"));
	}

	@Test
	public void menuOpensDatesThenSlotsAndSlotMakesPartialReservation() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		// Item 2 is Reservas in the menu's order.
		shadowOf((ListView) menu.findViewById(R.id.menuLV)).performItemClick(2);
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(ReservasActivity.class.getName(), i.getComponent().getClassName());
		ReservasActivity a = Robolectric.buildActivity(ReservasActivity.class, i).setup().get();
		Stub.await(() -> shown(a) instanceof ReservasCuadranteFragment);

		Fragment f = shown(a);
		RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
		assertEquals("P\u00e1del", text(f, R.id.actividad));
		assertTrue(rv.getAdapter() instanceof FechasAdapter);
		ArrayList<FechaCuadrante> fechas = f.getArguments().getParcelableArrayList("fechasListado");
		assertEquals(fechas.size(), rv.getAdapter().getItemCount());
		// Tomorrow at 10:00, as it appears among the listed dates.
		String fecha = LocalDate.now().plusDays(1) + "T10:00:00";
		int pos = 0;
		while (!fechas.get(pos).fecha.equals(fecha)) pos++;
		View r = row(rv, pos);
		assertEquals("10:00", ((TextView) r.findViewById(R.id.fechaHora)).getText().toString());
		r.performClick();

		// Luis holds Pista 1 tomorrow at 10:00: the slots of that date are the two other courts.
		assertTrue(rv.getAdapter() instanceof HuecosAdapter);
		// Once the date is clicked, the same list shows that date's two free courts.
		assertEquals(2, rv.getAdapter().getItemCount());
		View hueco = row(rv, 1);
		// Row 1 of the free courts is Pista 3.
		assertEquals("Pista 3", ((TextView) hueco.findViewById(R.id.huecoZona)).getText().toString());
		hueco.performClick();

		Stub.await(() -> shown(a) instanceof ConfirmarReservaFragment);
		ReservaDetallada rd = shown(a).getArguments().getParcelable("reservaDetallada");
		// The chosen slot carries zone 13, activity 220, the chosen time and four durations.
		assertEquals(13, rd.idZona);
		assertEquals(220, rd.idActividad);
		assertEquals(fecha, rd.fechaHora);
		assertEquals(4, rd.duraciones.size());
	}

	@Test
	public void confirmShowsSlotDurationsArticlesTotalAndPaymentOptions() throws Exception {
		ReservasActivity a = open();
		ConfirmarReservaFragment f = slot(a, 19, "Pista 1");
		assertEquals("Fecha: " + day(2), text(f, R.id.fecha));
		assertEquals("Hora: 19:00 - 20:00", text(f, R.id.hora));
		assertEquals("Zona: Pista 1", text(f, R.id.zona));
		assertEquals("P\u00e1del", text(f, R.id.actividad));
		Spinner sp = f.getView().findViewById(R.id.duracionesSp);
		// Three durations are offered at 19:00: index 0 is 60 minutes for 12, and index 2 is 120
		// minutes for 24.
		assertEquals(3, sp.getCount());
		assertEquals("60 min - 12.0 \u20ac", sp.getItemAtPosition(0));
		assertEquals("120 min - 24.0 \u20ac", sp.getItemAtPosition(2));

		// Luz (2 €) is mandatory from 19:00: counted, ticked and locked; palas (3 €) is optional.
		RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
		assertTrue(rv.getLayoutManager() instanceof LLayoutWrapContentManager);
		// 14.00 is 12 for the 60 minutes plus 2 for the mandatory light.
		assertEquals("14.00\u20ac", text(f, R.id.precioTotalTv));
		CheckBox luz = row(rv, 0).findViewById(R.id.articuloCheck);
		CheckBox palas = row(rv, 1).findViewById(R.id.articuloCheck);
		// The mandatory article is ticked and cannot be unticked.
		assertTrue(luz.isChecked() && !luz.isEnabled());
		palas.performClick();
		// Ticking palas adds 3, giving 17.00, and unticking it brings the total back to 14.00.
		assertEquals("17.00\u20ac", text(f, R.id.precioTotalTv));
		palas.performClick();
		assertEquals("14.00\u20ac", text(f, R.id.precioTotalTv));
		// The list is as high as its two rows.
		int h = row(rv, 0).getMeasuredHeight();
		// With an unspecified height, LLayoutWrapContentManager has to size the list to its rows:
		// twice one row's height for two rows.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(h > 0);
		assertEquals(2 * h, rv.getMeasuredHeight());

		sp.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hora: 19:00 - 20:30", text(f, R.id.hora));
		// Index 1 moves the end to 20:30 and the total to 20.00, which leaves 18 for the 90
		// minutes plus the 2 of light.
		assertEquals("20.00\u20ac", text(f, R.id.precioTotalTv));
		// Leaving the app and coming back keeps the chosen duration's details.
		controller.pause().stop().restart().start().resume();
		assertEquals("Hora: 19:00 - 20:30", text(f, R.id.hora));
		assertEquals("20.00\u20ac", text(f, R.id.precioTotalTv));

		f.getView().findViewById(R.id.button).performClick();
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Four options: card, credit showing the balance of 25.0, quota with 4 sessions, and
		// payment at the centre.
		assertEquals(4, l.getCount());
		assertEquals("Pagar con Tarjeta", l.getItemAtPosition(0));
		assertEquals("Pagar con credito 25.0\u20ac", l.getItemAtPosition(1));
		assertEquals("Pagar con cuota: 4 sesiones", l.getItemAtPosition(2));
		assertEquals("Pagar en el complejo", l.getItemAtPosition(3));
	}

	@Test
	public void creditBookingShowsTheBookedCourt() throws Exception {
		ReservasActivity a = open();
		pay(slot(a, 19, "Pista 2"), "credito");
		Stub.await(() -> shown(a) instanceof ReservaDetalleFragment);
		Fragment d = shown(a);
		assertEquals("Hora: 19:00 - 20:00", text(d, R.id.hora));
		assertEquals("Pista 2", text(d, R.id.zona));
		assertEquals("P\u00e1del", text(d, R.id.actividad));
		// The description names the court, the duration, the mandatory article and the 14.00
		// charged to credit.
		assertEquals("P\u00e1del en Pista 2, 60 min con Luz. Pagado con cr\u00e9dito: 14.00 \u20ac.", text(d, R.id.descripcion));
		assertEquals(day(2), text(d, R.id.fecha));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Reserva realizada correctamente", message(dialog));
		// Credit falls from 25 to 11 after the 14.00 charge.
		assertEquals(11.0, member().getDouble("Credito"), 0.001);
	}

	@Test
	public void aSpanishDeviceSendsTheTotalWithAPoint() throws Exception {
		Locale locale = Locale.getDefault();
		// Spanish formats decimals with a comma, yet the request must carry 14.00 with a point;
		// the previous locale is restored in finally so other tests keep it.
		Locale.setDefault(new Locale("es", "ES"));
		try {
			ReservasActivity a = open();
			pay(slot(a, 19, "Pista 2"), "credito");
			Stub.await(() -> shown(a) instanceof ReservaDetalleFragment);
			assertTrue(Stub.control("/stub/log").contains("&importeTotal=14.00&"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aDurationWithoutPriceIsPaidWithSessionsNotBookedFreeNorCrashing() throws Exception {
		ReservasActivity a = open();
		ReservaDetallada rd = slot(a, 10, "Pista 1").getArguments().getParcelable("reservaDetallada");
		// 60 min without a price, as a null Precio from the server leaves it: its label shows no price.
		rd.duraciones.get(1).precio = -1;
		// The changed ReservaDetallada is shown in a new confirmation; the wait checks for that
		// very object, so the old fragment is never the one read.
		a.mostrarFragment(ConfirmarReservaFragment.newInstance(rd), false);
		Stub.await(() -> shown(a).isResumed() && shown(a).getArguments().getParcelable("reservaDetallada") == rd);
		ConfirmarReservaFragment f = (ConfirmarReservaFragment) shown(a);
		Spinner sp = f.getView().findViewById(R.id.duracionesSp);
		sp.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60 min", sp.getSelectedItem());
		pay(f, "cuota");
		Stub.await(() -> shown(a) instanceof ReservaDetalleFragment);
		assertEquals("P\u00e1del en Pista 1, 60 min. Pagado con 1 sesiones de cuota.", text(shown(a), R.id.descripcion));
		// Paying with one session sends a total of 0.00.
		assertTrue(Stub.control("/stub/log").contains("&importeTotal=0.00&"));
	}

	@Test
	public void sessionPaymentRefusedWithArticlesAndWhenTheServerFindsTooFew() throws Exception {
		ReservasActivity a = open();
		// At 19:00 a mandatory article applies, so quota payment is refused with a toast and no
		// booking request reaches the stub.
		pay(slot(a, 19, "Pista 1"), "cuota");
		assertEquals(a.getString(R.string.NosePuedePagarArticulosObligatorios), ShadowToast.getTextOfLatestToast());
		assertFalse(Stub.control("/stub/log").contains("PostReservarPista"));

		// 90 min take 2 sessions: with 1 left the server refuses and the app says why.
		Stub.control("/stub/member?id=5001&quota=1");
		// Back returns from the confirmation to the dates, so slot can pick again.
		a.onBackPressed();
		ConfirmarReservaFragment f = slot(a, 10, "Pista 1");
		((Spinner) f.getView().findViewById(R.id.duracionesSp)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The previous dialog is kept, so the wait only ends on a new dialog that is showing.
		Dialog before = ShadowDialog.getLatestDialog();
		pay(f, "cuota");
		Stub.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("No tienes sesiones suficientes", message(d));
		// After the refusal the confirmation stays on screen.
		assertTrue(shown(a) instanceof ConfirmarReservaFragment);
	}

	@Test
	public void withoutQuotaSessionsTheBonoPaysAndIsCharged() throws Exception {
		Stub.control("/stub/member?id=5001&quota=0");
		ReservasActivity a = open();
		ConfirmarReservaFragment f = slot(a, 9, "Pista 2");
		((Spinner) f.getView().findViewById(R.id.duracionesSp)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// With no quota sessions, the option matched is the bono one with 3 sessions.
		pay(f, "bonos: 3 sesiones");
		Stub.await(() -> shown(a) instanceof ReservaDetalleFragment);
		assertEquals("P\u00e1del en Pista 2, 60 min. Pagado con 1 sesiones de bono.", text(shown(a), R.id.descripcion));
	}

	@Test
	public void zeroTotalBooksWithoutAskingThroughTpv() throws Exception {
		ReservasActivity a = open();
		ConfirmarReservaFragment f = slot(a, 10, "Pista 3");
		// Pista 3 at 10:00 costs nothing.
		assertEquals("0.00\u20ac", text(f, R.id.precioTotalTv));
		Dialog before = ShadowDialog.getLatestDialog();
		f.getView().findViewById(R.id.button).performClick();
		// A zero total shows no payment dialog, so the latest dialog is still the earlier one.
		assertTrue(ShadowDialog.getLatestDialog() == before);
		Stub.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		// The screen is started for a result with payment type 5 and a GatewayResponse whose
		// result code is 1.
		assertEquals(5, i.getIntExtra("tipoDePago", -1));
		assertEquals(1, ((GatewayResponse) i.getParcelableExtra("TPVOperacion")).getResultCode());
		// The free booking is already stored before any result comes back.
		assertTrue(member().getJSONArray("Pistas").toString().contains("30 min. Sin coste."));
	}

	@Test
	public void cardBookingContinuesInTpvActivity() throws Exception {
		Stub.control("/stub/paid?value=true");
		ReservasActivity a = open();
		ConfirmarReservaFragment f = slot(a, 11, "Pista 3");
		((Spinner) f.getView().findViewById(R.id.duracionesSp)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		pay(f, "Tarjeta");
		Stub.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TPVActivity.class.getName(), i.getComponent().getClassName());
		// Card payments use type 0, and the booking is already recorded at 12.00 before the
		// payment screen opens.
		assertEquals(0, i.getIntExtra("tipoDePago", -1));
		assertTrue(member().getJSONArray("Pistas").toString().contains("Pagado con tarjeta: 12.00"));
		TPVActivity t = Robolectric.buildActivity(TPVActivity.class, i).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The payment screen confirms the card payment in a dialog.
		assertEquals("El pago se ha realizado correctamente", message(d));
		// Back from the payment screen, the booking starts again from the dates.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Closing the dialog with its negative button ends TPVActivity; its result code is passed
		// back to the booking screen, which must return to the dates.
		shadowOf(a).receiveResult(i, shadowOf(t).getResultCode(), null);
		Stub.await(() -> shown(a) instanceof ReservasCuadranteFragment);
	}

	@Test
	public void aCardBookingTheServerRefusesSaysWhyWithoutThePaymentScreen() throws Exception {
		ReservasActivity a = open();
		ConfirmarReservaFragment f = slot(a, 11, "Pista 3");
		// Meanwhile another screen books the same court to pay at the centre.
		ReservasActivity b = open();
		ConfirmarReservaFragment other = slot(b, 11, "Pista 3");
		((Spinner) other.getView().findViewById(R.id.duracionesSp)).setSelection(1);
		((Spinner) f.getView().findViewById(R.id.duracionesSp)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		pay(other, "complejo");
		Stub.await(() -> shown(b) instanceof ReservaDetalleFragment);

		Dialog before = ShadowDialog.getLatestDialog();
		pay(f, "Tarjeta");
		// The server refuses a's card booking, so its reason appears in a new dialog.
		Stub.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("La pista ya no est\u00e1 libre para esa duraci\u00f3n", message(ShadowDialog.getLatestDialog()));
		// No payment screen is started for the refused booking.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void centreWithoutCourtsSaysThereAreNoSlots() throws Exception {
		// Centre 102 with another member has no courts.
		CentreSession.loggedIn(102, "marta@example.com", "marta123");
		ReservasActivity a = Robolectric.buildActivity(ReservasActivity.class).setup().get();
		// The toast comes after the data loads, so the test waits for it before comparing.
		Stub.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.reservas_sin_huecos), ShadowToast.getTextOfLatestToast());
	}
}
