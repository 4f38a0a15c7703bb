package com.alralia.activity;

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

@RunWith(RobolectricTestRunner.class)
public class UnificadaActivityTest {

	@Before
	public void setUp() throws Exception {
		Stub.clearSession();
	}

	@Test
	public void showsCentreCodeEntryAfterSplashWhenNoCentreStored() {
		UnificadaActivity activity = Robolectric.buildActivity(UnificadaActivity.class).setup().get();
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(shown instanceof CenterCodeFragment);
		assertTrue(shown.getView().findViewById(R.id.code1).isShown());
	}
}
