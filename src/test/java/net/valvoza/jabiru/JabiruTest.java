/*
 * Robolectric tests for the main activity and the About screen, run with the chat service
 * unbindable so the main activity stays in its offline layout. One test walks the menu and checks
 * which activity each item opens or which service action it triggers; the other checks the version
 * label and the donation link built from the amount field.
 */
package net.valvoza.jabiru;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;
import net.valvoza.jabiru.history.HistoryActivity;
import net.valvoza.jabiru.muc.MUC;
import net.valvoza.jabiru.service.JabberService;
import net.valvoza.jabiru.settings.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class JabiruTest {
	@Before public void before() { T.noService(); }

	@Test public void offlineViewAndMenuEntries() {
		Jabiru a = Robolectric.buildActivity(Jabiru.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_offline).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_online).getVisibility());
		// Menu items from Menu.FIRST + 2 must open these screens in exactly this order; the first
		// two items start and stop the service instead.
		Class<?>[] screens = {AccountsSettings.class, MUC.class, ApplicationSettings.class, StatusSettings.class, HistoryActivity.class, About.class};
		for (int i = 0; i < screens.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(Menu.FIRST + 2 + i));
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		ShadowApplication app = shadowOf(T.app());
		shadowOf(a).clickMenuItem(Menu.FIRST);
		assertEquals(JabberService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		assertEquals(JabberService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test public void aboutVersionAndDonationAmount() {
		About a = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().endsWith(" 1.0"));
		// Each pair is the typed amount and the expected end of the link; text that is not a
		// number falls back to an amount of 5.0.
		for (String[] c : new String[][] {{"12.5", "amount=12.5"}, {"abc", "amount=5.0"}}) {
			((EditText) a.findViewById(R.id.about_donamount)).setText(c[0]);
			a.findViewById(R.id.about_donsend).performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertTrue(i.getDataString(), i.getDataString().endsWith(c[1]));
		}
	}
}
