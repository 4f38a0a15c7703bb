/*
 * Covers fingerprint login on FullLoginActivity for a remembered member of centre 101, with
 * Robolectric's ShadowFingerprintManager as the sensor. It checks the first-time consent dialog
 * and what each answer stores and opens, and a recognised finger logging in. It also checks a
 * failed finger with the way back to the password form, and the fall-backs when no keystore
 * provider or no enrolled finger exists. The consent flags in AppPrefs decide which fragment and
 * dialog the login screen shows. setUp registers AndroidKeyStoreProvider and tearDown removes it
 * by name, so every test starts with the same provider list.
 */
package com.alralia.fingerprint;

import static com.alralia.testing.CentreSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.session.AppSession;
import com.alralia.testing.AndroidKeyStoreProvider;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintFragmentTest {
	Context ctx;
	SharedPreferences prefs;
	ShadowFingerprintManager sensor;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		// tearDown and withoutAKeystoreTheStartScreenOpens remove this provider under the name
		// AndroidKeyStore.
		Security.addProvider(new AndroidKeyStoreProvider());
		ctx = CentreSession.stored(101);
		prefs = ctx.getSharedPreferences("AppPrefs", 0);
		// One enrolled finger, so fingerprint login is available unless a test changes the count.
		sensor = CentreSession.fingerprintDevice(1);
	}

	@After
	public void tearDown() {
		Security.removeProvider("AndroidKeyStore");
	}

	/** The remembered member as the launcher's automatic login leaves it, and the login screen it opens. */
	FullLoginActivity rememberedLogin() {
		// Stores ana as remembered with automatic login on and logs her in. The login screen built
		// afterwards reads these preferences.
		CentreSession.loggedIn(ctx, "ana@example.com", "ana123", true);
		return Robolectric.buildActivity(FullLoginActivity.class).setup().get();
	}

	void consented() {
		// Marks consent as given and the first time as over, so the login screen goes straight to
		// the scan without asking. commit writes the values synchronously, before the activity
		// reads them.
		prefs.edit().putBoolean("consentimientoUsarHuella", true).putBoolean("primeraVezHuella", false).commit();
	}

	Fragment shown(FullLoginActivity login) {
		return login.getSupportFragmentManager().findFragmentById(R.id.logincontainer);
	}

	@Test
	public void consentSiThenRecognisedFingerLogsInAndOpensMenu() throws Exception {
		FullLoginActivity login = rememberedLogin();
		assertTrue(shown(login) instanceof FingerprintFragment);
		// The consent dialog is the latest one because rememberedLogin has just built the screen
		// that shows it.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the button's posted handler; only then are the answers stored and the restart sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("consentimientoUsarHuella", false));
		assertFalse(prefs.getBoolean("primeraVezHuella", true));
		assertTrue(login.isFinishing());
		Intent again = nextStarted();
		assertEquals(FullLoginActivity.class.getName(), again.getComponent().getClassName());

		// Clearing the logged-in user makes the second screen's login depend on the finger, so
		// user 5001 below comes from the scan.
		AppSession.loggedUser = null;
		FullLoginActivity scan = Robolectric.buildActivity(FullLoginActivity.class, again).setup().get();
		assertTrue(shown(scan) instanceof FingerprintFragment);
		sensor.authenticationSucceeds();
		Intent menu = nextStarted();
		assertEquals(MenuCenterActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(5001, AppSession.loggedUser.getId());
	}

	@Test
	public void consentNoStoresTheAnswerAndOpensTheMenu() throws Exception {
		FullLoginActivity login = rememberedLogin();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("consentimientoUsarHuella", true));
		assertFalse(prefs.getBoolean("primeraVezHuella", true));
		Intent menu = nextStarted();
		assertEquals(MenuCenterActivity.class.getName(), menu.getComponent().getClassName());
		// Masking with the flag checks that CLEAR_TASK is set, whatever other flags come with it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Answered: the next login screen shows the password form, which logs in by itself.
		AppSession.loggedUser = null;
		// Built without an intent, this is a fresh login screen, which reads the stored refusal
		// and shows the password form.
		assertTrue(shown(Robolectric.buildActivity(FullLoginActivity.class).setup().get()) instanceof CredentialsFragment);
		assertEquals(MenuCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void failedFingerShowsErrorAndVolverReturnsToPasswordForm() throws Exception {
		consented();
		FullLoginActivity scan = rememberedLogin();
		View error = scan.findViewById(R.id.mensaje_error);
		assertEquals(View.INVISIBLE, error.getVisibility());
		sensor.authenticationFails();
		// The failure reaches the fragment synchronously, so no looper run is needed before the
		// check.
		assertEquals(View.VISIBLE, error.getVisibility());

		scan.findViewById(R.id.volver_credenciales).performClick();
		// The swap back to the password form is posted, hence the idle before checking the
		// fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(scan) instanceof CredentialsFragment);
		assertEquals("", ((EditText) scan.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void withoutAKeystoreTheStartScreenOpens() throws Exception {
		// With the provider gone before the screen is built, tearDown's later removal finds
		// nothing and does nothing.
		Security.removeProvider("AndroidKeyStore");
		consented();
		FullLoginActivity scan = rememberedLogin();
		assertTrue(scan.isFinishing());
		assertEquals(ProvisportGenericaActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void noEnrolledFingerLeavesThePasswordForm() throws Exception {
		consented();
		// With no finger enrolled, the password form stays even though consent is stored.
		sensor.setDefaultFingerprints(0);
		assertTrue(shown(rememberedLogin()) instanceof CredentialsFragment);
	}
}
