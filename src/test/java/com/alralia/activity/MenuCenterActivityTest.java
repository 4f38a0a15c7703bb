/*
 * Checks the main menu of a logged-in member of centre 101. It covers the four entries with their
 * labels and icons, the screens they open, and the Opciones and Desconectar menu items. setUp
 * stores the centre and logs in through CentreSession with its flag set. The logout test reads the
 * remembered flags back after the launcher runs again and expects them reset.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alralia.testing.CentreSession.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.centercode.FirstRun;
import com.alralia.gestores.RequestSigner;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuCenterActivityTest {
	Context ctx;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		ctx = CentreSession.stored(101);
		CentreSession.loggedIn(ctx, "ana@example.com", "ana123", true);
		prefs = ctx.getSharedPreferences("AppPrefs", 0);
	}

	@Test
	public void showsTranslatedEntriesWithIconsAndOpensThem() throws Exception {
		// The centre's "Mi Cuenta" icon (107) as DownloadFragment stores it; the others stay bundled.
		AppUtils.saveBase64Image(HttpClient2.get(Stub.BASE + "/api/app/RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=101&imagen=107&secretKey="
				+ new RequestSigner(RequestSigner.SigningType.EspecificaCentro, ctx).signWithFixedKey()), 107, ctx);
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		assertEquals("Centro Deportivo Norte", menu.getSupportActionBar().getTitle().toString());
		ListView list = menu.findViewById(R.id.menuLV);
		String[] labels = {"Mi Cuenta", "Clases Colectivas", "Reservas", "Bonos"};
		Class<?>[] screens = {WebViewActivity.class, ActividadesColectivasActivity.class, ReservasActivity.class, BonosActivity.class};
		// The menu has exactly four rows, in the order of labels and screens.
		assertEquals(4, list.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.menu_texto)).getText().toString());
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.menu_icono)).getDrawable();
			// Only row 0 may have a 24-pixel-wide bitmap: the saved icon has that width and the
			// bundled ones do not.
			assertEquals(i == 0, icon.getBitmap().getWidth() == 24);
			// The position and the id are both i; each click must start the screen at the same
			// index in screens.
			list.performItemClick(row, i, i);
			Intent opened = nextStarted();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Mi Cuenta opens the web view with redirection type -1.
			if (i == 0) assertEquals(-1, opened.getIntExtra("tipoRedireccion", 0));
		}
	}

	@Test
	public void optionsOpenSettingsAndDesconectarLogsOutToTheLauncher() throws Exception {
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		assertTrue(shadowOf(menu).clickMenuItem(R.id.opciones));
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

		// consentimientoUsarHuella is set to true just before logout, so the test can see it reset
		// afterwards.
		prefs.edit().putBoolean("consentimientoUsarHuella", true).commit();
		assertTrue(shadowOf(menu).clickMenuItem(R.id.desconectar));
		// Logging out returns to the launcher, finishes the menu and drops the logged user.
		Intent out = nextStarted();
		assertEquals(UnificadaActivity.class.getName(), out.getComponent().getClassName());
		assertTrue(menu.isFinishing());
		assertNull(AppSession.loggedUser);

		FirstRun.launch(out);
		// Both flags are read with true as the default, so they must be stored as false and not
		// merely removed.
		assertFalse(prefs.getBoolean("recordarAuto", true));
		assertFalse(prefs.getBoolean("consentimientoUsarHuella", true));
		// The stored centre's configuration is checked again and, with no automatic login, the
		// start screen follows.
		assertEquals(ProvisportGenericaActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(AppSession.loggedUser);
	}
}
