/*
 * Holds the one stub server process per JVM and the waiting helper every test uses. reset runs
 * first in each test. It reuses a server already listening on port 8443 or launches one and waits
 * for it, restores the server's data through its control address, and wipes AppSession's statics.
 * Because of this, no test sees an earlier test's login, config or context. await alternates
 * main-looper runs with short sleeps, which is how background results posted to the main thread
 * get delivered while a test waits.
 */
package com.alralia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alralia.activity.UnificadaActivity;
import com.alralia.session.AppSession;
import com.network.http.HttpClient2;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the stand-in server (stubs/server/ApiStub.java) as its own process when
 * nothing answers on its port, resets its data, clears AppSession's static state between tests and
 * runs the main looper until an asynchronous result shows.
 */
public final class Stub {
	/**
	 * HttpClient2 calls and control paths use this base; listening and start use the same port
	 * 8443 and must change with it.
	 */
	public static final String BASE = "https://localhost:8443";
	/**
	 * Set only when this JVM launched the server; the shutdown hook destroys it.
	 */
	private static Process server;

	private Stub() {}

	/** Starts the server if needed, restores its data and clears the app's static session. */
	public static void reset() throws Exception {
		if (!listening()) {
			start();
		}
		control("/stub/reset");
		clearSession();
	}

	/** A test's own call to the stand-in's control addresses, e.g. "/stub/paid?value=true". */
	public static String control(String path) {
		return HttpClient2.get(BASE + path);
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			// Any connect failure within 300 ms, refused or timed out, counts as not listening.
			s.connect(new InetSocketAddress("127.0.0.1", 8443), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static synchronized void start() throws Exception {
		// Runs the stub with the same java executable as the tests, falling back to java on the
		// PATH. Passing a .java file uses the single-file source launcher.
		String java = ProcessHandle.current().info().command().orElse("java");
		ProcessBuilder pb = new ProcessBuilder(java, "stubs/server/ApiStub.java");
		pb.redirectErrorStream(true);
		// Output and errors go to one file, which the failure message below points to.
		pb.redirectOutput(new File("target/stub.log"));
		server = pb.start();
		// The hook stops the child process when the test JVM exits. A server that was found
		// already running is never stopped from here.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		long end = System.currentTimeMillis() + 60000;
		while (!listening()) {
			// Gives up at once if the process has died, otherwise after 60 seconds of polling
			// every 200 ms.
			if (!server.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("stand-in server did not start, see target/stub.log");
			}
			Thread.sleep(200);
		}
	}

	/** AppSession keeps static state (and its first Context) across tests in one sandbox. */
	public static void clearSession() throws Exception {
		AppSession.loggedUser = null;
		AppSession.configVersion = "0";
		AppSession.registrationUrls = null;
		AppSession.installationName = null;
		AppSession.installationId = -1;
		AppSession.password = null;
		AppSession.savedInstallationId = 0;
		AppSession.baseUrl = null;
		AppSession.config = null;
		AppSession.chains = null;
		AppSession.passportMode = false;
		AppSession.pendingRequests = 0;
		AppSession.schedules = null;
		AppSession.chainCode = -1;
		UnificadaActivity.recargaPersona = null;
		UnificadaActivity.rememberLogin = false;
		// appContext is private, so it is cleared through reflection; for a static field the
		// target passed to set is null.
		Field context = AppSession.class.getDeclaredField("appContext");
		context.setAccessible(true);
		context.set(null, null);
	}

	/** Runs the main looper (and lets background tasks work) until the condition holds. */
	public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Idles before each check, so the condition sees results posted since the last pass.
			// Even with millis 0 the condition is checked once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			// The sleep lets background threads make progress between looper runs.
			Thread.sleep(50);
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		await(condition, 15000);
	}
}
