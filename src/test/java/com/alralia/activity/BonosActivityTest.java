/*
 * Exercises the member's bono screen against Stub: listing the bonos in force, the purchase panel,
 * paying with credit, free bonos and card payment through TPVActivity. Rows are rendered by
 * binding a fresh view holder, and visible text views are flattened into a pipe-separated string,
 * so assertions compare whole rows. A card payment runs in three steps: BonosActivity starts
 * TPVActivity for a result, the test builds TPVActivity from that intent, and back feeds its
 * result code to BonosActivity, which reloads the list. PostedWebView replaces Robolectric's
 * WebView shadow so the gateway address and form body the app posts can be checked.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BonosActivityTest.PostedWebView.class)
public class BonosActivityTest {

	/** Robolectric's WebView neither loads nor records a post: this keeps what the app posted. */
	@Implements(WebView.class)
	public static class PostedWebView extends ShadowWebView {
		/**
		 * The last address and body posted; both stay null until postUrl runs.
		 */
		public String url, data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			// The body is kept as text so the form fields can be matched.
			this.data = new String(postData);
		}
	}

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	static BonosActivity open() throws Exception {
		BonosActivity a = Robolectric.buildActivity(BonosActivity.class).setup().get();
		// Waits only on the progress bar, so tests that need the list wait on its adapter
		// themselves.
		Stub.await(() -> a.progressBar.getVisibility() != View.VISIBLE);
		return a;
	}

	static String text(View v) {
		// A visible TextView ends the walk at that view and adds its text plus '|', buttons
		// included; hidden views add nothing. A row with name and sessions reads "Bono Pilates
		// 10|6/10 sesiones|".
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s += text(((ViewGroup) v).getChildAt(i));
			}
		}
		return s;
	}

	/** Row i of a list, bound by its adapter. */
	static View row(RecyclerView list, int i) {
		RecyclerView.Adapter adapter = list.getAdapter();
		// A fresh holder is bound instead of reading the list's children, so rows the list has not
		// laid out can still be read and clicked.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
		adapter.bindViewHolder(holder, i);
		return holder.itemView;
	}

	static String rows(RecyclerView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			s += text(row(list, i)) + "\n";
		}
		return s;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		return text(dialog().getWindow().getDecorView());
	}

	/** Opens the purchase panel and chooses bono i of those for sale. */
	static void choose(BonosActivity a, int i) throws Exception {
		a.comprarButton.performClick();
		// The panel shows once the list of bonos for sale has loaded.
		Stub.await(() -> a.anadirDialog.isShown());
		row(a.comprarList, i).performClick();
	}

	/** Picks the payment method whose label holds the word, and waits for the server's answer. */
	static void pay(BonosActivity a, String word) throws Exception {
		// Kept so the wait below can tell when the methods dialog has been replaced by the answer.
		Dialog methods = dialog();
		ListView list = dialog().getListView();
		int i = 0;
		// Scans the method labels for the word; the loop has no bound, so the word must be in one
		// of them.
		while (!list.getAdapter().getItem(i).toString().contains(word)) {
			i++;
		}
		list.performItemClick(null, i, i);
		// Done when the payment progress bar is hidden and either a new dialog replaced the
		// methods one or a payment activity was started.
		Stub.await(() -> a.progressBarPago.getVisibility() != View.VISIBLE && (dialog() != methods
				|| shadowOf(a).peekNextStartedActivityForResult() != null));
	}

	/** Runs TPVActivity with the intent BonosActivity started it with. */
	static TPVActivity tpv(BonosActivity a) {
		// getNextStartedActivityForResult consumes the intent, so each payment is read once.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TPVActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(TPVActivity.class, i).setup().get();
	}

	/** TPVActivity's result goes back to BonosActivity, which reloads the member's bonos. */
	static void back(BonosActivity a, TPVActivity t, int count) throws Exception {
		// Runs the main looper so TPVActivity's pending work has run before its finishing state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		// The result code goes back with no data intent; count is the number of bonos expected
		// after the reload.
		shadowOf(a).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), null);
		Stub.await(() -> a.bonosList.getAdapter() != null && a.bonosList.getAdapter().getItemCount() == count);
	}

	@Test
	public void listsMembersBonosInForceFromMenu() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		((ListView) menu.findViewById(R.id.menuLV)).performItemClick(null, 3, 3);
		Intent i = shadowOf(menu).getNextStartedActivity();
		BonosActivity a = Robolectric.buildActivity(BonosActivity.class, i).setup().get();
		Stub.await(() -> a.bonosList.getAdapter() != null);

		String rows = rows(a.bonosList);
		// One row per line as name|used/total sesiones|Caduca:, and the Spinning bono is not among
		// those in force.
		assertTrue(rows, rows.startsWith("Bono Pilates 10|6/10 sesiones|Caduca: "));
		assertTrue(rows, rows.contains("\nBono P\u00e1del 4|3/4 sesiones|Caduca: "));
		assertFalse(rows, rows.contains("Spinning"));
		assertTrue(a.bonosList.isShown());
		assertFalse(a.noBonosTV.isShown());
	}

	@Test
	public void saysSoWhenNoBonoIsInForce() throws Exception {
		CentreSession.loggedIn(103, "rosa@example.com", "rosa123");
		BonosActivity a = open();
		assertTrue(a.noBonosTV.isShown());
		assertFalse(a.bonosList.isShown());
	}

	@Test
	public void buysWithCreditAndReloadsTheList() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		choose(a, 1);
		String sale = rows(a.comprarList);
		assertTrue(sale, sale.startsWith("Bono Pilates 10|") && sale.contains("|10 sesiones - v\u00e1lido 60 d\u00edas|45"));
		// Four bonos are for sale, and this one offers two payment methods.
		assertEquals(4, a.comprarList.getAdapter().getItemCount());
		assertEquals(2, dialog().getListView().getAdapter().getCount());
		// The panel has no button of its own: a bono of its list is what is bought.
		for (int i = 0; i < a.anadirDialog.getChildCount(); i++)
			assertFalse(a.anadirDialog.getChildAt(i) instanceof Button);
		pay(a, "credito");

		// Paying with credit shows the result dialog; closing it reloads the list from two bonos
		// to three.
		assertTrue(dialogText(), dialogText().contains("Bono comprado correctamente|Has comprado Bono Spinning 5. Cr\u00e9dito restante: 5"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Stub.await(() -> a.bonosList.getAdapter().getItemCount() == 3);
		assertTrue(rows(a.bonosList).contains("Bono Spinning 5|5/5 sesiones"));
		assertFalse(a.anadirDialog.isShown());
	}

	@Test
	public void offersCreditOnlyWhenItCoversThePriceAndShowsARefusal() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		choose(a, 0);
		ListView methods = dialog().getListView();
		// Bono 0 costs more than the member's credit, so card is the only method offered.
		assertEquals(1, methods.getAdapter().getCount());
		assertEquals("Pagar con Tarjeta", methods.getAdapter().getItem(0));
		dialog().dismiss();

		// The panel keeps the credit it was loaded with; the server knows the member spent it.
		Stub.control("/stub/member?id=5001&credit=5");
		// Bono 1 still offers credit from the panel's stale balance, the server refuses, and the
		// list stays at two.
		row(a.comprarList, 1).performClick();
		pay(a, "credito");
		assertTrue(dialogText(), dialogText().contains("No se ha podido comprar el bono|No tienes cr\u00e9dito suficiente"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Stub.await(() -> a.progressBar.getVisibility() != View.VISIBLE);
		assertEquals(2, a.bonosList.getAdapter().getItemCount());
	}

	@Test
	public void panelMessagesWhenBuyingIsNotAllowedOrNothingIsForSale() throws Exception {
		CentreSession.loggedIn(103, "rosa@example.com", "rosa123");
		BonosActivity a = open();
		a.comprarButton.performClick();
		// comprarCargado is waited on instead of the panel, which never opens here.
		Stub.await(() -> a.comprarCargado);
		assertEquals("No hay bonos disponibles para comprar", ShadowToast.getTextOfLatestToast());
		assertFalse(a.anadirDialog.isShown());

		// The session is cleared so a second member at another centre can log in within the same
		// test.
		Stub.clearSession();
		CentreSession.loggedIn(102, "marta@example.com", "marta123");
		BonosActivity b = open();
		b.comprarButton.performClick();
		Stub.await(() -> b.comprarCargado);
		assertEquals("No hay bonos a la venta en este momento", ShadowToast.getTextOfLatestToast());
		// A second press after an empty sale list gives the general message without opening the
		// panel.
		b.comprarButton.performClick();
		assertEquals("No hay bonos disponibles para comprar", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBuyListThatFailedToLoadIsAskedForAgain() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		String api = AppSession.config.getApiUrl();
		// An address the app cannot reach makes the sale list fail; after the address is restored,
		// the next press fetches it again.
		AppSession.config.setApiUrl("localhost:9");
		a.comprarButton.performClick();
		Stub.await(() -> "Sin conexi\u00f3n con el centro".equals(ShadowToast.getTextOfLatestToast()));
		AppSession.config.setApiUrl(api);
		a.comprarButton.performClick();
		Stub.await(() -> a.anadirDialog.isShown());
	}

	@Test
	public void freeBonoAsksForConfirmationAndIsBought() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		// Bono 2 is free: confirming starts TPVActivity with paymentType 5 and no method dialog.
		choose(a, 2);
		assertTrue(dialogText().contains("Confirma la compra"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stub.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);

		TPVActivity t = tpv(a);
		assertEquals(5, t.paymentType);
		assertTrue(dialogText(), dialogText().contains("Pago realizado|"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		back(a, t, 3);
		assertTrue(rows(a.bonosList).contains("Bono Bienvenida|1/1 sesiones"));
	}

	@Test
	public void cardPaymentIsRefusedUnpaidAndDoneOncePaid() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		choose(a, 0);
		// Until Stub marks the payment as paid, the card result is a refusal and the list stays at
		// two.
		pay(a, "Tarjeta");
		TPVActivity t = tpv(a);
		assertTrue(dialogText(), dialogText().contains("Pago err\u00f3neo|No se ha podido realizar el pago|"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		back(a, t, 2);
		assertFalse(a.anadirDialog.isShown());

		Stub.control("/stub/paid?value=true");
		choose(a, 0);
		pay(a, "Tarjeta");
		TPVActivity paid = tpv(a);
		assertTrue(dialogText(), dialogText().contains("Pago realizado|El pago se ha realizado correctamente|"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		back(a, paid, 3);
		assertTrue(rows(a.bonosList).contains("Bono Pilates 10|10/10 sesiones"));
	}

	@Test
	public void gatewayPageEndingOnOkAddressReturnsResultOk() throws Exception {
		// With gatewayWeb set for the centre, TPVActivity posts a form to Stub's gateway page in
		// its WebView.
		Stub.control("/stub/centre?id=101&gatewayWeb=true");
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		BonosActivity a = open();
		choose(a, 3);
		pay(a, "Tarjeta");
		TPVActivity t = tpv(a);
		PostedWebView web = Shadow.extract(t.webView);
		assertEquals(Stub.BASE + "/tpv/pasarela", web.url);
		assertTrue(web.data.startsWith("op="));

		// The member pays on the gateway's page, which then sends the WebView to the OK address.
		Stub.control("/stub/paid?value=true");
		// Fetches the gateway page as the WebView would, so the payment is recorded before the OK
		// address is reported.
		HttpClient2.get(web.url + "?" + web.data);
		// Reporting the OK address as finished is what makes TPVActivity set RESULT_OK and show
		// the success toast.
		web.getWebViewClient().onPageFinished(t.webView, Stub.BASE + "/Movil/URL_OK.aspx?" + web.data);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		assertEquals("Pago realizado con \u00e9xito", ShadowToast.getTextOfLatestToast());
		back(a, t, 3);
		assertFalse(a.anadirDialog.isShown());
	}

	@Test
	public void redsysModePostsTheFormToTheGateway() throws Exception {
		// This centre's card payment posts to the external gateway's address, with signature,
		// merchant parameters and signature version in that order.
		CentreSession.loggedIn(2024, "pablo@example.com", "pablo123");
		BonosActivity a = open();
		choose(a, 0);
		pay(a, "Tarjeta");
		TPVActivity t = tpv(a);
		PostedWebView web = Shadow.extract(t.webView);
		assertEquals("https://sis.redsys.es/sis/realizarPago", web.url);
		assertTrue(web.data, web.data.matches("DS_SIGNATURE=.+&DS_MERCHANTPARAMETERS=.+&DS_SIGNATUREVERSION=HMAC_SHA256_V1"));
	}
}
