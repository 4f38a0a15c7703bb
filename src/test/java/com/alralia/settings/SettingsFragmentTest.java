/*
 * Checks SettingsActivity's two switches against AppPrefs: each shows its stored flag, a click
 * writes the flag back, and a fresh activity reads it again. setUp stores centre 101 with
 * fingerprint consent off and automatic login on. The fingerprint switch is enabled only on a
 * device with a sensor and an enrolled finger, which CentreSession.fingerprintDevice sets up.
 */
package com.alralia.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Switch;

import com.alralia.activity.SettingsActivity;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		prefs = CentreSession.stored(101).getSharedPreferences("AppPrefs", 0);
		prefs.edit().putBoolean("consentimientoUsarHuella", false).putBoolean("recordarAuto", true).commit();
	}

	SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void switchesShowAndStoreTheirFlags() {
		CentreSession.fingerprintDevice(1);
		SettingsActivity settings = open();
		Switch huella = settings.findViewById(R.id.usarHuella);
		Switch auto = settings.findViewById(R.id.autologin);
		assertTrue(huella.isEnabled());
		assertFalse(huella.isChecked());
		assertTrue(auto.isChecked());
		huella.performClick();
		auto.performClick();
		assertTrue(prefs.getBoolean("consentimientoUsarHuella", false));
		// Turning fingerprint use on also stores primeraVezHuella as false, the same pair
		// consented() writes in the fingerprint tests.
		assertFalse(prefs.getBoolean("primeraVezHuella", true));
		assertFalse(prefs.getBoolean("recordarAuto", true));

		SettingsActivity again = open();
		assertTrue(((Switch) again.findViewById(R.id.usarHuella)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.autologin)).isChecked());
	}

	@Test
	public void fingerprintSwitchIsDisabledWithoutSensorOrEnrolledFinger() {
		prefs.edit().putBoolean("consentimientoUsarHuella", true).commit();
		// fingerprintDevice has not been called, so there is no sensor. The switch is disabled yet
		// still shows the stored consent.
		Switch none = open().findViewById(R.id.usarHuella);
		assertFalse(none.isEnabled());
		assertTrue(none.isChecked());

		CentreSession.fingerprintDevice(0);
		SettingsActivity noFinger = open();
		assertFalse(noFinger.findViewById(R.id.usarHuella).isEnabled());
		// The automatic-login switch stays enabled whatever the sensor's state.
		assertTrue(noFinger.findViewById(R.id.autologin).isEnabled());
	}
}
