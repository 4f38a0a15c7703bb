/*
 * Drives TPVActivity under Robolectric through its payment paths: asking the server for the
 * payment of charge notes, posting a gateway form into its WebView, answering the gateway page's
 * JavaScript dialogs, and ending on bad replies, other result codes or the failure page. The
 * WebView is shadowed by BonosActivityTest.PostedWebView, which keeps the address and body of the
 * last post. The stub is reset before each test, so each test sets up its own member and note
 * state.
 */
package com.alralia.activity;

import static com.alralia.activity.BonosActivityTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.alralia.model.GatewayResponse;
import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BonosActivityTest.PostedWebView.class)
public class TPVActivityTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/** TPVActivity asking for the payment data of the member's charge notes itself (pagoViene 0). */
	static TPVActivity requestPayment(String notes) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TPVActivity.class);
		i.putExtra("tipoDePago", 0);
		i.putExtra("pagoViene", 0);
		i.putExtra("IdsNotasDeCargo", notes);
		TPVActivity t = Robolectric.buildActivity(TPVActivity.class, i).setup().get();
		// The helper only returns once the progress bar is no longer visible, the point at which
		// the payment request has been answered.
		Stub.await(() -> t.progressBar.getVisibility() != View.VISIBLE);
		return t;
	}

	@Test
	public void requestsThePaymentDataItselfAndShowsTheOutcome() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		Stub.control("/stub/paid?value=true");
		requestPayment("9001");
		// The expected text puts the dialog's title and message between bars, the form in which
		// dialogText returns them.
		assertTrue(dialogText(), dialogText().contains("Pago realizado|El pago se ha realizado correctamente|"));
		// The regex allows no closing brace between note 9001 and "Pagada":true, so the paid flag
		// must sit in the same note object of member 5001, not in a later one.
		assertTrue(Stub.control("/stub/member?id=5001").matches(".*9001[^}]*\"Pagada\":true.*"));
	}

	@Test
	public void redsysModePostsTheRequestedFormToTheGateway() throws Exception {
		CentreSession.loggedIn(2024, "pablo@example.com", "pablo123");
		TPVActivity t = requestPayment("9003");
		BonosActivityTest.PostedWebView web = Shadow.extract(t.webView);
		// Member 2024's note goes to the gateway instead: the address is checked, and the body
		// must carry the signature, merchant parameters and signature version fields in that
		// order.
		assertEquals("https://sis.redsys.es/sis/realizarPago", web.url);
		assertTrue(web.data, web.data.matches("DS_SIGNATURE=.+&DS_MERCHANTPARAMETERS=.+&DS_SIGNATUREVERSION=HMAC_SHA256_V1"));
	}

	@Test
	public void aGatewayPagePromptIsCancelledAndLeavingItIsConfirmed() throws Exception {
		CentreSession.loggedIn(2024, "pablo@example.com", "pablo123");
		TPVActivity t = requestPayment("9003");
		WebChromeClient chrome = ((BonosActivityTest.PostedWebView) Shadow.extract(t.webView)).getWebChromeClient();
		// Robolectric's JsResult records a cancel; a confirm sets its result.
		JsPromptResult prompt = ShadowJsPromptResult.newInstance();
		JsResult leave = new JsResult(r -> {});
		// Both handlers must return true, meaning the activity took the dialog over; the prompt
		// ends cancelled and the leave confirmed.
		assertTrue(chrome.onJsPrompt(t.webView, Stub.BASE, "C\u00f3digo", "", prompt));
		assertTrue(chrome.onJsBeforeUnload(t.webView, Stub.BASE, "\u00bfSalir?", leave));
		assertTrue(((ShadowJsResult) Shadow.extract(prompt)).wasCancelled());
		assertTrue(leave.getResult());
	}

	@Test
	public void noAnswerAndNullAnswerShowTheirMessages() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		// Note 9999 gets a reply the activity cannot use; further down, the API address is moved
		// where nothing answers, which gives the no-connection message.
		requestPayment("9999");
		assertEquals("Problema con la respuesta del servidor", ShadowToast.getTextOfLatestToast());

		AppSession.config.setApiUrl("localhost:9");
		requestPayment("9001");
		assertEquals("Sin conexi\u00f3n con el centro", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherResultCodesAndTheKoPageEndWithoutResultOk() throws Exception {
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TPVActivity.class);
		i.putExtra("tipoDePago", 0);
		// With pagoViene 1 the gateway's answer comes in through the intent rather than a request;
		// result code 7 ends in the generic payment-platform error dialog.
		i.putExtra("pagoViene", 1);
		i.putExtra("TPVOperacion", new GatewayResponse("{\"CodigoResultado\":7}"));
		Robolectric.buildActivity(TPVActivity.class, i).setup();
		assertTrue(dialogText(), dialogText().contains("Error|Algo ha fallado con la plataforma de pagos, contacta con tu centro|"));

		// Reusing the intent replaces the TPVOperacion extra; code 0 with a Url and DatosPost
		// makes the activity load the gateway page in its WebView.
		i.putExtra("TPVOperacion", new GatewayResponse("{\"CodigoResultado\":0,\"Url\":\"" + Stub.BASE
				+ "/tpv/pasarela\",\"DatosPost\":\"op=1\"}"));
		TPVActivity t = Robolectric.buildActivity(TPVActivity.class, i).setup().get();
		BonosActivityTest.PostedWebView web = Shadow.extract(t.webView);
		// A finished page whose address is the URL_KO page counts as a failed payment: a toast,
		// the activity finishing and no RESULT_OK for the caller.
		web.getWebViewClient().onPageFinished(t.webView, Stub.BASE + "/Movil/URL_KO.aspx?op=1");
		assertEquals("El pago no se ha realizado", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
	}
}
