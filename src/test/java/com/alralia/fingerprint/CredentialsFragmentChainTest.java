/*
 * Checks the chain's centre lists on FullLoginActivity. Forgot-password and register each show the
 * regions and then that region's centres in one ListView. A chosen centre opens WebViewActivity at
 * that centre's address, and a closed centre shows a warning that leads back to login. Logging in
 * as a member of another centre reloads UnificadaActivity with that person. setUp stores centre
 * 101, loads the chain's centres into AppSession and waits for them before building the login
 * screen, because the lists are filled from AppSession.chains.
 */
package com.alralia.fingerprint;

import static com.alralia.testing.CentreSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CredentialsFragmentChainTest {
	Context ctx;
	FullLoginActivity login;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		// Sets centre 101's passport flag on the stub server before stored(101) downloads that
		// centre's configuration.
		Stub.control("/stub/centre?id=101&passport=true");
		ctx = CentreSession.stored(101);
		AppSession.loadChains(true, ctx);
		// Waits until the chains have arrived, so the lists built from them are complete when the
		// login screen opens.
		Stub.await(() -> AppSession.chains != null);
		login = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
	}

	/** The rows under the list's header. */
	List<Object> rows(ListView list) {
		List<Object> l = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Position 0 is the list's header, so copying starts at 1. The same offset applies to
		// performItemClick below, where position 1 is the first row.
		for (int i = 1; i < a.getCount(); i++) l.add(a.getItem(i));
		return l;
	}

	@Test
	public void forgotPasswordListsRegionsThenCentresThenOpensChosenCentresAddress() throws Exception {
		login.findViewById(R.id.linkRecordarPass).performClick();
		ListView list = login.findViewById(R.id.centrosLV);
		assertEquals(Arrays.asList("Madrid", "Sevilla"), rows(list));
		// Position 1 is the first region, Madrid, after which the list shows Madrid's centres
		// sorted by name.
		list.performItemClick(null, 1, 0);
		assertEquals(Arrays.asList("Madrid, Centro Cerrado", "Madrid, Centro Deportivo Norte"), rows(list));
		// Position 2 is Centro Deportivo Norte, centre 101, which is why the address ends in
		// idInstalacion=101.
		list.performItemClick(null, 2, 0);

		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://localhost:8443/centro.portal.example/?recordarcontrasenia=1&idInstalacion=101", web.getStringExtra("ir"));
		assertEquals(2, web.getIntExtra("tipoRedireccion", 0));
		assertTrue(web.getBooleanExtra("quitarMenu", false));
	}

	@Test
	public void registerOpensCentresAddressAndClosedCentreWarnsAndGoesBackToLogin() throws Exception {
		login.findViewById(R.id.linkDarAlta).performClick();
		ListView list = login.findViewById(R.id.centrosLV);
		// Position 2 picks Sevilla, then position 1 picks its only centre, Club Sur, id 102.
		list.performItemClick(null, 2, 0);
		list.performItemClick(null, 1, 0);
		Intent web = nextStarted();
		assertEquals("https://localhost:8443/centro.portal.example/alta?idInstalacion=102", web.getStringExtra("ir"));

		// The ListView found earlier is reused. This pass picks Madrid and then Centro Cerrado, id
		// 104, which shows a warning instead of opening an address.
		login.findViewById(R.id.linkDarAlta).performClick();
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 1, 0);
		// The warning arrives through the main looper, so the test polls for it instead of reading
		// it at once.
		Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("Este club todav\u00eda no tiene disponible"));
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(FullLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loginOfAnotherChainCentresMemberReloadsWithThatPerson() throws Exception {
		// The chain's configuration before the first login is tied to no centre yet.
		AppSession.config.setInstallationId(-1);
		((EditText) login.findViewById(R.id.usuario)).setText("marta@example.com");
		((EditText) login.findViewById(R.id.password)).setText("marta123");
		login.findViewById(R.id.btn_entrar).performClick();

		Intent reload = nextStarted();
		assertEquals(UnificadaActivity.class.getName(), reload.getComponent().getClassName());
		assertTrue(Stub.control("/stub/log").contains("&idCadena=10"));
		// The registration address follows the member's own centre 102, not centre 101 stored in
		// setUp.
		assertEquals("https://localhost:8443/centro.portal.example/?recordarcontrasenia=1&idInstalacion=102", AppSession.registrationUrls.value);
		Robolectric.buildActivity(UnificadaActivity.class, reload).setup();
		assertEquals(6001, UnificadaActivity.recargaPersona.person.getId());
		assertEquals(102, UnificadaActivity.recargaPersona.person.installationId);
	}
}
