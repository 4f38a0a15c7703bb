/*
 * Checks the splash of UnificadaActivity: the centre-code entry fragment appears in the container
 * only after the splash delay, the delay waits while the activity is stopped, and recreating the
 * activity keeps a single fragment. Each test starts with no stored session.
 */
package com.alralia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alralia.centercode.CenterCodeFragment;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnificadaActivityTest {

	@Before
	public void setUp() throws Exception {
		Stub.clearSession();
	}

	@Test
	public void showsCentreCodeEntryAfterSplashWhenNoCentreStored() {
		UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
		// Right after setup the splash is still showing, so the container holds no fragment yet.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));

		// 1600 ms of main-looper time covers the splash delay, after which the code entry fragment
		// is in place and visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof CenterCodeFragment);
		assertTrue(shown.getView().findViewById(R.id.code1).isShown());
	}

	/** Home pressed during the splash: the app waits; shown again, it shows the code entry, and a turn adds no second one. */
	@Test
	public void splashWaitsWhileStoppedAndAddsOneFragment() {
		ActivityController<UnificadaActivity> controller = Robolectric.buildActivity(UnificadaActivity.class).setup().pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// While stopped, the activity adds nothing even after the full delay has passed.
		assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.container));
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof CenterCodeFragment);

		controller.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// After the turn the manager must list exactly one fragment, so the recreated activity did
		// not add its own on top of the restored one.
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
	}
}
