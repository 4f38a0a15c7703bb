/*
 * Covers the centre-code search of CenterCodeFragment through the FirstRun helpers: codes refused
 * for length, for being unknown, for an inactive centre and for a disabled service, the offer to
 * search by province after repeated misses, and a reply that arrives after the screen is gone. The
 * stub is reset before each test.
 */
package com.alralia.centercode;

import static com.alralia.centercode.FirstRun.backgroundDone;
import static com.alralia.centercode.FirstRun.launch;
import static com.alralia.centercode.FirstRun.launcher;
import static com.alralia.centercode.FirstRun.message;
import static com.alralia.centercode.FirstRun.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.testing.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CenterCodeFragmentTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/** Job 1: a short code, an unknown code three times, an inactive centre, a disabled service. */
	@Test
	public void refusesShortUnknownInactiveAndDisabledCodes() throws Exception {
		UnificadaActivity activity = launch();
		search(activity, "12");
		// A two-digit code is refused at once, so its toast is read without waiting.
		assertEquals("El código no es correcto", ShadowToast.getTextOfLatestToast());

		for (int miss = 1; miss <= 2; miss++) {
			search(activity, "999");
			// The short code's toast is the first, so miss 1 waits for two toasts and miss 2 for
			// three.
			int toasts = miss + 1;
			Stub.await(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals("El código no es válido", ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		search(activity, "999");
		Stub.await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("¿Deseas buscar el centro por provincia?", message(offer));
		// The third miss shows the province offer instead of a toast, so the count stays at 3.
		assertEquals(3, ShadowToast.shownToastCount());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent byProvince = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProvisportGenericaActivity.class.getName(), byProvince.getComponent().getClassName());
		// Accepting starts the generic activity with the cargarCentros action.
		assertEquals("cargarCentros", byProvince.getStringExtra("action"));

		search(activity, "104");
		Stub.await(() -> "No es posible acceder".equals(ShadowToast.getTextOfLatestToast()));
		search(activity, "105");
		Stub.await(() -> ShadowDialog.getLatestDialog() != offer);
		assertEquals("El servicio no se encuentra disponible, contacte con su centro.", message(ShadowDialog.getLatestDialog()));
		// None of the refused codes stored a centre or asked for its configuration.
		assertFalse(FirstRun.prefs().contains("IDInstalacion"));
		assertEquals(0, FirstRun.requests("GetConfiguracionInstalacionApp"));
	}

	/** The user leaves while the search runs: the reply that comes after finds no screen and is dropped. */
	@Test
	public void replyAfterLeavingTheScreenIsDropped() throws Exception {
		ActivityController<UnificadaActivity> entry = launcher(null);
		search(entry.get(), "101");
		// The activity is destroyed before the check request is answered; the test passes if
		// handling the late reply on the main looper throws nothing.
		entry.pause().stop().destroy();
		Stub.await(() -> FirstRun.requests("GetComprobarInstalacionApp") == 1);
		backgroundDone();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
