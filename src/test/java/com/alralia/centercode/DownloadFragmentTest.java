/*
 * Checks the download step of the first-run flow: images, texts, partner images and icons saved
 * while a progress bar advances, and the configuration stored with its version. It also checks
 * that later starts fetch only what is missing, failed images or a partner the stored
 * configuration lacks. Each test starts from a reset stub and reads the outcome through files,
 * preferences and request counts.
 */
package com.alralia.centercode;

import static com.alralia.centercode.FirstRun.firstRun;
import static com.alralia.centercode.FirstRun.launch;
import static com.alralia.centercode.FirstRun.next;
import static com.alralia.centercode.FirstRun.prefs;
import static com.alralia.centercode.FirstRun.requests;
import static com.alralia.centercode.FirstRun.restart;
import static com.alralia.centercode.FirstRun.search;
import static com.alralia.centercode.FirstRun.shown;
import static com.alralia.centercode.FirstRun.storedConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.model.AppConfig;
import com.alralia.session.AppUtils;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

	@Before
	public void setUp() throws Exception {
		Stub.reset();
	}

	/** Job 3: 21 images, the texts file, 2 partners and 29 icons saved with progress, the configuration stored, the start screen opened. */
	@Test
	public void downloadsImagesAndTextsThenStoresConfiguration() throws Exception {
		UnificadaActivity activity = launch();
		search(activity, "101");
		assertEquals(ProvisportGenericaActivity.class.getName(), next().getComponent().getClassName());
		ProgressBar bar = shown(activity).getView().findViewById(R.id.descargabar);
		// The bar's maximum is 54 and it stops at 53, the total of 21 images, the texts file, 2
		// partners and 29 icons.
		assertEquals(54, bar.getMax());
		assertEquals(53, bar.getProgress());
		for (String file : new String[]{"Logo.png", "PartidosSrc.png", "Partner91", "Menu1_Aforo", "MenuCenter.json"}) {
			assertTrue(file, new File(activity.getFilesDir(), file).exists());
		}
		// The texts file is loaded and the key is translated from it, proving its contents were
		// saved.
		assertEquals("Centro Deportivo Norte (textos v1)", AppUtils.translate("01000000", AppUtils.loadTranslations(0, activity)));
		AppConfig stored = storedConfig();
		assertEquals("5", stored.getVersionConfig());
		assertEquals(101, stored.getInstallationId());
		// 1 + 52 equals 53, the same count the progress bar reached.
		assertEquals(1 + 52, requests("GetImagenPersonalizada"));
	}

	/** A failed image marks its own position for retry, and only it is fetched again on the next start. */
	@Test
	public void failedImageIsFetchedAgainOnNextStart() throws Exception {
		Stub.control("/stub/centre?id=101&failImages=10,17");
		firstRun("101");
		AppConfig stored = storedConfig();
		// With images 10 and 17 failing, the configuration is stored with version 0, so the next
		// start fetches again and ends at 5.
		assertEquals("0", stored.getVersionConfig());
		// The flags of the first four positions read 1, 0, 0, 1: a 0 marks a position to fetch
		// again.
		assertEquals(Arrays.asList("1", "0", "0", "1"), stored.getImages().subList(0, 4));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "AccesosSrc.png").exists());

		Stub.control("/stub/centre?id=101&failImages=");
		int images = requests("GetImagenPersonalizada");
		restart();
		next();
		// Three more image requests follow; two of them are the retries of 10 and 17, so each of
		// those is requested twice in all.
		assertEquals(images + 3, requests("GetImagenPersonalizada"));
		assertEquals(2, requests("&imagen=10&"));
		assertEquals(2, requests("&imagen=17&"));
		assertEquals("5", storedConfig().getVersionConfig());
	}

	/** An update whose configuration has a partner more than the stored one fetches that partner. */
	@Test
	public void updateWithOneMorePartnerFetchesIt() throws Exception {
		firstRun("101");
		AppConfig stored = storedConfig();
		// Dropping the second partner and saving the configuration leaves the stored copy one
		// partner short of the centre's.
		stored.getPartners().remove(1);
		prefs().edit().putString("DatosConfiguracion", stored.toJson()).commit();
		Stub.control("/stub/centre?id=101&touch=texts");
		restart();
		next();
		// Partner 90 is fetched once, on the first run; partner 91 is fetched a second time as the
		// one now missing.
		assertEquals(1, requests("&imagen=90&"));
		assertEquals(2, requests("&imagen=91&"));
	}
}
