/*
 * Builds the state the feature tests start from by running the app's own session code against the
 * stub server instead of writing values by hand. stored fetches and saves a centre's
 * configuration, and loggedIn then stores the remembered credentials and logs in.
 * fingerprintDevice shapes the shadow sensor. stored comes first in a test, after Stub.reset,
 * because it initialises AppSession with the application context.
 */
package com.alralia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.alralia.gestores.RequestSigner;
import com.alralia.model.AppConfig;
import com.alralia.session.AppSession;
import com.network.http.HttpClient2;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A centre stored as ConfigDownloadFragment and DownloadFragment leave it after its configuration
 * was downloaded from the stand-in server, and a member logged in through AppSession.login.
 */
public final class CentreSession {
	private CentreSession() {}

	public static Context stored(int id) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// initialize has to run before the saves below, which go through AppSession.
		AppSession.initialize(ctx);
		AppSession.saveInstallationId(id);
		// This is the app's configuration request with versionConfiguracion=0, signed with
		// RequestSigner's EspecificaCentro type and fixed key. Stub.BASE sends it to the local
		// stub server.
		String json = HttpClient2.get(Stub.BASE + "/api/app/InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion="
				+ id + "&secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, ctx).signWithFixedKey());
		AppConfig config = new AppConfig();
		// Only the response's Configuracion member is parsed into the config.
		config.loadFromJson(new JSONObject(json).getJSONObject("Configuracion"));
		// The id is set after parsing, so the saved config carries the requested id whatever the
		// JSON holds.
		config.setInstallationId(id);
		AppSession.saveInstallationName(config.getCenterName());
		AppSession.saveConfig(config);
		return ctx;
	}

	/** The remembered user and password as CredentialsFragment stores them, then the app's login. */
	public static void loggedIn(Context ctx, String user, String password, boolean auto) {
		ctx.getSharedPreferences("AppPrefs", 0).edit().putString("UsuarioRecordado", user)
				.putString("PassRecordado", password).putBoolean("recordarAuto", auto).commit();
		// Fails the test at once if the stub rejects the credentials.
		assertTrue(AppSession.login(ctx, password));
	}

	/** A stored centre and its member logged in, without automatic login. */
	public static Context loggedIn(int id, String user, String password) throws Exception {
		Context ctx = stored(id);
		loggedIn(ctx, user, password, false);
		return ctx;
	}

	/** The next screen the app starts, waiting (looper run, bounded) until it comes. */
	public static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		// Uses Stub.await's 15-second default, whereas FirstRun.next waits 30 seconds.
		Stub.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A device with a fingerprint sensor (Robolectric's ShadowFingerprintManager), fingers enrolled or not. */
	public static ShadowFingerprintManager fingerprintDevice(int fingers) {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each step is needed for the app to see a usable sensor: the feature flag, the
		// permission, detected hardware and the enrolled count. fingers 0 gives a sensor with
		// nothing enrolled.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		// Shadow.extract reaches the shadow behind the FingerprintManager that the app gets from
		// getSystemService.
		ShadowFingerprintManager sensor = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(fingers);
		return sensor;
	}
}
