/*
 * Tests how AppSession loads the chain's centres and logs a member in against the stub server,
 * each test starting from centre 101 as CentreSession stores it. The chain tests wait for
 * AppSession.chains to become non-null, then check order, ids and the region list derived from the
 * same items.
 */
package com.alralia.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.alralia.model.filter.FilterItem;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSessionChainsTest {
	Context ctx;

	@Before
	public void setUp() throws Exception {
		Stub.reset();
		ctx = CentreSession.stored(101);
	}

	@Test
	public void passportModeLoadsChainCentresSortedAndListsEachRegionOnce() throws Exception {
		AppSession.loadChains(true, ctx);
		assertTrue(AppSession.passportMode);
		Stub.await(() -> AppSession.chains != null);
		List<String> names = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (FilterItem f : AppSession.chains) {
			names.add(f.getName());
			ids.add(f.getId());
		}
		assertEquals(Arrays.asList("Madrid, Centro Cerrado", "Madrid, Centro Deportivo Norte", "Sevilla, Club Sur"), names);
		// Items are sorted by the full "Region, Centre" name, so the ids come out 104, 101, 102
		// rather than in id order.
		assertEquals(Arrays.asList(104, 101, 102), ids);
		assertEquals("Sevilla", AppSession.chains.get(2).getRegion());
		// Regions come from the sorted items with duplicates dropped, so the two Madrid entries
		// give one "Madrid".
		assertEquals(Arrays.asList("Madrid", "Sevilla"), AppSession.getChainNames());
	}

	@Test
	public void loginSendsAPasswordHoldingAddressCharacters() throws Exception {
		// Uri.encode escapes &, # and + so the stub learns the exact password. The login must then
		// send it so that it arrives intact.
		Stub.control("/stub/member?id=5001&password=" + Uri.encode("a&1#2+3"));
		CentreSession.loggedIn(ctx, "ana@example.com", "a&1#2+3", false);
		assertEquals(5001, AppSession.loggedUser.getId());
	}

	@Test
	public void chainWithoutCentresListsNoNamesAndPassportOffKeepsNoChains() throws Exception {
		AppSession.config.setChainId(0);
		AppSession.loadChains(true, ctx);
		Stub.await(() -> AppSession.chains != null);
		assertEquals(0, AppSession.chains.size());
		// An empty chain gives null here, not an empty list.
		assertNull(AppSession.getChainNames());

		// There is no wait here: with passport off, the effects are checked straight after the
		// call.
		AppSession.loadChains(false, ctx);
		assertEquals(false, AppSession.passportMode);
		assertEquals(0, AppSession.chains.size());
	}
}
