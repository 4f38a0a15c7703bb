/*
 * Follows the configuration step of the first-run flow: storing the centre after a valid code, the
 * error when the configuration's API host does not answer, and the answer codes a later start gets
 * for its stored version. Those codes open the start screen, save new settings, offer or force an
 * update, or send the user back to the code entry. FirstRun launches, restarts and searches,
 * counts the stub's requests by text and presses dialog buttons; the stub is reset before each
 * test.
 */
package com.alralia.centercode;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.alralia.centercode.FirstRun.backgroundDone;
import static com.alralia.centercode.FirstRun.dialogAfter;
import static com.alralia.centercode.FirstRun.firstRun;
import static com.alralia.centercode.FirstRun.launch;
import static com.alralia.centercode.FirstRun.launcher;
import static com.alralia.centercode.FirstRun.message;
import static com.alralia.centercode.FirstRun.next;
import static com.alralia.centercode.FirstRun.prefs;
import static com.alralia.centercode.FirstRun.press;
import static com.alralia.centercode.FirstRun.requests;
import static com.alralia.centercode.FirstRun.restart;
import static com.alralia.centercode.FirstRun.search;
import static com.alralia.centercode.FirstRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.testing.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadFragmentTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/** Job 2: a valid code stores the centre; 201 asks once more, then the download starts. */
	@Test
	public void validCodeStoresCentreAndAsksAgainBeforeDownload() throws Exception {
		UnificadaActivity activity = launch();
		search(activity, "101");
		// The valid code 101 moves on to the DownloadFragment, and by then the centre's id and
		// name are stored.
		next();
		assertTrue(shown(activity) instanceof DownloadFragment);
		assertEquals(101, prefs().getInt("IDInstalacion", 0));
		assertEquals("Centro Deportivo Norte", prefs().getString("NombreInstalacion", null));
		// Two configuration requests: the first answered 201, the second asked again before the
		// download.
		assertEquals(2, requests("GetConfiguracionInstalacionApp"));
	}

	/** 201's second request goes to the configuration's API host: where nothing answers, the error and the code entry. */
	@Test
	public void failedAnswerShowsErrorAndReturnsToCodeEntry() throws Exception {
		Stub.control("/stub/centre?id=101&apiUrl=127.0.0.1:9");
		UnificadaActivity activity = launch();
		search(activity, "101");
		// The wait ends once the code entry with tag codigo is back in the container.
		Stub.await(() -> shown(activity) instanceof CenterCodeFragment && shown(activity).getTag().equals("codigo"));
		assertEquals("Ha ocurrido un error", ShadowToast.getTextOfLatestToast());
		// The count stays at 1 because the stub never saw the second request.
		assertEquals(1, requests("GetConfiguracionInstalacionApp"));
	}

	/** Job 5: a second start with the centre stored and the version unchanged (200) opens the start screen, no download. */
	@Test
	public void secondStartWithSameVersionOpensStartScreen() throws Exception {
		firstRun("101");
		// The image count after the first run is the baseline; an unchanged count after the
		// restart means no download took place.
		int images = requests("GetImagenPersonalizada");
		UnificadaActivity again = restart();
		assertTrue(shown(again) instanceof ConfigDownloadFragment);
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());
		// The version check carries the stored version 5 and centre 101.
		assertEquals(1, requests("versionConfiguracion=5&idInstalacion=101"));
		assertEquals(images, requests("GetImagenPersonalizada"));
	}

	/** 199 (only settings changed): the new configuration is saved and the start screen opens without a download. */
	@Test
	public void settingsChangeSavesConfigurationWithoutDownload() throws Exception {
		firstRun("101");
		Stub.control("/stub/centre?id=101&touch=config");
		int images = requests("GetImagenPersonalizada");
		restart();
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());
		// Once touch=config changes the centre's settings, the saved version moves from 5 to 6.
		assertEquals("6", prefs().getString("VersionConfiguracion", null));
		assertEquals(images, requests("GetImagenPersonalizada"));
	}

	/** Job 5: 100 forces the update (cancel closes), 101 offers it (cancel goes on), 102 too (cancel downloads first). */
	@Test
	public void updateAnswersOfferTheNewVersion() throws Exception {
		firstRun("101");
		Stub.control("/stub/centre?id=101&updateCode=100");
		UnificadaActivity forced = restart();
		Dialog dialog = dialogAfter(null);
		assertEquals("Para continuar usando la aplicación, es NECESARIO actualizar", message(dialog));
		press(dialog, BUTTON_POSITIVE);
		// The positive button opens the app's store page through a market address.
		assertEquals("market://details?id=com.psapp_ifitness", shadowOf(forced).getNextStartedActivity().getDataString());
		press(dialog, BUTTON_NEGATIVE);
		// Cancelling a forced update closes the app.
		assertTrue(forced.isFinishing());

		Stub.control("/stub/centre?id=101&updateCode=101");
		restart();
		dialog = dialogAfter(dialog);
		assertEquals("Puedes descargar ahora la nueva version de la App", message(dialog));
		// Declining the optional update offered by 101 goes straight on to the start screen.
		press(dialog, BUTTON_NEGATIVE);
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());

		Stub.control("/stub/centre?id=101&updateCode=102");
		UnificadaActivity optional = restart();
		// Declining with 102 still runs the download before the start screen opens.
		press(dialogAfter(dialog), BUTTON_NEGATIVE);
		assertTrue(shown(optional) instanceof DownloadFragment);
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());
	}

	/** Job 5: 308 to another app offers it, 202 (one case with 403) says the centre is blocked; each leads back to the code entry. */
	@Test
	public void movedAndBlockedCentresLeadBackToCodeEntry() throws Exception {
		firstRun("101");
		String[] states = {"package=com.otra.app", "active=false"};
		String[] messages = {"Para seguir utilizando el servicio descarga la nueva App",
				"El acceso a este centro no está disponible actualmente, contácta con tu centro"};
		Dialog dialog = null;
		for (int i = 0; i < states.length; i++) {
			// Resetting the stub first keeps one round's state out of the next.
			Stub.control("/stub/reset");
			Stub.control("/stub/centre?id=101&" + states[i]);
			UnificadaActivity again = restart();
			dialog = dialogAfter(dialog);
			assertEquals(messages[i], message(dialog));
			// Either dialog's negative button returns to the code entry.
			press(dialog, BUTTON_NEGATIVE);
			assertTrue(shown(again) instanceof CenterCodeFragment);
		}
	}

	/** The screen turns while the configuration downloads: the old screen's reply is dropped and the new one goes on. */
	@Test
	public void turnedScreenDuringDownloadGoesOn() throws Exception {
		ActivityController<UnificadaActivity> entry = launcher(null);
		search(entry.get(), "101");
		// Waiting for at least one configuration request means the download is under way when the
		// screen turns.
		Stub.await(() -> FirstRun.requests("GetConfiguracionInstalacionApp") >= 1);
		backgroundDone();
		// The new activity still reaches the start screen and keeps centre 101, although the old
		// one never handles its reply.
		entry.recreate();
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(101, prefs().getInt("IDInstalacion", 0));
	}
}
