/*
 * Checks the group-class schedule as a visitor sees it. A centre is stored but nobody is logged
 * in, and the start screen's button opens ActividadesColectivasActivityGeneral. That screen asks
 * the server for classes with person and client type 0 and shows seven days with no class marked
 * as booked. The helpers of ActividadesColectivasActivityTest open the screen, find a class and
 * tap it. The test checks that the tap sends the visitor to FullLoginActivity instead of opening a
 * dialog.
 */
package com.alralia.activity;

import static com.alralia.activity.ActividadesColectivasActivityTest.find;
import static com.alralia.activity.ActividadesColectivasActivityTest.open;
import static com.alralia.activity.ActividadesColectivasActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.model.DatosCliente;
import com.alralia.model.ItemGroup;
import com.alralia.session.AppSession;
import com.alralia.testing.CentreSession;
import com.alralia.testing.Stub;
import com.psapp_ifitness.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActividadesColectivasActivityGeneralTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from Stub.reset() so the request log read below holds only this test's
		// calls.
		Stub.reset();
	}

	@Test
	public void visitorSeesTheScheduleWithoutAPersonAndATapLeadsToLogin() throws Exception {
		// A centre downloaded, nobody logged in: the start screen's "Actividades Colectivas"
		CentreSession.stored(101);
		ProvisportGenericaActivity start = Robolectric.buildActivity(ProvisportGenericaActivity.class).setup().get();
		start.findViewById(R.id.clasesColectivasBT).performClick();
		ActividadesColectivasActivityGeneral a = open(shadowOf(start).getNextStartedActivity(), ActividadesColectivasActivityGeneral.class);
		assertNull(AppSession.loggedUser);
		// A visitor has no person id or client type, so both go out as 0, next to the stored
		// centre 101.
		assertTrue(Stub.control("/stub/log").contains("GetClasesColectivasParaReservar?idPersona=0&idTipoDeCliente=0&idInstalacion=101"));
		assertEquals(7, a.days.size());
		// Ana's Yoga is not the visitor's
		for (ItemGroup d : a.days)
			for (DatosCliente c : d.items) assertFalse(c.activo);

		// The third argument false asks for a class that is not booked and at least ten minutes
		// ahead, the same kind a member could book.
		tap(a, find(a, "Spinning", false));
		assertEquals(FullLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
