/*
 * Robolectric tests of the ApplicationSettings screen, which is built fresh before each test. One
 * test drives the change listeners and checks two things: turning pulse or history off disables
 * the pulse color or MUC history preference, and the timestamps summary shows the chosen entry.
 * The other test opens the color picker and checks that a color goes through its three SeekBars
 * and back into the application_pulsecolor int.
 */
package net.valvoza.jabiru.settings;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.*;
import android.widget.*;
import java.util.List;
import net.valvoza.jabiru.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {
	ApplicationSettings a;

	@Before public void before() { T.noService(); a = Robolectric.buildActivity(ApplicationSettings.class).setup().get(); }

	@Test public void dependenciesAndTimestampSummary() {
		assertTrue(a.findPreference("application_pulsecolor").isEnabled());
		AccountSettingsTest.change(a, "application_pulse", false);
		assertFalse(a.findPreference("application_pulsecolor").isEnabled());
		assertTrue(a.findPreference("application_historymuc").isEnabled());
		AccountSettingsTest.change(a, "application_history", false);
		assertFalse(a.findPreference("application_historymuc").isEnabled());
		// Value "1" shows the item at index 1 of the timestamps items array as the summary.
		AccountSettingsTest.change(a, "application_timestamps", "1");
		assertEquals(a.getResources().getStringArray(R.array.application_settings_timestamps_items)[1], a.findPreference("application_timestamps").getSummary());
	}

	@Test public void colorPickerStoresPickedColor() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		sp.edit().putInt("application_pulsecolor", Color.rgb(10, 20, 30)).commit();
		Preference p = a.findPreference("application_pulsecolor");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ColorPickerDialog);
		List<SeekBar> bars = T.find(d.getWindow().getDecorView(), SeekBar.class);
		// The bars are red, green and blue in order, so rgb(10, 20, 30) shows as progress 10, 20
		// and 30. They are then set to 100, 150 and 200.
		for (int i = 0; i < 3; i++) { assertEquals(10 * (i + 1), bars.get(i).getProgress()); bars.get(i).setProgress(100 + 50 * i); }
		// The first Button in the dialog stores the picked color and dismisses the dialog.
		T.find(d.getWindow().getDecorView(), Button.class).get(0).performClick();
		assertEquals(Color.rgb(100, 150, 200), sp.getInt("application_pulsecolor", 0));
		assertFalse(d.isShowing());
	}
}
