/*
 * Exercises the start screen for choosing a centre: showing a stored centre with its texts and
 * logo, leaving that centre, and the two-step manual search from provinces to centres. Tests begin
 * from FirstRun.firstRun with a centre code or from the launcher's manual search button, and
 * follow each hand-off through next(). open and launcher each check the intent's target before
 * building the screen, so a wrong hand-off fails at once. Leaving a centre shows up as the stored
 * IDInstalacion going back to -1 and the launcher showing CenterCodeFragment again.
 */
package com.alralia.activity.InicialActivity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.alralia.centercode.FirstRun.firstRun;
import static com.alralia.centercode.FirstRun.launch;
import static com.alralia.centercode.FirstRun.next;
import static com.alralia.centercode.FirstRun.prefs;
import static com.alralia.centercode.FirstRun.settle;
import static com.alralia.centercode.FirstRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.centercode.CenterCodeFragment;
import com.alralia.centercode.ConfigDownloadFragment;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProvisportGenericaActivityTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	private static ProvisportGenericaActivity open(Intent intent) throws InterruptedException {
		assertEquals(ProvisportGenericaActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the caller's intent, and settle lets pending work finish before
		// the caller reads any view.
		ProvisportGenericaActivity screen = Robolectric.buildActivity(ProvisportGenericaActivity.class, intent).setup().get();
		settle();
		return screen;
	}

	private static UnificadaActivity launcher(Intent intent) {
		assertEquals(UnificadaActivity.class.getName(), intent.getComponent().getClassName());
		// launch builds the launcher from the intent, and shown() then reports which fragment it
		// displays.
		return launch(intent);
	}

	/** Job 4: the centre's texts and images; "Centros", confirmed, clears the centre and returns to the code entry. */
	@Test
	public void startScreenShowsCentreAndCentrosReturnsToCodeEntry() throws Exception {
		ProvisportGenericaActivity screen = open(firstRun("101"));
		assertTrue(screen.findViewById(R.id.layoutInicio).isShown());
		assertEquals("Entrar", ((Button) screen.findViewById(R.id.entrarBT)).getText().toString());
		Button centros = screen.findViewById(R.id.centrosBT);
		assertEquals("Cambiar de centro", centros.getText().toString());
		ImageView logo = screen.findViewById(R.id.logoIV);
		// The logo is checked by its bitmap width of 48 pixels; the cast fails if the view holds
		// anything but a bitmap.
		assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

		centros.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the centre that is currently stored.
		assertEquals("¿Está seguro de querer salir del centro Centro Deportivo Norte en la app?",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the main looper is idled before the test checks
		// that the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// Confirming clears the centre: the stored id becomes -1 and every file in the app's files
		// directory is deleted.
		assertEquals(-1, prefs().getInt("IDInstalacion", 0));
		assertEquals(0, screen.getFilesDir().list().length);
		// The restarted launcher asks for a centre code again.
		assertTrue(shown(launcher(next())) instanceof CenterCodeFragment);
	}

	/** Job 4: the manual search lists provinces, then the province's active centres; choosing one downloads its configuration. */
	@Test
	public void manualSearchListsProvincesThenCentresAndDownloadsTheChosenOne() throws Exception {
		UnificadaActivity entry = launch();
		// The launcher's manual search button leads to step 1 of the start screen.
		shown(entry).getView().findViewById(R.id.manual_search).performClick();
		ProvisportGenericaActivity screen = open(next());
		assertTrue(screen.findViewById(R.id.layoutPaso1).isShown());
		Spinner provinces = screen.findViewById(R.id.provinciaSp);
		// Five provinces are listed, with Madrid at index 2.
		assertEquals(5, provinces.getAdapter().getCount());
		assertEquals("Madrid", provinces.getAdapter().getItem(2));
		provinces.setSelection(2);
		// A spinner's selection callback runs on the main looper, so the looper is idled before
		// searching.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.buscarCentrosBT).performClick();
		assertTrue(screen.findViewById(R.id.layoutPaso2).isShown());
		ListView centres = screen.findViewById(R.id.listaCentrosLV);
		assertEquals(1, centres.getAdapter().getCount());
		// populateItems creates the list's child views, so getChildAt(0) is not null.
		shadowOf(centres).populateItems();
		assertEquals("Centro Deportivo Norte", ((android.widget.TextView) centres.getChildAt(0)).getText().toString());

		shadowOf(centres).performItemClick(0);
		// Choosing a centre stores its id 101 at once and hands over to the launcher.
		assertEquals(101, prefs().getInt("IDInstalacion", 0));
		UnificadaActivity again = launcher(next());
		// The launcher now shows the configuration download, and the start screen after it has the
		// centre's name stored.
		assertTrue(shown(again) instanceof ConfigDownloadFragment);
		open(next());
		assertEquals("Centro Deportivo Norte", prefs().getString("NombreInstalacion", null));
	}

	/** WCAG's relative luminance of an sRGB colour. */
	static double luminance(int colour) {
		// w holds the red, green and blue weights; the masks below drop the alpha bits above bit
		// 24.
		double l = 0, w[] = {0.2126, 0.7152, 0.0722};
		for (int i = 0; i < 3; i++) {
			// For i = 0, 1 and 2 the shift is 16, 8 and 0, so red, green and blue are each scaled
			// in turn to the range 0 to 1.
			double v = ((colour >> (16 - 8 * i)) & 0xFF) / 255.0;
			// Each channel is linearised and weighted: for white every v is 1 and the sum is
			// 0.2126 + 0.7152 + 0.0722 = 1.0, and for black it is 0.
			l += w[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	/** Entrar opens the login on the centre's start background, where "Recordar usuario" in its navigation text colour reads. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void entrarOpensTheLoginWhereRecordarReads() throws Exception {
		// Centre 102 is used here; the NATIVE graphics mode makes bitmaps hold real pixels, so
		// getPixel reads the drawn colour.
		ProvisportGenericaActivity screen = open(firstRun("102"));
		screen.findViewById(R.id.entrarBT).performClick();
		Intent toLogin = next();
		assertEquals(FullLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class, toLogin).setup().get();
		CheckBox recordar = login.findViewById(R.id.recordar);
		assertEquals("Recordar usuario", recordar.getText().toString());
		Drawable background = login.findViewById(R.id.logincontainer).getBackground();
		// Only the top-left pixel of the background is sampled; the cast fails if the background
		// is not a BitmapDrawable.
		double text = luminance(recordar.getCurrentTextColor()), behind = luminance(((BitmapDrawable) background).getBitmap().getPixel(0, 0));
		// White on black gives (1 + 0.05) / (0 + 0.05) = 21 and two equal colours give 1; the test
		// needs at least 3.
		double contrast = (Math.max(text, behind) + 0.05) / (Math.min(text, behind) + 0.05);
		assertTrue("contrast " + contrast, contrast >= 3);
	}

	/** A centre of a chain offers the chain's centres: step 2 lists the chain's active ones only. */
	@Test
	public void chainButtonListsTheChainsCentres() throws Exception {
		ProvisportGenericaActivity screen = open(firstRun("101"));
		screen.findViewById(R.id.cadenaBT).performClick();
		assertTrue(screen.findViewById(R.id.layoutPaso2).isShown());
		ListView centres = screen.findViewById(R.id.listaCentrosLV);
		// The chain's centres arrive asynchronously, so the test waits until both are listed.
		Stub.await(() -> centres.getAdapter().getCount() == 2);
		// The request log must show that chain code 10 was sent.
		assertTrue(Stub.control("/stub/log").contains("&codigoCadena=10"));
	}

	/** Job 4: back and home step back: step 2 to step 1, step 1 clears the centre and returns to the launcher. */
	@Test
	public void backAndHomeStepBackThroughTheSearch() throws Exception {
		UnificadaActivity entry = launch();
		shown(entry).getView().findViewById(R.id.manual_search).performClick();
		ProvisportGenericaActivity screen = open(next());
		screen.findViewById(R.id.buscarCentrosBT).performClick();
		// Back from step 2 returns to step 1 without leaving the screen.
		screen.onBackPressed();
		assertTrue(screen.findViewById(R.id.layoutPaso1).isShown());
		screen.findViewById(R.id.buscarCentrosBT).performClick();
		assertTrue(screen.findViewById(R.id.layoutPaso2).isShown());
		// Home acts like back at step 2; at step 1 it finishes the screen and clears the centre.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.findViewById(R.id.layoutPaso1).isShown());

		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
		assertEquals(-1, prefs().getInt("IDInstalacion", 0));
		assertTrue(shown(launcher(next())) instanceof CenterCodeFragment);
	}
}
