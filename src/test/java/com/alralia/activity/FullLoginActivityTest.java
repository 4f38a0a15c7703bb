/*
 * Drives the login screen end to end under Robolectric, starting every test from centre 101
 * already stored. Each test fills or clicks the form and then reads the next screen from
 * nextStarted. The restart helper lets a test check what a new app start does after a first login,
 * a texts change or a configuration change. Stub.control is used both to change what the stub
 * answers and to read its request log. AppSession's static fields show who ended up logged in.
 */
package com.alralia.activity;

import static com.alralia.testing.CentreSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.centercode.FirstRun;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullLoginActivityTest {
	Context ctx;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		// The returned context is the one whose preferences every assertion below reads.
		ctx = CentreSession.stored(101);
		// Mode 0 is the private mode; remembered() writes the same keys that the assertions read
		// here.
		prefs = ctx.getSharedPreferences("AppPrefs", 0);
	}

	/**
	 * Only the target class name is compared, so extras go unchecked here; an intent without a
	 * component throws NullPointerException instead of failing the assertion.
	 */
	static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	FullLoginActivity type(String user, String password) {
		// setup runs create, start and resume without an intent; the caller still has to click
		// btn_entrar.
		FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usuario)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	/** A new start of the app (static state gone, preferences kept): the screen after the configuration check. */
	static Intent restart() throws Exception {
		FirstRun.restart();
		return nextStarted();
	}

	void remembered(String user) {
		// commit writes synchronously, so the values are on disk before restart reads them; the
		// three keys are the ones the first test sees the app write after a remembered login.
		prefs.edit().putString("UsuarioRecordado", user).putString("PassRecordado", "ana123").putBoolean("recordarAuto", true).commit();
	}

	@Test
	public void entrarFromStartScreenLogsInRemembersAndNextStartLogsInByItself() throws Exception {
		ProvisportGenericaActivity start = Robolectric.buildActivity(ProvisportGenericaActivity.class).setup().get();
		start.findViewById(R.id.entrarBT).performClick();
		Intent toLogin = nextStarted();
		assertOpens(FullLoginActivity.class, toLogin);
		// The intent from the start screen is passed on, so any extras it carries reach the login.
		FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class, toLogin).setup().get();
		EditText user = login.findViewById(R.id.usuario);
		// This hint comes from the bundled texts; the texts-download test expects a different one
		// once the centre's texts are stored.
		assertEquals("DNI/NIF o Email", user.getHint().toString());
		user.setText("ana@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ana123");
		((CheckBox) login.findViewById(R.id.recordar)).setChecked(true);
		login.findViewById(R.id.btn_entrar).performClick();
		// A successful login opens the menu and sets member 5001 as the logged user.
		assertOpens(MenuCenterActivity.class, nextStarted());
		assertEquals(5001, AppSession.loggedUser.getId());
		// The defaults passed here make a missing key fail, so ticking the box must have stored
		// both the user and the auto flag.
		assertEquals("ana@example.com", prefs.getString("UsuarioRecordado", ""));
		assertTrue(prefs.getBoolean("recordarAuto", false));

		// Configuration unchanged (200): the remembered login, then the login screen logs in by itself.
		Intent again = restart();
		// With the remembered login, the restart first shows the login screen, and only building
		// it starts the menu.
		assertOpens(FullLoginActivity.class, again);
		Robolectric.buildActivity(FullLoginActivity.class, again).setup();
		assertOpens(MenuCenterActivity.class, nextStarted());
		assertEquals(5001, AppSession.loggedUser.getId());
	}

	@Test
	public void rememberedLoginAfterTheTextsDownloadOpensLoginThatLogsIn() throws Exception {
		remembered("12345678Z");
		// Touching the centre's texts makes the next start download them before anything else is
		// decided.
		Stub.control("/stub/centre?id=101&touch=texts");
		Intent next = restart();
		assertOpens(FullLoginActivity.class, next);
		// The remembered login is already done before the login screen is built.
		assertEquals(5001, AppSession.loggedUser.getId());
		FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class, next).setup().get();
		// The hint now comes from the downloaded texts and no longer from the bundled one.
		assertEquals("Email o NIF", ((EditText) login.findViewById(R.id.usuario)).getHint().toString());
		assertOpens(MenuCenterActivity.class, nextStarted());
	}

	@Test
	public void rememberedPasswordRefusedAfterNewSettingsIsClearedAndStartScreenShown() throws Exception {
		remembered("ana@example.com");
		Stub.control("/stub/member?id=5001&password=nueva");
		// The password and the configuration change together, so the restart downloads new
		// settings and sends a remembered password that no longer matches.
		Stub.control("/stub/centre?id=101&touch=config");
		assertOpens(ProvisportGenericaActivity.class, restart());
		assertEquals("Usuario o contrase\u00f1a incorrectos", ShadowToast.getTextOfLatestToast());
		// The null default makes an absent key fail, so the app must store an empty password,
		// while the remembered user is left alone.
		assertEquals("", prefs.getString("PassRecordado", null));
		// Version "6" shows that the new configuration was saved even though the login was
		// refused.
		assertEquals("6", AppSession.config.getVersionConfig());
		assertNull(AppSession.loggedUser);
	}

	@Test
	public void wrongPasswordShowsLoginErroneoInTheCentresTexts() throws Exception {
		// The centre's texts are saved as entry 0, so the button label and the dialog title come
		// from them.
		AppUtils.saveText(HttpClient2.get(Stub.BASE + "/Personalizaciones/101/Idiomas/strings.json"), 0, ctx);
		FullLoginActivity login = type("ana@example.com", "mala");
		assertEquals("Acceder", ((TextView) login.findViewById(R.id.btn_entrar)).getText().toString());
		login.findViewById(R.id.btn_entrar).performClick();
		// The answer to the login arrives asynchronously, so the dialog is awaited before it is
		// read.
		Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login err\u00f3neo", shadowOf(dialog).getTitle().toString());
		assertEquals("Usuario o contrase\u00f1a incorrectos", shadowOf(dialog).getMessage().toString());
		assertNull(AppSession.loggedUser);
		// No screen was started, so the member stays on the form.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void passwordHoldingAddressCharactersLogsInFromTheForm() throws Exception {
		// '/', '&', '#' and '+' all carry meaning in a query string; the stub gets the password
		// escaped with Uri.encode, and the login succeeds only if the app escapes it the same way
		// when it sends it.
		Stub.control("/stub/member?id=5001&password=" + Uri.encode("a/n&1#2+3"));
		type("ana@example.com", "a/n&1#2+3").findViewById(R.id.btn_entrar).performClick();
		assertOpens(MenuCenterActivity.class, nextStarted());
		// The session keeps the password as typed, not in its escaped form.
		assertEquals("a/n&1#2+3", AppSession.password);
	}

	@Test
	public void emptyFieldsShowTheirErrorAndSendNothing() throws Exception {
		FullLoginActivity login = type("", "");
		login.findViewById(R.id.btn_entrar).performClick();
		assertEquals("Este campo es obligatorio", ((EditText) login.findViewById(R.id.usuario)).getError().toString());
		assertEquals("Este campo es obligatorio", ((EditText) login.findViewById(R.id.password)).getError().toString());
		// settle runs before the log is read, so a request sent late would still be caught.
		FirstRun.settle();
		assertFalse(Stub.control("/stub/log").contains("GetPersonaXEmailPassword"));
	}

	@Test
	public void registerAndForgotLinksOpenTheConfigurationsAddresses() throws Exception {
		FullLoginActivity login = Robolectric.buildActivity(FullLoginActivity.class).setup().get();
		login.findViewById(R.id.linkDarAlta).performClick();
		Intent alta = nextStarted();
		assertOpens(WebViewActivity.class, alta);
		// The address joins the configuration's portal address with installation id 101.
		assertEquals("https://localhost:8443/centro.portal.example/alta?idInstalacion=101", alta.getStringExtra("ir"));
		login.findViewById(R.id.linkRecordarPass).performClick();
		Intent olvido = nextStarted();
		assertEquals("https://localhost:8443/centro.portal.example/?recordarcontrasenia=1&idInstalacion=101", olvido.getStringExtra("ir"));
		// Only the forgotten-password link is expected to carry redirection type 2.
		assertEquals(2, olvido.getIntExtra("tipoRedireccion", 0));
	}

	@Test
	public void debugUserShowsAppInfo() {
		// These credentials open an info dialog instead of the menu; its title carries
		// installation id 101 and its message the API host and port.
		type("<DEBUG_INFO_USER>", "<DEBUG_INFO_PASSWORD>").findViewById(R.id.btn_entrar).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Id instalaci\u00f3n: 101", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Ruta api: localhost:8443"));
	}
}
