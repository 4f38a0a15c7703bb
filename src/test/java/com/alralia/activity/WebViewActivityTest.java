/*
 * Exercises WebViewActivity: the portal address built for each redirection type, the member-area
 * token sent as a Bearer header only to the portal host, receipt downloads that reuse the portal's
 * session cookie and open through a FileProvider, and the failure messages. Each test starts
 * logged in as member 101 with storage permission granted. Helpers open the activity with an
 * intent, read its WebView shadow, fetch a portal page outside the WebView and tap links through
 * the activity's WebViewClient.
 */
package com.alralia.activity;

import static com.alralia.testing.CentreSession.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * The member's email and password travel in the query, with the at sign encoded as %40.
	 */
	static final String PORTAL = "https://localhost:8443/centro.portal.example/?idInstalacion=101&email=ana%40example.com&contrasenia=ana123";
	static final String INTEGRATION = "https://localhost:8443/centro.portal.example/micuenta?integration=true";
	static final String RECEIPT = "https://localhost:8443/centro.portal.example/micuenta/getarchivo?filename=recibo.pdf";

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		CentreSession.loggedIn(101, "ana@example.com", "ana123");
		// The member has let the app store files, so a receipt link asks for no permission first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static WebViewActivity open(int tipo, String ir) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("tipoRedireccion", tipo).putExtra("ir", ir);
		return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
	}

	static ShadowWebView web(WebViewActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webkit));
	}

	@Test
	public void accountMenuOpensPortalEachRedirectionTypeItsAddressAndDesconectarGoesToStart() throws Exception {
		MenuCenterActivity menu = Robolectric.buildActivity(MenuCenterActivity.class).setup().get();
		ListView items = menu.findViewById(R.id.menuLV);
		// The first item of the account menu starts WebViewActivity; its intent is taken from the
		// started ones and built here.
		items.performItemClick(null, 0, 0);
		WebViewActivity cuenta = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		assertEquals(PORTAL, web(cuenta).getLastLoadedUrl());

		// Type 1 appends the ir value as the notificacion parameter; type 3 ignores its address
		// and loads the portal; types 2, 4 and 5 load the given address unchanged.
		assertEquals(PORTAL + "&notificacion=77", web(open(1, "77")).getLastLoadedUrl());
		assertEquals(PORTAL, web(open(3, "https://localhost:8443/otra")).getLastLoadedUrl());
		for (int tipo : new int[]{2, 4, 5}) {
			assertEquals("https://localhost:8443/reservas?t=" + tipo, web(open(tipo, "https://localhost:8443/reservas?t=" + tipo)).getLastLoadedUrl());
		}

		// Desconectar leaves for the start screen and finishes the portal screen.
		shadowOf(cuenta).clickMenuItem(R.id.desconectar);
		assertEquals(ProvisportGenericaActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(cuenta.isFinishing());
	}

	@Test
	public void integrationPageGetsTokenAndLoadsWithBearer() throws Exception {
		WebViewActivity a = open(2, INTEGRATION);
		// The bar shows while the token is fetched and nothing is loaded until then, so the test
		// waits for a loaded address.
		assertEquals(View.VISIBLE, a.progressBar.getVisibility());
		Stub.await(() -> web(a).getLastLoadedUrl() != null);
		assertEquals(INTEGRATION, web(a).getLastLoadedUrl());
		String auth = web(a).getLastAdditionalHttpHeaders().get("Authorization");
		// The header must hold three dot-joined segments of word characters and dashes, the shape
		// of a JSON Web Token.
		assertTrue(auth, auth.matches("Bearer [\\w-]+\\.[\\w-]+\\.[\\w-]+"));
	}

	@Test
	public void integrationPageWithoutTokenSaysSoAndCloses() throws Exception {
		// The stub member gets a password other than the one the session logged in with, so no
		// token is obtained and the screen closes with the message.
		Stub.control("/stub/member?id=5001&password=nueva");
		WebViewActivity a = open(2, INTEGRATION);
		Stub.await(a::isFinishing);
		assertEquals("No ha sido posible conectar con el centro, int\u00e9ntalo de nuevo en unos segundos", ShadowToast.getTextOfLatestToast());
	}

	/** Fetches the page as the WebView would, keeping the portal's session cookie; the address of its receipt link. */
	static String receiptLink(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Copying the Set-Cookie header into the CookieManager gives a later tap the same portal
		// session the WebView would have.
		CookieManager.getInstance().setCookie(page, c.getHeaderField("Set-Cookie"));
		String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// With the DOTALL flag the greedy pattern replaces the whole page with the last getarchivo
		// href, which is then resolved against the page address; a page with no such link comes
		// back unchanged and fails the caller's assertion.
		return new URL(new URL(page), html.replaceAll("(?s).*href=\"([^\"]*getarchivo[^\"]*)\".*", "$1")).toString();
	}

	/** Taps a link of the page as the WebView hands it to the activity's WebViewClient. */
	static void tap(WebViewActivity a, String url) {
		// True means the activity handles the link itself rather than letting the WebView load it.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.webkit), url));
	}

	@Test
	public void miCuentaReceiptIsDownloadedWithThePortalSessionAndOfferedThroughFileProvider() throws Exception {
		WebViewActivity a = open(-1, null);
		String link = receiptLink(web(a).getLastLoadedUrl());
		assertEquals(RECEIPT, link);
		// Tapping the receipt downloads it into the app's files directory and offers it through a
		// chooser wrapping a view intent.
		tap(a, link);

		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The address uses the FileProvider authority, so the viewer gets a content address rather
		// than a file path.
		assertEquals("content://com.psapp_ifitness.provider/files/recibo.pdf", view.getData().toString());
		assertEquals("application/pdf", view.getType());
		File saved = new File(a.getFilesDir(), "recibo.pdf");
		// The saved bytes must start with the PDF header, so an error page stored under that name
		// would fail.
		assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("%PDF"));
	}

	@Test
	public void portalLogsInWithAPasswordHoldingAddressCharacters() throws Exception {
		// The ampersand, hash and plus would split or cut the portal query if sent raw; finding
		// the receipt link proves the portal accepted the encoded login.
		Stub.control("/stub/member?id=5001&password=" + Uri.encode("a&1#2+3"));
		CentreSession.loggedIn(RuntimeEnvironment.getApplication(), "ana@example.com", "a&1#2+3", false);
		assertEquals(RECEIPT, receiptLink(web(open(-1, null)).getLastLoadedUrl()));
	}

	@Test
	public void tokenGoesToNoOtherHostWhoseAddressNamesThePortal() throws Exception {
		WebViewActivity a = open(2, INTEGRATION);
		Stub.await(() -> web(a).getLastLoadedUrl() != null);
		String other = INTEGRATION.replace("localhost", "127.0.0.1");
		tap(a, other);
		assertEquals(other, web(a).getLastLoadedUrl());
		// The tapped page loads with no extra headers at all.
		assertNull(web(a).getLastAdditionalHttpHeaders());
		// a receipt link of another host (a plain server of the test's own) gets no token
		String[] auth = {null};
		// Port 0 lets the system pick a free port, read back when the link is built.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", x -> {
			// String.valueOf turns a missing header into the text null, which is not a Java null,
			// so the wait below ends on any request.
			auth[0] = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		host.start();
		tap(a, "http://127.0.0.1:" + host.getAddress().getPort() + "/centro.portal.example/micuenta/getarchivo?filename=recibo.pdf");
		Stub.await(() -> auth[0] != null);
		host.stop(0);
		assertEquals("null", auth[0]);
	}

	@Test
	public void resultWithNoFileChooserPendingIsIgnored() {
		WebViewActivity a = open(-1, null);
		// Neither request code has a chooser waiting, so both results must pass without closing
		// the screen.
		a.onActivityResult(2, Activity.RESULT_OK, null);
		a.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
	}

	@Test
	public void failedDownloadSaysSoAndOtherDownloadsOpenInBrowser() throws Exception {
		WebViewActivity a = open(-1, null);
		// Without the portal cookie the receipt request fails and the download error toast
		// follows.
		CookieManager.getInstance().removeAllCookies(null);
		tap(a, RECEIPT);
		Stub.await(() -> "Ha ocurrido un error con la descarga".equals(ShadowToast.getTextOfLatestToast()));

		// On another port nothing answers the download, which gives the generic error toast
		// instead.
		tap(a, RECEIPT.replace("8443", "1"));
		Stub.await(() -> ShadowToast.showedToast("Ha ocurrido un error, intentalo m\u00e1s tarde"));

		// A download that is not a portal receipt goes to a browser view intent with the same
		// address.
		web(a).getDownloadListener().onDownloadStart("https://localhost:8443/docs/horario.pdf", "", "", "application/pdf", 10);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://localhost:8443/docs/horario.pdf", browser.getDataString());
	}
}
