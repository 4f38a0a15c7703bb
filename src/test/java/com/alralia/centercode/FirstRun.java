/*
 * Drives the app's launcher through Robolectric the way a new user would. launcher builds
 * UnificadaActivity and advances the main looper past its splash. search fills the four code boxes
 * of whatever fragment sits in the container and clicks search. next, dialogAfter, settle and
 * backgroundDone poll until the resulting screen, dialog or background work appears, and firstRun
 * chains launch, search and next. The inspection helpers read the AppPrefs preferences and the
 * stub server's request log, so they see what earlier steps stored.
 */
package com.alralia.centercode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alralia.activity.UnificadaActivity;
import com.alralia.model.AppConfig;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps of a new user's first run, shared by the first-run tests. */
public final class FirstRun {
	private FirstRun() {}

	/** Starts the launcher and waits out its splash. */
	public static UnificadaActivity launch() {
		return launch(null);
	}

	/** Starts the launcher with the intent the app sent (null: the home screen's) and waits out its splash. */
	public static UnificadaActivity launch(Intent intent) {
		return launcher(intent).get();
	}

	/** The same, with the controller that takes the launcher through its lifecycle. */
	public static ActivityController<UnificadaActivity> launcher(Intent intent) {
		// setup() takes the activity through create, start, resume and visible. idleFor then
		// advances the paused main looper's clock by 1600 ms and runs everything posted for that
		// span, so delayed work has run before the controller is returned.
		ActivityController<UnificadaActivity> started = Robolectric.buildActivity(UnificadaActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		return started;
	}

	/** A later start: the process's memory is gone, its preferences and files stay. */
	public static UnificadaActivity restart() throws Exception {
		// Clearing AppSession's static fields and context acts like a killed process. Preferences
		// written through the same application are untouched, so the new launch sees what the
		// earlier run saved.
		Stub.clearSession();
		return launch();
	}

	/**
	 * The fragment currently attached to R.id.container, or null when none is attached there.
	 */
	public static Fragment shown(UnificadaActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Types the code one character a box into the centre-code entry and presses Buscar. */
	public static void search(UnificadaActivity activity, String code) {
		// Precondition: the shown fragment must be the code-entry screen holding the four boxes.
		View view = shown(activity).getView();
		int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
		// Box i gets character i of the code, and boxes past its end are emptied: "AB1" fills A,
		// B, 1 and a blank. Characters after the fourth are never typed.
		for (int i = 0; i < boxes.length; i++) {
			((EditText) view.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
		}
		view.findViewById(R.id.search_code).performClick();
	}

	/** Waits for the next screen the app starts. */
	public static Intent next() throws InterruptedException {
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so each call yields a
		// different start. The wait is 30 seconds, twice Stub.await's default, and the array lets
		// the lambda hand the intent out.
		Stub.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		return started[0];
	}

	/** A new user's first run with a code, up to the screen it opens. */
	public static Intent firstRun(String code) throws InterruptedException {
		UnificadaActivity activity = launch();
		search(activity, code);
		return next();
	}

	/** Waits for a dialog shown after the given one. */
	public static Dialog dialogAfter(Dialog previous) throws InterruptedException {
		// The identity comparison skips the dialog already on screen, so a test can chain
		// dialogAfter calls. With null, any latest dialog satisfies the wait, even one shown
		// earlier.
		Stub.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button and lets the main looper run its handler. */
	public static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's background tasks have finished and their results are shown. */
	public static void settle() throws InterruptedException {
		// The cast holds because AsyncTask's shared pool is a ThreadPoolExecutor. An idle pool
		// with an empty queue means no AsyncTask is running or waiting, and the final idle
		// delivers the results those tasks posted to the main thread.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Stub.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the background tasks are done without running the main looper: their results wait there. */
	public static void backgroundDone() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// There is no time limit: this polls every 50 ms until the pool is idle. Posted results
		// stay queued until a caller idles the main looper.
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			Thread.sleep(50);
		}
	}

	/** The configuration the app stored. */
	public static AppConfig storedConfig() throws Exception {
		AppConfig config = new AppConfig();
		// Rebuilds an AppConfig from the JSON text the app saved under DatosConfiguracion in
		// AppPrefs.
		config.loadFromJson(new JSONObject(prefs().getString("DatosConfiguracion", "")));
		return config;
	}

	public static String message(Dialog dialog) {
		// Reads the standard message view of the dialog's layout, which an alert dialog with a
		// message fills.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	public static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, and the name is the same file CentreSession and the app write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0);
	}

	/** How many requests the stand-in has seen whose address holds the text. */
	public static int requests(String text) {
		int n = 0;
		// The log holds one request per line, and a line counts once however often the text
		// appears in it. So the result counts requests, not occurrences.
		for (String line : Stub.control("/stub/log").split("\n")) {
			if (line.contains(text)) {
				n++;
			}
		}
		return n;
	}
}
